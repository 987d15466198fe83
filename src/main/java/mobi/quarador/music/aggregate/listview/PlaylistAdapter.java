/*
 * Shows the PlaylistManager playlist as groups, each a run of adjacent songs sharing a package
 * name and album title. The album title is the group header, and playing songs are shown in bold.
 * findGroups records the playlist index where each run begins. Counts, children and ids are all
 * computed from those starts and the live list, so the starts must be rebuilt through
 * notifyDataSetChanged whenever the playlist changes.
 */
package mobi.quarador.music.aggregate.listview;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import mobi.quarador.music.aggregate.playlist.PlaylistManager;
import mobi.quarador.music.aggregate.playlist.SongItem;

/**
 * Shows PlaylistManager.playlist with a group per run of songs of one album. The playing song is
 * shown in bold.
 */
public final class PlaylistAdapter extends BaseExpandableListAdapter {
    private final Context context;
    // Index in the playlist of the first song of each group
    private final ArrayList<Integer> groupStarts = new ArrayList<>();

    public PlaylistAdapter(Context c) {
        context = c;
        findGroups();
    }

    private static ArrayList<SongItem> playlist() {
        return PlaylistManager.peekInstance().playlist;
    }

    /**
     * Example: package/album pairs A/x, A/x, B/x, A/x give starts [0, 2, 3], so the same album in
     * two non-adjacent places forms two groups. An empty playlist gives no groups.
     */
    private void findGroups() {
        groupStarts.clear();
        ArrayList<SongItem> list = playlist();
        for (int i = 0; i < list.size(); i++) {
            SongItem item = list.get(i);
            // The i == 0 test comes first, so index 0 never reads list.get(-1).
            if (i == 0 || !item.packageName.equals(list.get(i - 1).packageName)
                    || !item.albumTitle.equals(list.get(i - 1).albumTitle)) {
                groupStarts.add(i);
            }
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // Groups are rebuilt before super notifies the views, so the views read the new counts.
        findGroups();
        super.notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return groupStarts.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The last group runs to the playlist's end. Example: starts [0, 2, 3] with 5 songs give
        // sizes 2, 1 and 2.
        int end = groupPosition + 1 < groupStarts.size() ? groupStarts.get(groupPosition + 1) : playlist().size();
        return end - groupStarts.get(groupPosition);
    }

    @Override
    public Object getGroup(int groupPosition) {
        return playlist().get(groupStarts.get(groupPosition)).albumTitle;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return playlist().get(groupStarts.get(groupPosition) + childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The child id is the song's playlist index. It is unique across groups but shifts when
        // the list changes, which is why hasStableIds returns false.
        return groupStarts.get(groupPosition) + childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A recycled row is reused; a new row is inflated only when none is passed in.
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
        }
        ((TextView) convertView).setText((String) getGroup(groupPosition));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        SongItem item = (SongItem) getChild(groupPosition, childPosition);
        TextView text = (TextView) convertView;
        text.setText(item.songName);
        // The typeface is set on every bind, because a recycled row may still be bold from an
        // earlier song.
        text.setTypeface(null, item.playing ? Typeface.BOLD : Typeface.NORMAL);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
