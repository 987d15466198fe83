/*
 * Shows a popup listing every app that accepts shared plain text, plus a copy-url button, whenever
 * the share button is clicked. The constructor reads the url strings and wires the button. Each
 * click of the button rebuilds targets and screenWidth, which ShareAdapter, ShareTargetListener
 * and CopyUrlListener then read through this shared menu object, and hands the popup to both
 * listeners so either can dismiss it.
 */
package mobi.quarador.music.standard.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;

import quarador.android.a105dollyparton.R;

import java.util.ArrayList;
import java.util.List;

import mobi.quarador.music.aggregate.playlist.PlaylistManager;
import mobi.quarador.music.standard.model.ShareTarget;

public final class ShareMenu {
    private PlaylistManager musicState;
    Context context;
    /**
     * Replaced by a new list on each showPopup call, so it stays null until the share button is
     * first clicked; the adapter and the item listener index it by list position.
     */
    public List<ShareTarget> targets;
    /**
     * The listeners append the current song's server id to urlPrefix, and fall back to urlDefault
     * when there is no id or the id exceeds the ServerSong count.
     */
    String urlPrefix;
    String urlDefault;
    private ImageButton shareButton;
    private ImageButton browserHomeButton;
    /**
     * ShareAdapter sizes each icon to screenWidth/7, so a 1080 px wide screen gives 154 px square
     * icons.
     */
    public int screenWidth;
    private Handler handler;

    public ShareMenu(Context c, Activity activity) {
        context = c;
        musicState = PlaylistManager.peekInstance();
        shareButton = activity.findViewById(R.id.btnShare);
        browserHomeButton = activity.findViewById(R.id.btnBrowserHome);
        handler = new Handler();
        urlPrefix = context.getResources().getString(R.string.share_song_url_prefix);
        urlDefault = context.getResources().getString(R.string.share_song_url_default);
        shareButton.setOnClickListener(v -> showPopup(activity));
    }

    /**
     * Lists the apps that take shared text, with a copy-url button, in a popup over the screen.
     */
    private void showPopup(Activity activity) {
        PackageManager pm = context.getPackageManager();
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        targets = new ArrayList<>();
        // Querying on every click means the list reflects the apps installed at that moment.
        for (ResolveInfo info : pm.queryIntentActivities(send, 0)) {
            targets.add(new ShareTarget(info.activityInfo.packageName, info.activityInfo.name,
                    info.loadIcon(pm), info.loadLabel(pm).toString()));
        }
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;

        View content = LayoutInflater.from(context).inflate(R.layout.share_popup, null);
        // Passing true makes the popup focusable, so it takes touches and the back key while it is
        // shown.
        PopupWindow popup = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        ListView list = content.findViewById(R.id.share_list);
        // Must follow the building of targets and screenWidth above, since the adapter reads both
        // as soon as the list lays out its rows.
        list.setAdapter(new ShareAdapter(this, context));
        list.setOnItemClickListener(new ShareTargetListener(this, activity, popup));
        content.findViewById(R.id.copy_url).setOnClickListener(new CopyUrlListener(this, popup));
        popup.showAtLocation(shareButton, Gravity.BOTTOM, 0, 0);
    }
}
