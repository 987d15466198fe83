/*
 * Drives MusicService through AppHost under Robolectric and checks each of its jobs. Results are
 * read from the screen, the notification, the preferences, the listen counter and the player.
 * Tests first adjust the fixed six-song playlist, for example by pointing an item at a created
 * file. They then launch, send service actions or click views, and advance main-thread time for
 * preparation and track ends. Helpers read the shared singletons directly and inflate the
 * notification layout through MainActivity.notificationViews to inspect its icons.
 */
package mobi.quarador.music;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static mobi.quarador.music.standard.util.Actions.*;

import android.app.NotificationManager;
import android.content.*;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.*;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import quarador.android.a105dollyparton.R;

import mobi.quarador.music.aggregate.PlaylistScreen;
import mobi.quarador.music.aggregate.playlist.*;
import mobi.quarador.music.standard.*;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.mainView.*;
import mobi.quarador.music.standard.service.*;
import mobi.quarador.music.standard.util.*;

/** MusicService's jobs. Playlist: 0-2 bundled, 3 stream, 4 SoundCloud, 5 Spotify. */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {
    /**
     * Created first, so its setup runs before the singletons below are fetched.
     */
    private final AppHost host = new AppHost();
    private final SysApplication app = SysApplication.getInstance();
    private final PlaylistManager pm = PlaylistManager.peekInstance();
    private final PlayerController player = PlayerController.instance;
    private final SharedPreferences prefs = app.appState.prefs;

    @After
    public void tearDown() { host.close(); }

    /**
     * Creates an empty file under external storage and points item i at it, clearing its
     * contentType; the media rule accepts the file because it exists.
     */
    private void local(int i, String path) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), path);
        f.getParentFile().mkdirs();
        f.createNewFile();
        item(i).songUri = f.getPath();
        item(i).contentType = null;
    }

    private SongItem item(int i) { return pm.playlist.get(i); }
    private String current() { return pm.getCurrentSongItem().songName; }
    private static String text(TextView v) { return v.getText().toString(); }
    /**
     * Compares icons by the resource id each drawable was created from.
     */
    private static int icon(ImageView v) { return shadowOf(v.getDrawable()).getCreatedFromResId(); }
    /**
     * Inflates a new notification view to read its current icons.
     */
    private View notification() { return MainActivity.notificationViews.apply(app, null); }
    /**
     * True if either the player or the application still reports playing, so a pause check needs
     * both to be off.
     */
    private boolean playing() { return player.isPlaying() || app.isPlaying(); }

    private void click(View v) {
        v.performClick();
        host.run();
    }

    /**
     * Polls every 10 ms and runs the host each time, for at most 300 rounds (about 3 s), while the
     * condition still holds.
     */
    private void notifyButton(java.util.function.BooleanSupplier waiting) throws InterruptedException {
        app.startService(new Intent(app, MusicService.class).setAction(NOTIFY_BUTTON));
        for (int i = 0; i < 300 && waiting.getAsBoolean(); i++) {
            Thread.sleep(10);
            host.run();
        }
    }

    /**
     * Sets the call state to ringing and runs the host so the service's phone listener reacts.
     */
    private void ring() {
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        host.run();
    }

    @Test
    public void startThenCoverPlays() {
        // Activity and service are built by hand so the first start intent can carry
        // articonStopMusic before the service sees it.
        host.activity = Robolectric.buildActivity(MainActivity.class).setup();
        Intent start = shadowOf(app).getNextStartedService().putExtra("articonStopMusic", true);
        host.service = Robolectric.buildService(MusicService.class).create().withIntent(start).startCommand(0, 1);
        // That start hands over to LaunchAppService and puts the service in the foreground.
        assertEquals(new ComponentName(app, LaunchAppService.class), shadowOf(app).getNextStartedService().getComponent());
        assertNotEquals(0, shadowOf(host.service.get()).getLastForegroundNotificationId());
        host.run();
        assertEquals("Track 01", text(HeaderLayout.titleView));
        // Each of the three bundled songs is stored as selected.
        assertEquals("[\"1\",\"1\",\"1\"]", prefs.getString("selected_list", null));

        // The cover button starts playback; the bundled songs fail, so the stream plays.
        click(PlayPanelLayout.coverButton);
        host.advance(1000);
        assertEquals("Live Stream", current());
        assertTrue(player.isPlaying());
    }

    @Test
    public void playPauseToggles() {
        host.launch();
        // Two seconds of playback give a position to compare with after resuming.
        host.advance(2000);
        click(PlayPanelLayout.playPauseButton);
        assertFalse(playing());
        assertEquals(R.drawable.cover_play, icon(PlayPanelLayout.coverButton));
        assertEquals(R.drawable.noti_play, icon(notification().findViewById(R.id.notifyNormalPlay)));
        int paused = player.engine.mediaPlayer.getCurrentPosition();

        click(PlayPanelLayout.coverButton);
        assertTrue(player.isPlaying() && app.isPlaying());
        assertEquals(R.drawable.cover_pause, icon(PlayPanelLayout.coverButton));
        // Resuming continues from the paused position rather than from the start.
        assertTrue(player.engine.mediaPlayer.getCurrentPosition() >= paused);
    }

    @Test
    public void playPauseButtonFollowsPlayback() {
        host.launch();
        host.advance(1000);
        assertEquals(R.drawable.cover_pause, icon(PlayPanelLayout.playPauseButton));
        click(PlayPanelLayout.playPauseButton);
        assertEquals(R.drawable.cover_play, icon(PlayPanelLayout.playPauseButton));
        click(PlayPanelLayout.coverButton);
        assertEquals(R.drawable.cover_pause, icon(PlayPanelLayout.playPauseButton));
    }

    @Test
    public void skipAssignPauseAndStop() throws Exception {
        local(4, "Music/a.mp3");
        host.launch();
        host.send(SKIP_DOWN);
        // Skipping down shows item 4's title; skipping up returns to the stream.
        assertEquals("SoundCloud Session", text(HeaderLayout.titleView));
        host.send(SKIP_UP);
        assertEquals("Live Stream", current());
        // Tap the 2nd song of album 2
        PlaylistScreen.instance.listView.performItemClick(null, 6, 0);
        host.run();
        host.advance(500);
        assertEquals("SoundCloud Session", current());
        assertTrue(player.isPlaying());
        host.send(PAUSE);
        assertFalse(playing());
        host.send(STOP);
        // STOP makes the service stop itself, and the host then destroys it.
        assertNull(host.service);
    }

    @Test
    public void sourcesAndRadioNeedingNetwork() throws Exception {
        // contentType 2 makes the stream count as radio in the listen counter.
        item(3).contentType = "2";
        local(4, "Music/a.mp3");
        local(5, "Download/rewardsong/b.mp3");
        host.launch();
        host.advance(1000);
        assertTrue(player.isPlaying() && app.listenCounter.radioActive);
        // A radio stream leaves the seek bar's maximum at 0.
        assertEquals(0, SeekBarLayout.seekBar.getMax());
        host.send(SKIP_DOWN);
        assertTrue(app.listenCounter.localActive && !app.listenCounter.radioActive);
        host.send(SKIP_DOWN);
        assertTrue(app.listenCounter.rewardActive && !app.listenCounter.localActive);
        // At least the second of playback before the skips is counted.
        assertTrue(app.playedTime >= 1000);

        // Without an active network the stream fails with the no-internet toast, and item 4 stays
        // current.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        host.send(SKIP_UP);
        host.send(SKIP_UP);
        assertEquals(app.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        assertTrue(item(3).playFailed);
        assertEquals("SoundCloud Session", current());
    }

    @Test
    public void trackEndMovesOn() throws Exception {
        local(4, "Music/a.mp3");
        host.launch();
        // 181 s runs past the 180 s duration the media rule gives, so the stream completes; the
        // next half second starts item 4.
        host.advance(181000);
        host.advance(500);
        assertEquals("SoundCloud Session", current());
        assertFalse(item(3).playFailed);
        assertTrue(player.isPlaying());
    }

    @Test
    public void allFailedStopsAndResets() {
        // Items 3 to 5 point at a missing path, so with the bundled songs also failing, every song
        // fails.
        for (int i = 3; i < 6; i++) {
            item(i).songUri = "/missing";
            item(i).contentType = null;
        }
        host.launch();
        host.advance(1000);
        assertFalse(playing());
        assertEquals("Track 01", current());
        // Every failure flag is cleared and the cover shows the play icon.
        assertTrue(pm.playlist.stream().noneMatch(item -> item.playFailed));
        assertEquals(R.drawable.cover_play, icon(PlayPanelLayout.coverButton));
    }

    @Test
    public void progressAndSeek() {
        host.launch();
        host.advance(4000);
        assertEquals("0:02", text(SeekBarLayout.currentTimeView));
        SeekBar bar = SeekBarLayout.seekBar;
        bar.setProgress(60000);
        // The seek goes through the bar's listener, as a finished drag would.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        host.advance(1000);
        // After seeking to 60000 ms, one more second of playback shows 1:01.
        assertEquals("1:01", text(SeekBarLayout.currentTimeView));
    }

    @Test
    public void notificationButtons() throws Exception {
        local(4, "Music/a.mp3");
        host.launch();
        host.send(SKIP_DOWN);
        // The playback-started action is the package name followed by the constant.
        String started = app.getPackageName() + PLAYBACK_STARTED;
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> started.equals(i.getAction())));
        // Notification 1 is expected once the activity is stopped.
        host.activity.pause().stop();
        host.run();
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1));
        // The sticker area opens ArticonActivity.
        notification().findViewById(R.id.notifySticker).performClick();
        assertEquals(new ComponentName(app, ArticonActivity.class), shadowOf(app).getNextStartedActivity().getComponent());

        // The default setting toggles playback; any other skips back. Both go by an executor thread
        host.advance(1000);
        // Waits while playing: with the default setting the button pauses.
        notifyButton(this::playing);
        assertFalse(playing());
        // With the button set to back, waits while item 4 is current, then expects the stream.
        prefs.edit().putString("notifyTwoBtn1", "back").commit();
        notifyButton(() -> current().startsWith("Sound"));
        assertEquals("Live Stream", text(HeaderLayout.titleView));
    }

    @Test
    public void notificationAfterRestartOfScreen() {
        host.launch();
        host.send(STOP);
        // After STOP, a second launch must still post the notification once the screen is stopped.
        host.launch();
        host.activity.pause().stop();
        host.run();
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1));
    }

    @Test
    public void ringingCallPauses() {
        host.launch();
        host.advance(1000);
        ring();
        assertFalse(playing());
    }

    @Test
    public void exitDestroys() throws Exception {
        File cached = new File(app.getFilesDir(), "track01.mp3");
        cached.createNewFile(); // a decrypted copy: Track 01 plays it
        host.launch();
        host.send(EXIT);
        // EXIT sets exitRequested and finishes the activity.
        assertTrue(app.exitRequested && host.activity.get().isFinishing());
        // The decrypted copy is deleted, the shuffle and repeat settings are saved, notifications
        // are cancelled and the static views are released.
        assertFalse(cached.exists());
        assertTrue(prefs.contains("isShuffle") && prefs.contains("repeatFunction"));
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
        assertNull(PlayPanelLayout.coverButton);
        ring(); // the phone listener is gone
        assertNull(host.service);
    }
}
