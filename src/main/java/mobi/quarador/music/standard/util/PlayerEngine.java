package mobi.quarador.music.standard.util;

import android.media.MediaPlayer;

/**
 * The media player of one source; PlayerController makes a new one for each source it starts.
 */
public class PlayerEngine {
    public final MediaPlayer mediaPlayer = new MediaPlayer();

    public void seekTo(int ms) {
        mediaPlayer.seekTo(ms);
    }
}
