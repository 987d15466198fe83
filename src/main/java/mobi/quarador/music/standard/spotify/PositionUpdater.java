/*
 * Shows the playback position from a player state as minutes and seconds text and as progress bar
 * fill.
 */
package mobi.quarador.music.standard.spotify;

import android.widget.ProgressBar;
import android.widget.TextView;

import com.spotify.sdk.android.player.PlayerState;
import com.spotify.sdk.android.player.PlayerStateCallback;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public final class PositionUpdater implements PlayerStateCallback {

    final SpotifyPlayer player;
    final TextView positionText; final ProgressBar progressBar;

    public PositionUpdater(SpotifyPlayer p,
                    TextView pt, ProgressBar pb) {
        player = p;
        positionText = pt; progressBar = pb;
    }

    @Override
    public void onPlayerState(PlayerState playerState) {
        // Update position
        positionText.setText(String.format(Locale.US, "%d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(playerState.positionInMs),
                TimeUnit.MILLISECONDS.toSeconds(playerState.positionInMs) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(playerState.positionInMs))
        )
        );
        // Progress is set in milliseconds, so the bar's max has to be a duration in milliseconds
        // for the fill to match.
        progressBar.setProgress(playerState.positionInMs);
    }
}
