package mobi.quarador.music.standard.util;

import android.media.MediaPlayer;

/**
 * The media player of one source; PlayerController makes a new one for each source it starts.
 */
public class PlayerEngine {
    public final MediaPlayer exoPlayer = new MediaPlayer();

    public void seekTo(int ms) {
        exoPlayer.seekTo(ms);
    }
}
