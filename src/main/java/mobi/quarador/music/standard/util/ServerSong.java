package mobi.quarador.music.standard.util;

import quarador.android.a105dollyparton.R;

/**
 * The songs bundled as raw resources. songId is the raw resource id, linkedId 0 means no linked
 * lyric, and fieldName names the matching SongFields field.
 */
public enum ServerSong {
    TRACK01(R.raw.track01, 0, "track01", "Track 01"),
    TRACK02(R.raw.track02, 0, "track02", "Track 02"),
    TRACK03(R.raw.track03, 0, "track03", "Track 03");

    public final int songId;
    public final int linkedId;
    public final String fieldName;
    public final String songName;

    ServerSong(int songId, int linkedId, String fieldName, String songName) {
        this.songId = songId;
        this.linkedId = linkedId;
        this.fieldName = fieldName;
        this.songName = songName;
    }
}
