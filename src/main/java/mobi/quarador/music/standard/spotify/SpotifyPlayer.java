package mobi.quarador.music.standard.spotify;

import android.app.Activity;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Handler;
import android.support.v7.a.l;
import android.widget.TextView;

import com.spotify.sdk.android.authentication.AuthenticationClient;
import com.spotify.sdk.android.authentication.AuthenticationRequest;
import com.spotify.sdk.android.authentication.AuthenticationResponse;
import com.spotify.sdk.android.player.ConnectionStateCallback;
import com.spotify.sdk.android.player.Player;
import com.spotify.sdk.android.player.PlayerNotificationCallback;
import com.spotify.sdk.android.player.PlayerState;
import com.spotify.sdk.android.player.Spotify;

import quarador.android.a105dollyparton.R;

import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.event.SpotifyEvent;
import mobi.quarador.music.standard.event.SpotifyEventType;

/**
 * Single shared player that handles Spotify login, playback toggling and playback events.
 */
public final class SpotifyPlayer implements ConnectionStateCallback,
                                            PlayerNotificationCallback {

    private static SpotifyPlayer instance;

    private SpotifyPlayer() {}

    public static SpotifyPlayer getInstance() {
        if (instance == null) instance = new SpotifyPlayer();
        return instance;
    }

    /**
     * Returns null until getInstance has been called once.
     */
    public static SpotifyPlayer peekInstance() {
        return instance;
    }

    /**
     * The redirect uri in the request has to match the one registered for clientId, or the login
     * is refused.
     */
    private static String redirectUri = "spotifyiossdkexample://";
    public String clientId;
    public Activity activity;
    public Player player;
    public PlayerState playerState;
    public boolean playing;
    boolean loginPromptShown;
    public AudioManager audioManager;
    public AudioFocusListener focusListener = new AudioFocusListener(this);
    FocusState focusState = FocusState.NONE;
    boolean resumeOnFocus = false;
    public Handler handler;
    public int foregroundCount;
    public int backgroundCount;
    public boolean active;
    public Runnable periodicTask = new SpotifyPlayer$5(this);
    public boolean loginAttempted;

    public static boolean isSpotifyInstalled() {
        SysApplication app = SysApplication.getInstance();
        return app.isAppInstalled("com.spotify.music");
    }

    public final void startLogin() {
        AuthenticationRequest.Builder builder =
                new AuthenticationRequest.Builder(clientId, AuthenticationResponse.Type.TOKEN, redirectUri);

        builder.setScopes(new String[] { "user-read-private", "streaming" });
        AuthenticationRequest request = builder.build();

        // Request code 103 is also passed to stopLoginActivity on failure, so both places must use
        // the same value.
        AuthenticationClient.openLoginActivity(activity, 103, request);
    }

    public final void togglePlayback() {
        // Without a player, the ternary always yields AUTH_NG, and nothing is played.
        if (player == null) {
            org.greenrobot.eventbus.EventBus.getDefault().post(new SpotifyEvent(
                    (player == null ? SpotifyEventType.AUTH_NG : SpotifyEventType.AUTH_OK)));
        }
        else if (playing) {
            player.pause();
            // The flag is flipped here without waiting for a result. PLAY and PAUSE events in
            // onPlaybackEvent set it again.
            playing = false;
        }
        else {
            player.resume();
            playing = true;
        }
    }

    @Override
    public void onLoggedIn() {
        org.greenrobot.eventbus.EventBus.getDefault().post
                (new SpotifyEvent(SpotifyEventType.LOGIN_OK));
    }

    @Override
    public void onLoggedOut() {

    }

    @Override
    public void onLoginFailed(Throwable error) {

        // Close the login screen and clear cookies before destroying the player, so the next login
        // starts fresh. Nulling player makes togglePlayback report AUTH_NG.
        AuthenticationClient.stopLoginActivity(activity, 103);
        AuthenticationClient.clearCookies(activity);

        Spotify.destroyPlayer(activity);
        player = null;

        showLoginPrompt();
    }

    public final void showLoginPrompt() {
        // Prevents stacked prompts. Only the "got it" button clears the flag.
        if (!loginPromptShown) {
            loginPromptShown = true;
            l alert = new l(this.activity);
            alert.a(this.activity.getString(R.string.spotify_title));
            alert.a();
            alert.b(this.activity.getString(R.string.spotify_msg));
            alert.a(this.activity.getString(R.string.spotify_got_it), new SpotifyPlayer$3(this));
            ((TextView) alert.c().findViewById(android.R.id.message))
                    .setTypeface(Typeface.createFromAsset(activity.getAssets(), activity.getString(R.string.font_type)));
        }
    }

    public final void showError(String errorDescription) {
        l alert = new l(this.activity);
        alert.a(this.activity.getString(R.string.spotify_title));
        alert.a();
        alert.b("Spotify error: " + errorDescription);
        alert.a("OK", new SpotifyPlayer$4(this));
        ((TextView) alert.c().findViewById(android.R.id.message))
                .setTypeface(Typeface.createFromAsset(activity.getAssets(), activity.getString(R.string.font_type)));
    }

    @Override
    public void onTemporaryError() {

    }

    @Override
    public void onConnectionMessage(String message) {

    }

    @Override
    public void onPlaybackEvent(PlayerNotificationCallback.EventType eventType, PlayerState playerState) {
        new StringBuilder("Playback event received: ").append(eventType.name());
        switch (eventType) {
            case PLAY:
                this.playerState = playerState;

                new StringBuilder("duration: ").append(playerState.durationInMs);

                playing = true;

                // Focus is requested only when not already held. focusState changes only through
                // the focus listener.
                if (focusState != FocusState.FOCUSED) {
                    audioManager.requestAudioFocus(focusListener,
                            AudioManager.STREAM_MUSIC,
                            AudioManager.AUDIOFOCUS_GAIN);
                }

                break;

            case PAUSE:
                playing = false;
                break;

            case END_OF_CONTEXT:
                // End of context is only posted as an event; playing is left unchanged.
                org.greenrobot.eventbus.EventBus.getDefault().post
                        (new SpotifyEvent(SpotifyEventType.END_OF_CONTEXT));
                break;

            default:
                break;
        }
    }

    @Override
    public void onPlaybackError(PlayerNotificationCallback.ErrorType errorType, String errorDetails) {
        new StringBuilder("Playback error received: ").append(errorType.name());
        switch (errorType) {
            // Handle error type as necessary
            default:
                break;
        }
    }
}
