/*
 * Exercises how PlaylistManager composes, restores and walks the playlist, driving the app through
 * AppHost under Robolectric. Content providers built in the test supply device media rows and a
 * sibling app's songs, and they are registered before start(). start() composes the shared manager
 * again, reloads the remembered song and launches MainActivity. Tests read results from the
 * manager's playlist, its current item and the preferences. They act through list taps, service
 * actions and direct manager calls. The manager and settings are process-wide singletons, so each
 * test sets up its own files, rows and preferences before start().
 */
package mobi.quarador.music;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.*;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.widget.ExpandableListView;

import java.io.*;
import java.util.*;
import java.util.stream.Collectors;

import com.google.gson.Gson;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import mobi.quarador.music.aggregate.*;
import mobi.quarador.music.aggregate.playlist.*;
import mobi.quarador.music.aggregate.source.SourceItem;
import mobi.quarador.music.standard.MainActivity;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.domain.SongStats;
import mobi.quarador.music.standard.mainView.*;
import mobi.quarador.music.standard.util.*;

/** The playlist's jobs from the app's start, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistJobsTest {
    /**
     * Package of the sibling app: both its launcher activity and its provider authority use this
     * name.
     */
    static final String SIB = "quarador.android.sibling";
    /**
     * Field initializers run in order, so the host's permission grants and media rule are in place
     * before the manager below is fetched.
     */
    final AppHost host = new AppHost();
    final PlaylistManager pm = PlaylistManager.getInstance();
    /**
     * Files created here count as playable, because the host's media rule only checks that the
     * path exists.
     */
    final File ext = Environment.getExternalStorageDirectory();
    /**
     * Writing here is how tests set the remembered song and the content mode before start().
     */
    final SharedPreferences prefs = AggregateSettings.getInstance().preferences;
    // The artist's device song, 60 s, a file that plays
    final Object[] own = {1, "Sample Artist", "Own Dev", ext + "/own.mp3", "", "60000"};

    @After
    public void tearDown() {
        host.close();
    }

    // Rows: _id, artist or album, title, path or song, name, duration
    void provider(String authority, Object[]... rows) {
        // Every query to this authority returns all rows whatever the URI, projection or
        // selection; the six column names are unset, so only column positions matter.
        ShadowContentResolver.registerProviderInternal(authority, new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
                MatrixCursor c = new MatrixCursor(new String[6]);
                for (Object[] r : rows) c.addRow(r);
                return c;
            }
            public String getType(Uri u) { return null; }
            // Writes are ignored and report nothing changed; the provider only serves its fixed
            // rows.
            public Uri insert(Uri u, ContentValues v) { return null; }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
    }

    /**
     * Creates the file the own row points at, so that row's path passes the existence check, then
     * serves the rows under the authority "media".
     */
    void device(Object[]... rows) throws IOException {
        new File(ext, "own.mp3").createNewFile();
        provider("media", rows);
    }

    /**
     * Registers a sibling the manager can find and launch: a launcher activity for the package and
     * two songs under its authority.
     */
    void sibling() {
        ShadowPackageManager spm = shadowOf(host.app.getPackageManager());
        ResolveInfo main = new ResolveInfo();
        main.activityInfo = spm.addActivityIfNotPresent(new ComponentName(SIB, "Main"));
        // The launcher intent for the package resolves to that activity; the hand-over test relies
        // on this to start the sibling.
        spm.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(SIB), main);
        provider(SIB, new Object[]{1, "Sib", 0, "Sib 1", 0, 0}, new Object[]{2, "Sib", 0, "Sib 2", 0, 0});
    }

    // A later run: composes again, then starts
    void start(String assigned) {
        // Composes the playlist again from what the test registered, as a later run would, then
        // reads the remembered song so the launch can start it.
        pm.initialize(false);
        pm.loadLastSongPref();
        // AssignedSongName names the song to select on launch; null leaves the remembered or first
        // song.
        host.launch(new Intent(host.app, MainActivity.class).putExtra("AssignedSongName", assigned));
        // One second lets each failing song be tried and passed over before the tests read the
        // current item.
        host.advance(1000);
    }

    String names() {
        return pm.playlist.stream().map(i -> i.songName).collect(Collectors.joining(","));
    }

    SongItem at(int i) {
        return pm.playlist.get(i);
    }

    String cur() {
        return pm.getCurrentSongItem().songName;
    }

    /**
     * Appends one row to the user or server add table, with package, title and song bound in that
     * order.
     */
    void add(SQLiteDatabase db, String table, String... row) {
        db.execSQL("insert into playlist_" + table + "_add_table (playlist_package, playlist_title, playlist_song) values (?, ?, ?)", row);
    }

    /**
     * Sets the remembered song by name and path; commit writes at once, so the manager reads the
     * new values in start().
     */
    void remember(String name, String uri) {
        prefs.edit().putString("pref_last_song_name", name).putString("pref_last_song_uri", uri).commit();
    }

    @Test
    public void composesAndRestores() throws IOException {
        // First run: the own album seeded
        assertEquals("Track 01,Track 02,Track 03", DatabaseUtils.stringForQuery(SQLiteDatabase.openDatabase(pm.playlistDbPath,
                null, 0), "select group_concat(playlist_song) from playlist_table", null));
        // This Live Stream row is expected back at index 3, unselected and with five likes.
        pm.insertPlaylistRow(pm.packageName, "A", "Live Stream", 0, 1, 5, null);
        add(pm.userAddDb, "user", "MyMusic", "Type_EMUApp", "Emu");
        add(pm.userAddDb, "user", "MyMusic", "Other", "No Type");
        // Lyric text for the device song; getCurrentLyric is expected to return it with a trailing
        // newline.
        File lyric = new File(ext, "Download/dollyparton/rewardsong/own_android.txt");
        lyric.getParentFile().mkdirs();
        new FileWriter(lyric).append("la la").close();
        // Three device rows: the artist's 60 s song whose file exists, a 40 s one by the same
        // artist, and one by another artist.
        device(own, new Object[]{2, "Sample Artist", "Short", "/s", "", "40000"}, new Object[]{3, "Band", "Other", "/o", "", "60000"});
        sibling();
        // Remembering the device song makes it current instead of Track 01.
        remember("Own Dev", ext + "/own.mp3");
        start(null);
        // Short, the 40 s row, and the untyped user row "No Type" are not among the composed
        // names.
        assertEquals("Track 01,Track 02,Track 03,Live Stream,SoundCloud Session,Spotify Single,"
                + "Own Dev,Emu,Other,Sib 1,Sib 2", names());
        // Track 02 carries its catalog id and server index 2, and the device song at index 6 is
        // flagged fromReward.
        assertEquals(asList(ServerSong.TRACK02.songId, "2", false, 5, true),
                asList(at(1).songId, at(1).serverIndex, at(3).selected, at(3).likeCounter, at(6).fromReward));
        assertEquals("Own Dev", cur());
        assertEquals("la la\n", pm.getCurrentLyric());
    }

    @Test
    public void restartPlaysRememberedSongWhenFirstIsUnselected() throws IOException {
        device(own);
        // Unselects Track 01 in the stored playlist; start() composes again and must still start
        // the remembered song.
        SQLiteDatabase.openDatabase(pm.playlistDbPath, null, 0).execSQL("update playlist_table set playlist_select = 0 where playlist_song = 'Track 01'");
        remember("Own Dev", ext + "/own.mp3");
        start(null);
        assertEquals("Own Dev", cur());
    }

    @Test
    public void goneRememberedSongFallsBackToFirst() throws IOException {
        new File(host.app.getFilesDir(), "track01.mp3").createNewFile(); // a decrypted copy: Track 01 plays it
        // The remembered path does not exist, so the first song plays and replaces the remembered
        // name.
        remember("Gone", ext + "/gone.mp3");
        start(null);
        assertEquals("Track 01", HeaderLayout.titleView.getText().toString());
        assertEquals("Track 01", prefs.getString("pref_last_song_name", null));
    }

    @Test
    public void emptiedPlaylistIsLoadedAgainWhenPlayed() throws IOException {
        new File(host.app.getFilesDir(), "track01.mp3").createNewFile(); // a decrypted copy: Track 01 plays it
        remember("Track 01", null);
        pm.loadLastSongPref();
        // With no device or sibling rows the playlist holds only own items, so detaching them
        // leaves it empty until playback loads it again.
        pm.detachOwnItems();
        host.launch();
        host.advance(1000);
        assertEquals("Track 01", cur());
        assertTrue(PlayerController.instance.isPlaying());
    }

    @Test
    public void contentModeServerRowsAndAllFailing() {
        // One server row for this package and one for the sibling; only the first should ever be
        // listed.
        add(pm.serverAddDb, "server", pm.packageName, "S", "Server");
        add(pm.serverAddDb, "server", SIB, "S", "Not Ours");
        // With content_mode 1 only the three bundled songs are composed.
        prefs.edit().putInt("content_mode", 1).commit();
        start(null);
        assertEquals("Track 01,Track 02,Track 03", names());
        // All fail: playback stops at the first, the flags cleared
        assertEquals("Track 01", cur());
        // After every song fails, the failure flags are cleared and the current item returns to
        // the first.
        assertFalse(at(0).playFailed);
        // Setting server_playlist and composing again lists just this package's server row.
        prefs.edit().putInt("server_playlist", 1).commit();
        pm.initialize(false);
        assertEquals("Server", names());
    }

    // Taps a row of the list: album headers and songs
    void tap(int row) {
        // Row numbers are flat list positions with album headers counted; the extra second lets
        // the tapped song prepare.
        PlaylistScreen.instance.listView.performItemClick(null, row, 0);
        host.run();
        host.advance(1000);
    }

    @Test
    public void screenPlaysAndHandsOver() throws IOException {
        device(own);
        sibling();
        start("Own Dev");
        // The assigned name selects the device song's row in the list.
        assertSame(at(6), PlaylistScreen.instance.listView.getSelectedItem());
        // Row 5, counting two album headers, is playlist item 3; the player's source becomes that
        // item's URI.
        tap(5);
        assertEquals(at(3).songUri, PlayerController.instance.source);
        // Row 11 is the sibling's second song. Tapping it starts the sibling's launcher activity
        // with that name, pauses playback and lets the service stop.
        tap(11);
        Intent launched = shadowOf(host.app).getNextStartedActivity();
        assertEquals(SIB, launched.getPackage());
        assertEquals("Sib 2", launched.getStringExtra("AssignedSongName"));
        // Paused, then the service stopped
        assertFalse(SysApplication.getInstance().isPlaying());
        assertNull(host.service);
    }

    @Test
    public void unlaunchableSiblingKeepsCurrentSong() {
        // The sibling is installed without a launcher activity, so its song can't be handed over.
        PackageInfo info = new PackageInfo();
        info.packageName = SIB;
        shadowOf(host.app.getPackageManager()).installPackage(info);
        provider(SIB, new Object[]{1, "Sib", 0, "Sib 1", 0, 0});
        start(null);
        SongItem playing = pm.getCurrentSongItem();
        ExpandableListView list = PlaylistScreen.instance.listView;
        // Finds the flat position of item 6, the sibling's song, and taps it.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == at(6)) tap(i);
        }
        // The tap leaves the current song unchanged; the play/pause button then pauses that song
        // rather than moving on.
        assertSame(playing, pm.getCurrentSongItem());
        PlayPanelLayout.playPauseButton.performClick();
        host.run();
        assertSame(playing, pm.getCurrentSongItem());
        assertFalse(PlayerController.instance.isPlaying());
    }

    /**
     * Sends a skip action to the service, then checks the new current song, the remembered name
     * and that it plays.
     */
    void skip(String action, String song) {
        host.send(action);
        host.advance(1000);
        assertEquals(song, cur());
        assertEquals(song, prefs.getString("pref_last_song_name", null));
        assertTrue(PlayerController.instance.isPlaying());
    }

    @Test
    public void nextAndPrevious() throws IOException {
        device(own);
        sibling();
        start(null);
        // Unselecting items 4 and 5 makes skips go straight between the stream and the device
        // song.
        at(4).selected = at(5).selected = false;
        skip(Actions.SKIP_DOWN, "Own Dev");
        skip(Actions.SKIP_UP, "Live Stream");
        skip(Actions.SKIP_DOWN, "Own Dev");
        // A sibling's song: back to the first own song; the bundled ones fail
        skip(Actions.SKIP_DOWN, "Live Stream");
        // The sibling's song is passed over without being marked failed.
        assertFalse(at(7).playFailed);
        // Wraps at the end
        at(7).selected = at(8).selected = false;
        skip(Actions.SKIP_DOWN, "Own Dev");
        // With both sibling songs unselected too, skipping down from the device song wraps to the
        // start; the bundled songs fail and the stream plays.
        skip(Actions.SKIP_DOWN, "Live Stream");
    }

    @Test
    public void callerCalls() throws IOException {
        device(own, new Object[]{2, "Band", "Other", "/o", "", "60000"});
        start(null);
        // Three source items: a typed app song, a SoundCloud one, and one whose URI is the device
        // song's path.
        List<SourceItem> items = asList(new Gson().fromJson("[{sourceType: 1, appSongName: Emu, uri: 'http://e/1'}, {sourceType: 2,"
                + " soundCloudTitle: Cloud, uri: 'https://c'}, {sourceType: 1, uri: '" + at(3).songUri + "'}]", SourceItem[].class));
        pm.addEmuItems(items);
        // Adding the same items twice still shows Emu and Cloud once each, and the device path is
        // not added a second time.
        pm.addEmuItems(items);
        assertTrue(names().endsWith("Own Dev,Emu,Cloud,Other"));
        // Server merge
        pm.detachOwnItems();
        SongItem server = new SongItem("x", "x", "S", true, false, 0, "http://s/1");
        server.serverSongId = 2;
        // A server song with serverSongId 2 matches the catalog's Track 02, which is inserted at
        // the playhead, here the front.
        SongItem match = pm.findCatalogMatch(server);
        pm.insertItemAtPlayhead(match);
        assertEquals("Track 02,Emu,Cloud,Other", names());
        // The lock is not reentrant: a second acquire fails until it is released.
        assertTrue(pm.acquireDbLock() && !pm.acquireDbLock());
        pm.releaseDbLock();
        assertTrue(pm.acquireDbLock());
        // A heart count of 7 for song id 2 is copied onto the matched item; the shared list is
        // cleared right away so other tests do not see it.
        SongHeartHelper.heartStats.add(new Gson().fromJson("{songId: '2', heartCount: '7'}", SongStats.class));
        pm.prepareHeartCounters();
        SongHeartHelper.heartStats.clear();
        assertEquals(7, match.likeCounter);
    }
}
