/*
 * The launcher activity. onCreate registers with SysApplication and points the SpotifyPlayer
 * singleton at this activity. It then builds the playlist screen and share menu, prepares the
 * static notification views and builder, and sends START to MusicService. A song name handed over
 * by a sibling app is selected and then played with PLAY_ASSIGNED, after START. The lifecycle
 * callbacks keep SysApplication.viewResumed and its activity list current, and ask the service for
 * the notification when the activity stops without finishing. onActivityResult completes the
 * Spotify login by building the player from the returned token.
 */
package mobi.quarador.music.standard;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.spotify.sdk.android.authentication.AuthenticationClient;
import com.spotify.sdk.android.authentication.AuthenticationResponse;
import com.spotify.sdk.android.player.Config;
import com.spotify.sdk.android.player.Spotify;

import org.greenrobot.eventbus.EventBus;

import quarador.android.a105dollyparton.R;

import mobi.quarador.music.aggregate.PlaylistScreen;
import mobi.quarador.music.aggregate.playlist.PlaylistManager;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.event.SpotifyEvent;
import mobi.quarador.music.standard.event.SpotifyEventType;
import mobi.quarador.music.standard.service.MusicService;
import mobi.quarador.music.standard.share.ShareMenu;
import mobi.quarador.music.standard.spotify.SpotifyPlayer;
import mobi.quarador.music.standard.spotify.PlayerInitObserver;
import mobi.quarador.music.standard.util.Actions;

/**
 * The launcher: the main screen, the notification's views, then START to MusicService.
 */
public class MainActivity extends Activity {
    /**
     * These are static so code outside this activity can reach them; each onCreate replaces them.
     */
    public static RemoteViews notificationViews;
    public static NotificationCompat.Builder notificationBuilder;
    public static final String CHANNEL_ID = "music";
    /**
     * onActivityResult acts only on this request code.
     */
    public static final int SPOTIFY_LOGIN_REQUEST = 103;
    private SysApplication app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = SysApplication.getInstance();
        app.activities.add(this);
        // Each start of the main screen turns notifications back on.
        app.notificationEnabled = true;

        SpotifyPlayer spotifyPlayer = SpotifyPlayer.getInstance();
        spotifyPlayer.activity = this;
        spotifyPlayer.clientId = getString(R.string.spotify_client_id);
        spotifyPlayer.audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // The Handler is created in onCreate, on the main thread, so anything posted to it runs on
        // that thread.
        spotifyPlayer.handler = new Handler();

        // The layout must be set before PlaylistScreen and ShareMenu are built, since
        // PlaylistScreen finds its list view by id in it.
        setContentView(R.layout.main);
        new PlaylistScreen(this);
        new ShareMenu(this, this);

        notificationViews = new RemoteViews(getPackageName(), R.layout.notification);
        // The notification button sends NOTIFY_BUTTON to MusicService. FLAG_UPDATE_CURRENT
        // replaces the extras of a matching PendingIntent, and FLAG_IMMUTABLE stops other apps
        // from changing it.
        notificationViews.setOnClickPendingIntent(R.id.notifyNormalPlay, PendingIntent.getService(this, 0,
                serviceIntent(Actions.NOTIFY_BUTTON), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Creating a channel whose id already exists leaves it unchanged, so this can run on every
        // onCreate.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.gcm_icon)
                .setContent(notificationViews);

        // START is sent before any PLAY_ASSIGNED below, so the service receives them in that
        // order.
        startService(serviceIntent(Actions.START));

        // A sibling app hands a song over by name
        String assignedSongName = getIntent().getStringExtra("AssignedSongName");
        if (assignedSongName != null) {
            // The song is chosen in the playlist before the service is told to play it.
            PlaylistManager.peekInstance().playBySongName(assignedSongName);
            startService(serviceIntent(Actions.PLAY_ASSIGNED));
        }
    }

    private Intent serviceIntent(String action) {
        Intent intent = new Intent(this, MusicService.class);
        intent.setAction(action);
        return intent;
    }

    @Override
    protected void onResume() {
        super.onResume();
        app.viewResumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        app.viewResumed = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // If the activity is not finishing, it was only sent to the background (for example by
        // Home), so playback stays reachable from the notification.
        if (!isFinishing()) {
            startService(serviceIntent(Actions.SHOW_NOTIFICATION));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        app.activities.remove(this);
    }

    /**
     * Completes the Spotify login that SpotifyPlayer.startLogin opened.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SPOTIFY_LOGIN_REQUEST) {
            AuthenticationResponse response = AuthenticationClient.getResponse(resultCode, data);
            // Any other response type, such as an error or a cancelled login, is posted as
            // LOGIN_NG.
            if (response.getType() == AuthenticationResponse.Type.TOKEN) {
                SpotifyPlayer spotifyPlayer = SpotifyPlayer.getInstance();
                Config config = new Config(this, response.getAccessToken(), spotifyPlayer.clientId);
                // SpotifyPlayer receives the init result and both the connection and playback
                // callbacks.
                spotifyPlayer.player = Spotify.getPlayer(config, this, new PlayerInitObserver(spotifyPlayer));
                spotifyPlayer.player.addConnectionStateCallback(spotifyPlayer);
                spotifyPlayer.player.addPlayerNotificationCallback(spotifyPlayer);
            } else {
                EventBus.getDefault().post(new SpotifyEvent(SpotifyEventType.LOGIN_NG));
            }
        }
    }
}
