package mobi.quarador.music.standard.spotify;

import com.spotify.sdk.android.player.Player;

public final class SpotifyPlayer$1 implements Player.InitializationObserver {

    final SpotifyPlayer player;

    public SpotifyPlayer$1(SpotifyPlayer p) {
        player = p;
    }

    @Override
    public void onInitialized(Player spotifyPlayer) {
    }

    @Override
    public void onError(Throwable throwable) {
        android.util.Log.e("SpotifyMusic", "Could not initialize player: " + throwable.getMessage());
        // With player null, togglePlayback posts AUTH_NG instead of resuming.
        player.player = null;
    }
}
