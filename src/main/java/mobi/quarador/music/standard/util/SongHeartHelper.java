package mobi.quarador.music.standard.util;

import android.content.Context;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;

import mobi.quarador.music.aggregate.playlist.PlaylistManager;
import mobi.quarador.music.aggregate.playlist.SongItem;
import mobi.quarador.music.standard.domain.SongStats;

/**
 * Song hearts: the server's heart counts per song and the list of songs this user liked.
 */
public final class SongHeartHelper {
    private static SongHeartHelper instance;
    public static ArrayList<SongStats> heartStats = new ArrayList<SongStats>();
    final AccountHelper accountHelper;

    private SongHeartHelper(Context context) {
        accountHelper = new AccountHelper(context);
    }

    public static SongHeartHelper getInstance(Context context) {
        if (instance == null) {
            instance = new SongHeartHelper(context);
        }
        return instance;
    }

    /**
     * Returns the stats whose songId is the item's server index, or null.
     */
    public static SongStats findStats(SongItem item) {
        for (SongStats stats : heartStats) {
            if (stats.songId.equals(item.serverIndex)) {
                return stats;
            }
        }
        return null;
    }

    /**
     * Returns the liked songs of the playlist as a JSON array of {"song_id", "song_name"} objects,
     * or "[]" when none is liked.
     */
    public static String getSongListJson() {
        ArrayList<HashMap<String, String>> songs = new ArrayList<HashMap<String, String>>();
        for (SongItem item : PlaylistManager.peekInstance().playlist) {
            if (item.liked) {
                HashMap<String, String> song = new HashMap<String, String>();
                song.put("song_id", item.serverIndex);
                song.put("song_name", item.songName);
                songs.add(song);
            }
        }
        return new Gson().toJson(songs);
    }
}
