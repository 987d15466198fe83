package mobi.quarador.music.standard.util;

/**
 * Reports from the player: state 5 is a finished track; onError is a failed one.
 */
public interface PlaybackListener {
    void onStateChanged(int status);

    void onError();
}
