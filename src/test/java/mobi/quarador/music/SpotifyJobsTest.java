/*
 * Robolectric tests of playing the playlist's Spotify song through SpotifyPlayer and the Spotify
 * SDK's authentication and player classes. Tapping the song opens the login screen for request
 * code 103. The test answers it with a result whose type and token getResponse reads. It then
 * checks the player singleton, SysApplication's playing state, the cover button's icon and the
 * current song. The fields are built per test instance, so MainActivity is launched before each
 * test body runs. host.run() follows every tap, result or click so that posted work finishes
 * before asserting.
 */
package mobi.quarador.music;

import static android.media.AudioManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.spotify.sdk.android.authentication.AuthenticationRequest;
import com.spotify.sdk.android.authentication.AuthenticationResponse;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioManager.AudioFocusRequest;

import quarador.android.a105dollyparton.R;
import mobi.quarador.music.aggregate.PlaylistScreen;
import mobi.quarador.music.aggregate.playlist.PlaylistManager;
import mobi.quarador.music.aggregate.playlist.SongItem;
import mobi.quarador.music.standard.MainActivity;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.mainView.PlayPanelLayout;
import mobi.quarador.music.standard.spotify.SpotifyPlayer;
import mobi.quarador.music.standard.util.analytics.events.Analytics;

@RunWith(RobolectricTestRunner.class)
public class SpotifyJobsTest {
    private static final String SPOTIFY = "Spotify Single";
    private final AppHost host = new AppHost();
    /**
     * Field initializers run top to bottom, so the two peekInstance/getInstance reads below happen
     * only after launch.
     */
    private final MainActivity activity = host.launch();
    private final SpotifyPlayer sp = SpotifyPlayer.peekInstance();
    private final SysApplication app = SysApplication.getInstance();

    @After
    public void tearDown() {
        host.close();
    }

    // Taps a song of the playlist screen.
    private void tap(String name) {
        // Walks the flattened rows, which include both group and child rows, and clicks every
        // SongItem whose name matches. It then runs the host so the posted playback work
        // completes.
        ExpandableListView list = PlaylistScreen.instance.listView;
        for (int i = 0; i < list.getCount(); i++) {
            Object row = list.getItemAtPosition(i);
            if (row instanceof SongItem && ((SongItem) row).songName.equals(name)) {
                list.performItemClick(null, i, 0);
            }
        }
        host.run();
    }

    // The login screen opened for 103 answers with type and token.
    private void login(String type, String token) {
        // Consumes the next activity started for a result, which must use code 103. getResponse
        // turns "type" into a Type with valueOf, so it must be TOKEN, CODE, ERROR, EMPTY or
        // UNKNOWN.
        IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(103, opened.requestCode);
        shadowOf(activity).receiveResult(opened.intent, Activity.RESULT_OK,
                new Intent().putExtra("type", type).putExtra("access_token", token));
        host.run();
    }

    private SongItem song() {
        return PlaylistManager.peekInstance().getCurrentSongItem();
    }

    private SongItem spotifySong() {
        // Fixed index 5 of the playlist; a change in the playlist's order breaks every check that
        // uses it.
        return PlaylistManager.peekInstance().playlist.get(5);
    }

    private int icon() {
        // The resource id the cover button's drawable was created from, compared with cover_play
        // or cover_pause.
        return shadowOf(PlayPanelLayout.coverButton.getDrawable()).getCreatedFromResId();
    }

    /**
     * A TOKEN-typed answer. An empty token still takes the failure path, as
     * failedLoginShowsPromptOnceUntilItsButton shows.
     */
    private void playSpotify(String token) {
        tap(SPOTIFY);
        login("TOKEN", token);
    }

    private void offline() {
        // A null active network makes the device look offline to the app.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void tappedSpotifySongLogsInAndPlays() {
        host.advance(1000);
        tap(SPOTIFY);
        // peek leaves the request queued, so login can still consume and answer it.
        AuthenticationRequest request = (AuthenticationRequest) shadowOf(activity)
                .peekNextStartedActivityForResult().intent.getSerializableExtra("request");
        assertEquals(AuthenticationResponse.Type.TOKEN, request.type);
        assertArrayEquals(new String[] {"user-read-private", "streaming"}, request.scopes);
        login("TOKEN", "token");
        // After a token, the player, the application and its listen counter all report Spotify
        // playing.
        assertTrue(sp.playing && app.isPlaying() && app.listenCounter.spotifyActive);
        assertEquals(R.drawable.cover_pause, icon());
        assertEquals(SPOTIFY, song().songName);
        // One play-time sample 5 s after the play, none after
        host.advance(4900);
        assertEquals(0, sp.foregroundCount);
        // At 14900 ms in total the count is exactly 1, and the event carries the PTS_foreground
        // label.
        host.advance(10000);
        assertEquals(1, sp.foregroundCount);
        assertEquals("PlayTime {label=PTS_foreground}", Analytics.lastEvent);
    }

