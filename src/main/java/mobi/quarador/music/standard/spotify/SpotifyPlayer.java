/*
 * Process-wide Spotify player that handles login, play/pause toggling and audio focus, and reports
 * outcomes over the EventBus. Callers set clientId, activity, audioManager and player before use.
 * startLogin opens the SDK token login; success posts LOGIN_OK and failure tears the player down
 * and shows a one-at-a-time prompt. Playback events keep playing in step and request focus through
 * AudioFocusListener, which writes focusState and resumeOnFocus back here.
 */
package mobi.quarador.music.standard.spotify;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Handler;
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

import mobi.quarador.music.standard.MainActivity;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.event.SpotifyEvent;
import mobi.quarador.music.standard.event.SpotifyEventType;

public final class SpotifyPlayer implements ConnectionStateCallback,
                                            PlayerNotificationCallback {

    private static SpotifyPlayer instance;

    private SpotifyPlayer() {}

    /**
     * Creates the single instance lazily; peekInstance returns null until this has been called
     * once.
     */
    public static SpotifyPlayer getInstance() {
        if (instance == null) instance = new SpotifyPlayer();
        return instance;
    }

    public static SpotifyPlayer peekInstance() {
        return instance;
    }

    private static String redirectUri = "spotifyiossdkexample://";
    public String clientId;
    public Activity activity;
    public Player player;
    public PlayerState playerState;
    public boolean playing;
    /**
     * Set while the login prompt is showing and reset by LoginPromptListener, so onLoginFailed
     * never stacks prompts.
     */
    boolean loginPromptShown;
    public AudioManager audioManager;
    public AudioFocusListener focusListener = new AudioFocusListener(this);
    FocusState focusState = FocusState.NONE;
    boolean resumeOnFocus = false;
    public Handler handler;
    /**
     * Incremented by PlayTimeSample on each run, split by whether the app was in the foreground.
     */
    public int foregroundCount;
    public int backgroundCount;
    public boolean active;
    public Runnable playTimeSample = new PlayTimeSample(this);
    public boolean loginAttempted;

    public static boolean isSpotifyInstalled() {
        SysApplication app = SysApplication.getInstance();
        return app.isAppInstalled("com.spotify.music");
    }

    public final void startLogin() {
        AuthenticationRequest.Builder builder =
                new AuthenticationRequest.Builder(clientId, AuthenticationResponse.Type.TOKEN, redirectUri);

        // Requests a token with these two scopes, and the login result arrives through the
        // activity's result callback.
        builder.setScopes(new String[] { "user-read-private", "streaming" });
        AuthenticationRequest request = builder.build();

        // The same request code is passed to stopLoginActivity on failure and checked by
        // MainActivity.onActivityResult.
        AuthenticationClient.openLoginActivity(activity, MainActivity.SPOTIFY_LOGIN_REQUEST, request);
    }

    public final void togglePlayback() {
        // Without a player nothing is played, and AUTH_NG is posted.
        if (player == null) {
            org.greenrobot.eventbus.EventBus.getDefault().post(new SpotifyEvent(SpotifyEventType.AUTH_NG));
        }
        else if (playing) {
            player.pause();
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

        // Order matters: the login screen is closed and cookies cleared, then the player is
        // destroyed and nulled so togglePlayback posts AUTH_NG instead of calling it, and only
        // then is the prompt shown.
        AuthenticationClient.stopLoginActivity(activity, MainActivity.SPOTIFY_LOGIN_REQUEST);
        AuthenticationClient.clearCookies(activity);

        Spotify.destroyPlayer(activity);
        player = null;

        showLoginPrompt();
    }

    public final void showLoginPrompt() {
        if (!loginPromptShown) {
            loginPromptShown = true;
            AlertDialog.Builder alert = new AlertDialog.Builder(this.activity);
            alert.setTitle(this.activity.getString(R.string.spotify_title));
            // Not cancelable, so only the button closes the dialog, and that button is what resets
            // loginPromptShown.
            alert.setCancelable(false);
            alert.setMessage(this.activity.getString(R.string.spotify_msg));
            alert.setPositiveButton(this.activity.getString(R.string.spotify_got_it), new LoginPromptListener(this));
            ((TextView) alert.show().findViewById(android.R.id.message))
                    .setTypeface(Typeface.createFromAsset(activity.getAssets(), activity.getString(R.string.font_type)));
        }
    }

    /**
     * Unlike the login prompt this has no guard, so each call opens a new dialog.
     */
    public final void showError(String errorDescription) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this.activity);
        alert.setTitle(this.activity.getString(R.string.spotify_title));
        alert.setCancelable(false);
        alert.setMessage("Spotify error: " + errorDescription);
        alert.setPositiveButton("OK", new ErrorDialogListener(this));
        ((TextView) alert.show().findViewById(android.R.id.message))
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
        switch (eventType) {
            case PLAY:
                this.playerState = playerState;

                playing = true;

                // Focus is requested only when not already held, so repeated PLAY events do not
                // re-request it; focusState changes only through AudioFocusListener.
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
                org.greenrobot.eventbus.EventBus.getDefault().post
                        (new SpotifyEvent(SpotifyEventType.END_OF_CONTEXT));
                break;

            default:
                break;
        }
    }

    @Override
    public void onPlaybackError(PlayerNotificationCallback.ErrorType errorType, String errorDetails) {
        switch (errorType) {
            // Handle error type as necessary
            default:
                break;
        }
    }
}
