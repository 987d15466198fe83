/*
 * Receives the Spotify player's initialization result for one SpotifyPlayer: success does nothing,
 * while a failure logs the message and clears that SpotifyPlayer's player field.
 */
package mobi.quarador.music.standard.spotify;

import com.spotify.sdk.android.player.Player;

public final class PlayerInitObserver implements Player.InitializationObserver {

    final SpotifyPlayer player;

    public PlayerInitObserver(SpotifyPlayer p) {
        player = p;
    }

    @Override
    public void onInitialized(Player spotifyPlayer) {
    }

    @Override
    public void onError(Throwable throwable) {
        // A throwable with no message logs the text "null" here.
        android.util.Log.e("SpotifyMusic", "Could not initialize player: " + throwable.getMessage());
        // With player null, togglePlayback posts AUTH_NG instead of resuming.
        player.player = null;
    }
}
