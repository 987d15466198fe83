/*
 * Builds one map per bundled song holding its display name and raw resource id, in enum order, and
 * returns a new list on each call.
 */
package mobi.quarador.music.standard.util;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the bundled songs, one map per ServerSong in declaration order.
 */
public class SongListLoader {

    public ArrayList<HashMap<String, Object>> loadSongs() {
        ArrayList<HashMap<String, Object>> songs = new ArrayList<HashMap<String, Object>>();
        for (ServerSong song : ServerSong.values()) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("songName", song.songName);
            // Readers must use the exact keys "songName" and "songId".
            map.put("songId", song.songId);
            songs.add(map);
        }
        return songs;
    }
}
