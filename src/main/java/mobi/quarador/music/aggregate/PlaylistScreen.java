/*
 * Binds the main screen's expandable playlist view to a PlaylistAdapter and expands every group
 * once, at construction. A tapped song is passed to PlaylistManager.playItem. The constructor also
 * stores itself in the static instance field. The static pause and stop helpers use that
 * instance's Context to send an intent to MusicService, so a PlaylistScreen must be built before
 * either helper is called.
 */
package mobi.quarador.music.aggregate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;

import quarador.android.a105dollyparton.R;

import mobi.quarador.music.aggregate.listview.PlaylistAdapter;
import mobi.quarador.music.aggregate.playlist.PlaylistManager;
import mobi.quarador.music.aggregate.playlist.SongItem;
import mobi.quarador.music.standard.service.MusicService;
import mobi.quarador.music.standard.util.Actions;

/**
 * The playlist on the main screen. A tapped song is handed to PlaylistManager.playItem.
 */
public final class PlaylistScreen {
    public static PlaylistScreen instance;
    public Context context;
    public ExpandableListView listView;
    public PlaylistAdapter adapter;
    public boolean launching;
    public boolean launchedOtherApp;

    public PlaylistScreen(Activity activity) {
        // Each new screen replaces the previous one here, so the static helpers always use the
        // latest activity as their Context.
        instance = this;
        context = activity;
        listView = activity.findViewById(R.id.playlist_view);
        adapter = new PlaylistAdapter(activity);
        listView.setAdapter(adapter);
        // Groups are expanded only here, so groups that appear after a later notifyDataSetChanged
        // are not expanded by this loop.
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            listView.expandGroup(i);
        }
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                PlaylistManager.peekInstance().playItem((SongItem) adapter.getChild(groupPosition, childPosition));
                // Returning true tells the list that the click was handled.
                return true;
            }
        });
    }

    public static void pauseForOtherApp() {
        sendToService(Actions.PAUSE);
    }

    public static void stopForOtherApp() {
        sendToService(Actions.STOP);
    }

    /**
     * Reads instance.context with no null check, so it needs a constructed PlaylistScreen.
     */
    private static void sendToService(String action) {
        Intent intent = new Intent(instance.context, MusicService.class);
        intent.setAction(action);
        instance.context.startService(intent);
    }
}
