/*
 * Runs the app against a local HTTP server process started for each test. It checks fetching the
 * account profile, the uploads made when the service is destroyed, and resolving the SoundCloud
 * entry to a stream. The server takes the port from the app's server_url and a temporary folder,
 * serves that folder's files under /files/, and reports what it received at GET /account. Tests
 * wait on the main looper for replies and on the serial AsyncTask executor for background work.
 * tearDown drains both before ending the server, so the port is free.
 */
package mobi.quarador.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ExpandableListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import mobi.quarador.music.aggregate.PlaylistScreen;
import mobi.quarador.music.aggregate.playlist.PlaylistManager;
import mobi.quarador.music.aggregate.playlist.SongItem;
import mobi.quarador.music.standard.mainView.HeaderLayout;
import mobi.quarador.music.standard.util.Actions;
import mobi.quarador.music.standard.util.PlayerController;
import quarador.android.a105dollyparton.R;

/** The jobs that talk to the stand-in account and resolve server (stubs/server), run as a separate process. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    /**
     * A device account; the header and profile are expected to show only the part before the @.
     */
    private static final String ACCOUNT = "ada@example.com";
    private final AppHost host = new AppHost();
    /**
     * Default preferences, where the app keeps the account and the fetched name.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
    /**
     * Taken from the app's own server_url, so the app's requests reach the local server.
     */
    private final int port = Uri.parse(host.app.getString(R.string.server_url)).getPort();
    private final String base = "http://localhost:" + port, files = base + "/files/";
    private File dir;
    private Process server;

    @Before
    public void startServer() throws Exception {
        // A new folder for each test; session01.mp3 in it is what the SoundCloud song resolves to.
        dir = Files.createTempDirectory("songs").toFile();
        new File(dir, "session01.mp3").createNewFile();
        // The port is shared with any other run on this machine: wait a while for it to be free.
        for (int i = 0; ; i++) {
            // Runs the server's source file with the current JDK's java launcher; its first output
            // line says whether it bound the port.
            server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/StandInServer.java",
                    String.valueOf(port), dir.getPath()).redirectErrorStream(true).start();
            String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            if (line != null && line.startsWith("listening")) {
                return;
            }
            // A server that did not report listening is waited out before retrying; the 21st
            // failed start fails the test with the server's line.
            server.waitFor();
            assertTrue(line, i < 20);
            Thread.sleep(3000);
        }
    }

    @After
    public void tearDown() throws Exception {
        host.close();
        drainTasks(); // none may reach the next test's server
        server.destroy();
        server.waitFor(); // gone before the next test binds the port
    }

    /** Idles the main thread (where Volley delivers) until done, at most 10 s. */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds of 50 ms each; the assert after the loop fails the test if the
        // condition never held.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /** What the server holds (GET /account) in one section for one account, or null. */
    private JsonElement held(String section, String account) {
        // Reads the whole reply as one JSON object, then picks the section and the account's
        // entry, which is null when the account is absent.
        try (InputStream in = new URL(base + "/account").openStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), "UTF-8")).getAsJsonObject()
                    .getAsJsonObject(section).get(account);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the AsyncTasks started so far have finished (they run one after another). */
    private void drainTasks() throws InterruptedException {
        // Queues a marker behind everything on the serial executor; once it has run, all earlier
        // tasks have finished. Idling the main looper meanwhile lets tasks that post back there
        // complete.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        waitFor(() -> done.getCount() == 0);
    }

    private SongItem tap(String name) {
        // Searches every group and child for the name, turns the match into a flat list position
        // through a packed position, clicks it, and runs the host so the service gets the request.
        PlaylistScreen screen = PlaylistScreen.instance;
        for (int g = 0; g < screen.adapter.getGroupCount(); g++) {
            for (int c = 0; c < screen.adapter.getChildrenCount(g); c++) {
                SongItem item = (SongItem) screen.adapter.getChild(g, c);
                if (item.songName.equals(name)) {
                    long packed = ExpandableListView.getPackedPositionForChild(g, c);
                    screen.listView.performItemClick(null, screen.listView.getFlatListPosition(packed), 0);
                    host.run();
                    return item;
                }
            }
        }
        // No song has that name: fails with the name as message.
        throw new AssertionError(name);
    }

    private void signIn() throws InterruptedException {
        // Adds a device account of type com.google, then waits until the header shows the name
        // fetched from the server.
        shadowOf(AccountManager.get(host.app)).addAccount(new Account(ACCOUNT, "com.google"));
        host.launch();
        waitFor(() -> "ada".equals(HeaderLayout.accountNameView.getText().toString()));
    }

    @Test
    public void startFetchesProfileOfDeviceAccountAndShowsItsName() throws Exception {
        signIn();
        // The account is stored under userAccount and the fetched name under name.
        assertEquals(ACCOUNT, prefs.getString("userAccount", ""));
        assertEquals("ada", prefs.getString("name", ""));
        assertEquals("ada", held("profiles", ACCOUNT).getAsJsonObject().get("name").getAsString());
    }

    @Test
    public void destroyedServiceSendsPlayTimeAndLikedSongs() throws Exception {
        prefs.edit().putString("userAccount", ACCOUNT).apply();
        signIn(); // stored, yet fetched again: the account holds "@"
        // Liking item 3, the stream, gives the song list something to upload.
        PlaylistManager.peekInstance().playlist.get(3).liked = true;
        // Destroying the service sends the uploads; drainTasks waits for them to reach the server.
        host.close();
        drainTasks();
        assertEquals("[\"play_time_86\"]", held("events", ACCOUNT).toString());
        assertTrue(held("songlists", ACCOUNT).toString().contains("Live Stream"));
    }

    @Test
    public void storedAccountIsNotFetchedAndEmptyLikedListIsNotUploaded() throws Exception {
        // Stored without an @, the account is used as it is and no profile is requested.
        prefs.edit().putString("userAccount", "ada").apply();
        host.launch();
        host.close();
        drainTasks();
        assertNull(held("profiles", "ada"));
        assertEquals("[\"play_time_86\"]", held("events", "ada").toString());
        // Nothing is liked, so no song list is uploaded, while the event still is.
        assertNull(held("songlists", "ada"));
    }

    @Test
    public void soundCloudSongResolvesThroughServerAndPlays() throws Exception {
        host.launch();
        SongItem song = tap("SoundCloud Session");
        // The tap resolves the song through the server to a URL under /files/, stores it on the
        // item and then plays it.
        waitFor(() -> (files + "session01.mp3").equals(song.streamUrl));
        host.advance(1000);
        assertEquals(song.streamUrl, PlayerController.instance.source);
        assertTrue(PlayerController.instance.isPlaying());
        assertEquals(song, PlaylistManager.peekInstance().getCurrentSongItem());
    }

    @Test
    public void storedStreamIsReusedWhileReachableElseResolved() throws Exception {
        File other = new File(dir, "other.mp3");
        other.createNewFile();
        host.launch();
        // Item 4 is given a stored stream the server serves, so it plays without a resolve.
        SongItem song = PlaylistManager.peekInstance().playlist.get(4);
        song.streamUrl = files + "other.mp3";
        tap("SoundCloud Session");
        waitFor(() -> (files + "other.mp3").equals(PlayerController.instance.source));
        // Once the file is gone the stored URL no longer answers, and a new resolve replaces it.
        other.delete();
        tap("SoundCloud Session");
        waitFor(() -> (files + "session01.mp3").equals(PlayerController.instance.source));
        assertEquals(files + "session01.mp3", song.streamUrl);
    }

    @Test
    public void resolveCancelledByStopStartsNothing() throws Exception {
        host.launch();
        // Startup tasks finish before the server goes; a plain socket then holds the port,
        // accepting connections without replying, so the resolve hangs.
        drainTasks();
        server.destroy();
        server.waitFor();
        try (ServerSocket silent = new ServerSocket(port)) { // accepts, never answers
            SongItem song = tap("SoundCloud Session");
            // STOP arrives while the resolve waits; broadcasts so far are cleared so that only
            // later ones are checked.
            host.send(Actions.STOP);
            shadowOf(host.app).clearBroadcastIntents();
            host.advance(10000); // the resolve's wait times out
            // Waits up to 20 s on this thread for the executor to reach a marker, that is, for the
            // resolve task to end.
            CountDownLatch done = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            assertTrue(done.await(20, TimeUnit.SECONDS));
            host.run();
            // After the cancelled resolve nothing plays, the song is not marked failed, the
            // service is gone and no broadcast was sent.
            assertFalse(song.playFailed || PlayerController.instance.isPlaying());
            assertNull(host.service);
            assertTrue(shadowOf(host.app).getBroadcastIntents().isEmpty());
        }
    }

    @Test
    public void unknownTrackIsNotResolvedAndThePlayerFails() throws Exception {
        // Without the file, the server has no track to resolve the song to.
        new File(dir, "session01.mp3").delete();
        host.launch();
        // As on a device, a SoundCloud web page is no audio the player can open.
        DataSource page = DataSource.toDataSource("https://soundcloud.com/sample-artist/session01");
        // Only the web page fails to prepare; every other source gets the usual 180 s media info.
        ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(page) ? null : new ShadowMediaPlayer.MediaInfo(180000, 100));
        SongItem song = tap("SoundCloud Session");
        // The player fails on the page, the song keeps no stream URL, and playback moves to
        // another song.
        waitFor(() -> song.playFailed);
        host.run();
        assertNull(song.streamUrl);
        assertNotSame(song, PlaylistManager.peekInstance().getCurrentSongItem());
    }
}
