package mobi.quarador.music.standard.share;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.PopupWindow;

import quarador.android.a105dollyparton.R;

import mobi.quarador.music.aggregate.playlist.PlaylistManager;
import mobi.quarador.music.standard.service.ShareApp;
import mobi.quarador.music.standard.util.ServerSong;
import mobi.quarador.music.standard.util.analytics.events.Analytics;

public final class ShareTargetListener implements AdapterView.OnItemClickListener {
    final ShareMenu menu;
    final Activity activity;
    final PopupWindow popup;

    /*
     * Item click listener for the share targets list.
     *
     * @param sm          the ShareMenu that owns the popup.
     * @param act         the Activity from which sharing is started.
     * @param pw          the PopupWindow showing the share targets.
     */
    public ShareTargetListener(ShareMenu sm, Activity act, PopupWindow pw) {
        menu = sm; activity = act; popup = pw;
    }

    /*
     * Builds a share intent for the chosen target app and starts it.
     *
     * @param parent        the list of share targets.
     * @param view          the clicked item view.
     * @param position      the position of the chosen target.
     * @param id            the row id of the chosen target.
     */
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent share = new Intent(Intent.ACTION_SEND);
        // CLEAR_TASK only takes effect together with NEW_TASK.
        share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        String songId = PlaylistManager.peekInstance().getCurrentSongItem().serverIndex;
        String url = menu.urlDefault;

        int songIdCount = ServerSong.values().length;

        // Same rule as the copy-url listener: no id (a stream song) or an id above the ServerSong
        // count shares urlDefault.
        if(songId != null && Integer.parseInt(songId) <= songIdCount)
            url = menu.urlPrefix + songId;

        String[] local_res = menu.context.getResources().getStringArray(R.array.share_song_image);
        int imageId;
        // Song ids are 1-based, so id 3 reads local_res[2]. The length check keeps a short
        // share_song_image array from indexing past its end. getIdentifier returns 0 when no
        // drawable has that name, which the later imageId > 0 checks catch.
        if(songId != null && Integer.parseInt(songId) <= songIdCount && local_res.length > Integer.parseInt(songId)-1)
            imageId = activity.getResources().getIdentifier(local_res[Integer.parseInt(songId)-1], "drawable", activity.getPackageName());
        else imageId = R.drawable.gcm_icon;

        // Branch order matters: WhatsApp is an exact package match, and the rest use contains.
        // "gm" matches any package name with those two letters, and a name that also contains
        // "line" or "skype" never reaches those branches.
        if (menu.targets.get(position).packageName.equals(ShareApp.WHATSAPP.packageName)) {

            share.setType("image/*");
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // WhatsApp gets an android.resource uri built from the numeric id, so nothing is
            // written to the media store on this path.
            share.putExtra(Intent.EXTRA_STREAM, Uri.parse("android.resource://" + menu.context.getPackageName() + "/drawable/" + imageId));
            share.putExtra(Intent.EXTRA_TEXT, url);

        } else if (menu.targets.get(position).packageName.contains("com.facebook")) {

            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.listen_to).replace("#ArtistName#", activity.getString(R.string.app_name)) + "\n" + url);

        } else if (menu.targets.get(position).packageName.contains("email") || menu.targets.get(position).packageName.contains("gm")) {

            share.setType("message/rfc822");
            share.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.listen_to).replace("#ArtistName#", activity.getString(R.string.app_name)) + "\n" + url);
            // insertImage adds a new image to the device's media store on every share through this
            // branch.
            share.putExtra(Intent.EXTRA_STREAM, Uri.parse(MediaStore.Images.Media.insertImage(activity.getContentResolver(), BitmapFactory.decodeResource(activity.getResources(),(imageId > 0) ? imageId : R.drawable.gcm_icon), null, null)));

        } else if (menu.targets.get(position).packageName.contains("line")) {
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.listen_to).replace("#ArtistName#", activity.getString(R.string.app_name)) + "\n" + url);

        } else if (menu.targets.get(position).packageName.contains("skype")) {
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.listen_to).replace("#ArtistName#", activity.getString(R.string.app_name)) +"\n"+ url);

        } else {
            share.setType("image/*");
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            share.putExtra(Intent.EXTRA_STREAM, Uri.parse(MediaStore.Images.Media.insertImage(activity.getContentResolver(), BitmapFactory.decodeResource(activity.getResources(),(imageId > 0) ? imageId : R.drawable.gcm_icon), null, null)));
            share.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.listen_to).replace("#ArtistName#", activity.getString(R.string.app_name)) +"\n"+ url);
        }

        // track share
        // Parameters must be added before trackShare, which reports them with the share event.
        Analytics.addParameter("SongName",  PlaylistManager.peekInstance().getCurrentSongItem().songName);
        Analytics.addParameter("ShareTo",  menu.targets.get(position).packageName);
        Analytics.trackShare();

        // An explicit component sends the intent straight to the chosen app, with no system
        // chooser.
        ComponentName comp = new ComponentName(menu.targets.get(position).packageName, menu.targets.get(position).activityName);
        share.setComponent(comp);
        // The popup closes before the target activity starts.
        popup.dismiss();
        activity.startActivity(share);
    }
}
