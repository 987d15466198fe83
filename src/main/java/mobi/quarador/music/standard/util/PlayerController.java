package mobi.quarador.music.standard.util;

import android.media.MediaPlayer;
import android.net.Uri;

/**
 * Plays `source` (a file:// uri or an http(s) url) on a PlayerEngine. A finished track is reported
 * to the listener as state 5 and a failure as onError; either way the engine is released after.
 */
public class PlayerController {
    public static final PlayerController instance = new PlayerController();
    public String source;
    public PlaybackListener listener;
    public PlayerEngine engine;

    public boolean isPlaying() {
        return engine != null && engine.mediaPlayer.isPlaying();
    }

    /**
     * Pauses while playing. Otherwise starts `source` on a new engine when reload is set or there
     * is no engine yet, else resumes the paused engine.
     */
    public void togglePlay(boolean reload) {
        if (isPlaying()) {
            engine.mediaPlayer.pause();
        } else if (reload || engine == null) {
            stop();
            final PlayerEngine e = new PlayerEngine();
            engine = e;
            e.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            e.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    listener.onStateChanged(5);
                    release(e);
                }
            });
            e.mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    listener.onError();
                    release(e);
                    return true;
                }
            });
            try {
                // setDataSource(String) takes a path or a url, so a file:// uri is given as its path.
                e.mediaPlayer.setDataSource(source.startsWith("file://") ? Uri.parse(source).getPath() : source);
                e.mediaPlayer.prepareAsync();
            } catch (Exception ex) {
                release(e);
                listener.onError();
            }
        } else {
            engine.mediaPlayer.start();
        }
    }

    /**
     * Stops and releases the engine. release() also stops playback, and unlike stop() it is allowed
     * in every state (a preparing or failed engine included).
     */
    public void stop() {
        if (engine != null) {
            release(engine);
        }
    }

    /**
     * Releases the engine; `engine` is cleared only if the listener has not started a new one.
     */
    private void release(PlayerEngine e) {
        e.mediaPlayer.release();
        if (engine == e) {
            engine = null;
        }
    }
}
