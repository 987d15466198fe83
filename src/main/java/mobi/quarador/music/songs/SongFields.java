package mobi.quarador.music.songs;

import quarador.android.a105dollyparton.R;

/**
 * One field per bundled song, named as ServerSong.fieldName, holding its raw resource id.
 */
public final class SongFields {
    public static final int track01 = R.raw.track01;
    public static final int track02 = R.raw.track02;
    public static final int track03 = R.raw.track03;

    private SongFields() {
    }
}
