/*
 * Pauses the Spotify player when audio focus is lost and resumes it on regain only if this
 * listener did the pausing. It shares playing, focusState and resumeOnFocus with SpotifyPlayer,
 * and mirrors each toggle in SysApplication's playing flag and play button.
 */
package mobi.quarador.music.standard.spotify;

import android.media.AudioManager;

import mobi.quarador.music.standard.application.SysApplication;

public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {

    final SpotifyPlayer player;

    AudioFocusListener(SpotifyPlayer p) {
        player = p;
    }

    @Override
    public void onAudioFocusChange(int state) {
        switch (state) {
            case AudioManager.AUDIOFOCUS_GAIN:
                player.focusState = FocusState.FOCUSED;

                // A track the user paused stays paused, because resumeOnFocus is only set by
                // pauseForFocusLoss.
                if (player.resumeOnFocus) {
                    if (!player.playing) {
                        SpotifyPlayer.peekInstance().togglePlayback();
                        SysApplication.getInstance().setPlaying(true);
                        SysApplication.updatePlayButton("pause");
                    }
                    // Cleared even when already playing, so a later gain cannot resume a track the
                    // user paused afterwards.
                    player.resumeOnFocus = false;
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                player.focusState = FocusState.NO_FOCUS_NO_DUCK;
                pauseForFocusLoss();
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Lost focus for a short time, but it's ok to keep playing
                // at an attenuated level...
                // but we don't duck anyway
                player.focusState = FocusState.NO_FOCUS_CAN_DUCK;
                pauseForFocusLoss();
                break;

            default:
                // ignore
        }
    }

    private void pauseForFocusLoss() {
        // When nothing is playing, resumeOnFocus is left unchanged, so regaining focus will not
        // start playback.
        if (player.playing) {
            SpotifyPlayer.peekInstance().togglePlayback();
            SysApplication.getInstance().setPlaying(false);
            SysApplication.updatePlayButton("play");
            player.resumeOnFocus = true;
        }
    }
}