    @Test
    public void skippedToSpotifySongLogsInOnce() {
        // Registers a package named com.spotify.music so the app finds the Spotify app installed,
        // unlike in failedLoginsTakeTheFailurePath.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.spotify.music";
        shadowOf(host.app.getPackageManager()).installPackage(info);
        offline();
        // SoundCloud fails offline, and the service skips to the Spotify song
        tap("SoundCloud Session");
        // The first failure of the SoundCloud Session song moves to the Spotify song, which opens
        // a login; get consumes it. The repeat below opens none, and the Spotify song ends failed.
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
        tap("SoundCloud Session");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(spotifySong().playFailed);
    }

    @Test
    public void failedLoginsTakeTheFailurePath() {
        // Without the Spotify app a skipped-to song fails at once
        offline();
        tap("SoundCloud Session");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(spotifySong().playFailed);
        // A tapped song always logs in; a toggle with no player posts AUTH_NG
        tap(SPOTIFY);
        // The login stays unanswered, so the cover-button click below runs with no player.
        assertNotNull(shadowOf(activity).peekNextStartedActivityForResult());
        PlayPanelLayout.coverButton.performClick();
        host.run();
        // The failure marks the Spotify song failed and moves playback to another song.
        assertTrue(spotifySong().playFailed);
        assertNotEquals(SPOTIFY, song().songName);
        // An answer that is not a token posts LOGIN_NG
        tap(SPOTIFY);
        // An ERROR answer carries no token.
        login("ERROR", null);
        assertTrue(spotifySong().playFailed);
        assertNotEquals(SPOTIFY, song().songName);
    }

    @Test
    public void failedLoginShowsPromptOnceUntilItsButton() {
        // An empty token creates no player and opens a prompt whose message uses the regular font
        // from the assets.
        playSpotify("");
        assertNull(sp.player);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertEquals("Log in to Spotify to play this song.", shadowOf(prompt).getMessage().toString());
        assertEquals(Typeface.createFromAsset(activity.getAssets(), "fonts/regular.ttf"),
                ((TextView) prompt.findViewById(android.R.id.message)).getTypeface());
        // While the prompt is open, a second failure reuses the same dialog. Once its positive
        // button is pressed, the next failure builds a new one.
        playSpotify("");
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        playSpotify("");
        assertNotSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void playPauseTogglesSpotify() {
        playSpotify("token");
        // The first click pauses both the player and the application and swaps the icon to
        // cover_play; the second resumes both.
        PlayPanelLayout.coverButton.performClick();
        host.run();
        assertFalse(sp.playing || app.isPlaying());
        assertEquals(R.drawable.cover_play, icon());
        PlayPanelLayout.coverButton.performClick();
        host.run();
        assertTrue(sp.playing && app.isPlaying());
    }

    @Test
    public void audioFocus() {
        playSpotify("token");
        AudioFocusRequest asked = shadowOf(sp.audioManager).getLastAudioFocusRequest();
        // The focus request must use the player's own listener, which the test then drives
        // directly.
        assertSame(sp.focusListener, asked.listener);
        sp.focusListener.onAudioFocusChange(AUDIOFOCUS_GAIN);
        sp.player.pause();
        sp.player.resume();
        // Focus held: no new request
        assertSame(asked, shadowOf(sp.audioManager).getLastAudioFocusRequest());
        // A full loss and a duckable transient loss both pause playback and show cover_play, and a
        // gain then resumes with cover_pause.
        for (int loss : new int[] {AUDIOFOCUS_LOSS, AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK}) {
            sp.focusListener.onAudioFocusChange(loss);
            assertFalse(sp.playing);
            assertEquals(R.drawable.cover_play, icon());
            sp.focusListener.onAudioFocusChange(AUDIOFOCUS_GAIN);
            assertTrue(sp.playing);
            assertEquals(R.drawable.cover_pause, icon());
        }
        // What the user paused stays paused
        PlayPanelLayout.coverButton.performClick();
        host.run();
        sp.focusListener.onAudioFocusChange(AUDIOFOCUS_LOSS_TRANSIENT);
        sp.focusListener.onAudioFocusChange(AUDIOFOCUS_GAIN);
        assertFalse(sp.playing);
    }

    @Test
    public void playPauseAfterFocusLossResumesSameSong() {
        playSpotify("token");
        sp.focusListener.onAudioFocusChange(AUDIOFOCUS_LOSS);
        // The play/pause button, not the cover button, resumes the paused Spotify song instead of
        // moving to another song.
        PlayPanelLayout.playPauseButton.performClick();
        host.run();
        assertEquals(SPOTIFY, song().songName);
        assertTrue(sp.playing && app.isPlaying());
    }

    @Test
    public void playbackEvents() {
        playSpotify("token");
        // Calls on the player report PAUSE and PLAY events, which alone drive sp.playing here.
        sp.player.pause();
        assertFalse(sp.playing);
        sp.player.resume();
        assertTrue(sp.playing);
        // endOfContext reports PAUSE and then END_OF_CONTEXT. The song counts as finished, not
        // failed, and the playlist moves on.
        sp.player.endOfContext();
        host.run();
        assertFalse(spotifySong().playFailed);
        assertNotEquals(SPOTIFY, song().songName);
    }

    @Test
    public void showErrorShowsDialog() {
        // The message shown is the given text prefixed with "Spotify error: ".
        sp.showError("no premium");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Spotify error: no premium", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run();
        assertFalse(dialog.isShowing());
    }
}
