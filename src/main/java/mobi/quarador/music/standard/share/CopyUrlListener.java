package mobi.quarador.music.standard.share;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.Toast;

import quarador.android.a105dollyparton.R;

import mobi.quarador.music.aggregate.playlist.PlaylistManager;
import mobi.quarador.music.standard.util.ServerSong;
import mobi.quarador.music.standard.util.extendobject.ToastHelper;

public final class CopyUrlListener implements View.OnClickListener {
    final ShareMenu menu;
    final PopupWindow popup;

    /*
     * Click listener that copies the current song's share url.
     *
     * @param sm      the ShareMenu that owns the popup.
     * @param pw      the PopupWindow to dismiss after copying.
     */
    public CopyUrlListener(ShareMenu sm, PopupWindow pw) {
        menu = sm; popup = pw;
    }

    /*
     * Copies the share url of the current song to the clipboard and closes the popup.
     *
     * @param v         the clicked view.
     */
    public final void onClick(View v) {

        ClipboardManager clipboard = (ClipboardManager) menu.context.getSystemService(Context.CLIPBOARD_SERVICE);

        // The song is read at click time, so the copied url follows the current song even if it
        // changed while the popup was open.
        String songId = PlaylistManager.peekInstance().getCurrentSongItem().serverIndex;
        String url = menu.urlDefault;

        // A song with no server id (a stream song) keeps urlDefault; parseInt throws
        // NumberFormatException on a non-numeric id. With 10 ServerSong values, id "7" gives
        // urlPrefix + "7" and id "12" keeps urlDefault.
        if(songId != null && Integer.parseInt(songId)<=ServerSong.values().length)
            url = menu.urlPrefix + songId;

        // Set the text of the clip to the url of the current song.
        ClipData clip = ClipData.newPlainText("label", url);
        clipboard.setPrimaryClip(clip);

         // Show a Toast with a message
        ToastHelper.makeText(menu.context, menu.context.getResources().getString(R.string.copy_url_message), Toast.LENGTH_SHORT).show();
        // Dismissed only after the clipboard and toast calls, so the popup stays open if either
        // throws.
        popup.dismiss();
    }
}
