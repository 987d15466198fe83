/*
 * Builds one in-memory playlist and moves a play position through it. initialize opens or creates
 * three SQLite files in a hidden folder on external storage and reads their rows. It merges them
 * with the bundled catalog album, resource-defined stream lists, albums that other installed
 * "quarador.android" apps expose through content providers, and songs found in MediaStore, then
 * composes them into one ordered list. The navigation methods move currentIndex over selected
 * items and record a package/name/uri triple for the last song; saveLastSongPref stores that
 * triple in default SharedPreferences so syncIndexToLastSong can find the position again.
 * appContext must be assigned before initialize runs.
 */
package mobi.quarador.music.aggregate.playlist;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import quarador.android.a105dollyparton.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import mobi.quarador.music.aggregate.AggregateSettings;
import mobi.quarador.music.aggregate.PlaylistScreen;
import mobi.quarador.music.aggregate.SoundCloudLinks;
import mobi.quarador.music.aggregate.listview.PlaylistAdapter;
import mobi.quarador.music.aggregate.provider.AlbumCatalog;
import mobi.quarador.music.aggregate.provider.AlbumInfo;
import mobi.quarador.music.aggregate.source.ItemSource;
import mobi.quarador.music.aggregate.source.SourceItem;
import mobi.quarador.music.songs.SongFields;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.domain.SongStats;
import mobi.quarador.music.standard.listen.ListenCounter;
import mobi.quarador.music.standard.service.MusicService;
import mobi.quarador.music.standard.util.Actions;
import mobi.quarador.music.standard.util.ServerSong;
import mobi.quarador.music.standard.util.SongHeartHelper;

/**
 * Callers share the one object that getInstance creates. Most public methods index playlist by
 * currentIndex, so they expect initialize to have filled playlist first.
 */
public final class PlaylistManager {
    private static PlaylistManager instance;

    /**
     * Relative to the external storage root; initialize prefixes that root to this folder and to
     * every file name below.
     */
    private static final String baseDir = ".interchan" + File.separator;
    private static final String playlistDbFile = baseDir + "quarador_playlist.db";
    private static final String userAddDbFile = baseDir + "quarador_playlist_useradd.db";
    private static final String serverAddDbFile = baseDir + "quarador_playlist_serveradd.db";
    /**
     * The lock is the file itself: it exists while held (see acquireDbLock and releaseDbLock).
     */
    private static final String lockFileName = baseDir + "db.lock";

    public Context appContext;
    public String packageName;
    /**
     * composePlayList sets the order. updateFirstItemFlag, allAlbumSongsFailed,
     * insertItemAtPlayhead and addEmuItems treat the leading run of items whose package equals
     * packageName as the own album.
     */
    public ArrayList<SongItem> playlist;
    /**
     * Position in playlist. Several paths reset it to 0: initialize, an empty playNext, a jump to
     * another app, and an all-failed album.
     */
    public int currentIndex;
    /**
     * This field, lastSongName and lastUri identify the last song. isLastSongItem matches on them
     * and saveLastSongPref persists them.
     */
    private String lastPackage;
    public String lastSongName;
    private String lastUri;

    /**
     * Set to true only at the end of composePlayList.
     */
    public boolean playlistReady;
    public String playlistDbPath;
    public String userAddDbPath;
    private String serverAddDbPath;
    private SQLiteDatabase playlistDb;
    public SQLiteDatabase userAddDb;
    public SQLiteDatabase serverAddDb;
    /**
     * Rows from the server-add database whose package equals packageName. composePlayList uses
     * them in place of the catalog once the server playlist preference is stored.
     */
    public ArrayList<SongItem> serverAddItems;
    private String lockFilePath;

    /**
     * True when every own-package item's uri contains "spotify:track". It is also true when there
     * are no own-package items, because 0 equals 0.
     */
    public boolean allSpotify;

    /**
     * Working lists filled during initialize. composePlayList clears and nulls this one and the
     * catalog, stream, spotify, album, my-music and local lists, so they exist only inside
     * initialize.
     */
    private ArrayList<SongItem> ownItems;
    private ArrayList<SongItem> catalogItems;
    private ArrayList<SongItem> streamItems;
    private ArrayList<SongItem> spotifyItems;
    private ArrayList<SongItem> albumItems;
    private ArrayList<SongItem> myMusicItems;
    private ArrayList<SongItem> myMusicScanned;
    private ArrayList<SongItem> myMusicList;
    /**
     * Stays null until detachOwnItems fills it; findCatalogMatch reads it.
     */
    private ArrayList<SongItem> removedItems;
    private ArrayList<SongItem> userAddItems;
    private ArrayList<SongItem> localSongs;

    /**
     * Folder that attachLyricPath searches for "_android.txt" lyric files.
     */
    private File rewardDir;
    /**
     * Set by resetFailFlags and cleared by initialize and by the wrap-around in playNext. While it
     * is set, allAlbumSongsFailed returns false without counting.
     */
    private boolean endOfPlaylist;

    /**
     * Private, so the only instance is the one getInstance makes.
     */
    private PlaylistManager() {
    }

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static PlaylistManager getInstance() {
        if (instance == null) {
            instance = new PlaylistManager();
        }
        return instance;
    }

    /**
     * Unlike getInstance it never creates anything, so it returns null before the first
     * getInstance call.
     */
    public static PlaylistManager peekInstance() {
        return instance;
    }

    /**
     * useCache true reads stored MyMusic rows as album rows and skips the MediaStore scan.
     * useCache false rescans the device and copies the stored selections onto the new items.
     * Exceptions in the database block and in the scan are logged and swallowed, so a failed open
     * leaves the matching lists empty. Every run that reaches the end returns true.
     */
    public final boolean initialize(boolean useCache) {

        // Throws if appContext was not assigned first.
        packageName = appContext.getPackageName();
        currentIndex = 0;
        lastUri = null;
        lastSongName = null;
        lastPackage = null;
        playlistReady = false;
        allSpotify = false;
        endOfPlaylist = false;
        // Takes the text from four characters past the last dot. For "p.q.abcdsong" the last dot
        // is at 3, so the substring starts at 8 and gives "song", which makes the folder
        // Download/song/rewardsong.
        rewardDir = new File(Environment.getExternalStorageDirectory()
                + "/Download/"
                + packageName.substring((packageName.lastIndexOf(".") + 5)) + "/"
                + "rewardsong");

        // All lists are recreated here because a previous composePlayList nulled most of them; a
        // second initialize therefore starts from empty lists.
        playlist = new ArrayList<>();
        albumItems = new ArrayList<>();
        ownItems = new ArrayList<>();
        catalogItems = new ArrayList<>();
        streamItems = new ArrayList<>();
        spotifyItems = new ArrayList<>();
        myMusicItems = new ArrayList<>();
        myMusicScanned = new ArrayList<>();
        myMusicList = new ArrayList<>();
        userAddItems = new ArrayList<>();
        serverAddItems = new ArrayList<>();
        localSongs = new ArrayList<>();

        final String root = Environment.getExternalStorageDirectory().getPath() + File.separator;
        // Creates the hidden folder so that openDatabase with CREATE_IF_NECESSARY can create its
        // files; the result of mkdirs is not checked.
        new File(root + baseDir).mkdirs();
        playlistDbPath = root + playlistDbFile;
        userAddDbPath = root + userAddDbFile;
        serverAddDbPath = root + serverAddDbFile;
        lockFilePath = root + lockFileName;

        try {
            // The table is created only when the file is missing. Its 16 columns are in the order
            // that readServerAddRows reads by position, 0 through 15.
            if (!new File(serverAddDbPath).exists()) {
                serverAddDb = SQLiteDatabase.openDatabase(serverAddDbPath, null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                serverAddDb.execSQL("create table "
                        + "playlist_server_add_table"
                        + " ("
                        + "album_id" + " integer primary key autoincrement, "
                        + "playlist_package" + " text not null, "
                        + "playlist_title" + " text not null, "
                        + "playlist_song" + " text not null, "
                        + "playlist_select" + " integer, "
                        + "playlist_like" + " integer, "
                        + "playlist_like_counter" + " integer, "
                        + "playlist_song_uri" + " text, "
                        + "playlist_artwork_uri" + " text, "
                        + "playlist_store_uri" + " text, "
                        + "playlist_song_server_index" + " text, "
                        + "playlist_file_path" + " text, "
                        + "playlist_song_id" + " integer, "
                        + "playlist_lyric_path" + " text, "
                        + "playlist_modify_version" + " text, "
                        + "playlist_content_type" + " text"
                        + ");");
            } else {
                // When the file exists it is read and closed again, while a newly created
                // server-add database is left open.
                openServerAddDb();
                readServerAddRows();
                closeServerAddDb();
            }

            // The user-add database, unlike the server-add one, stays open after its rows are
            // read.
            if (!new File(userAddDbPath).exists()) {
                createUserAddDb();
            } else {
                openUserAddDb();
                readUserAddRows();
            }

            // On first run the table is seeded with the bundled album and readPlaylistRows is not
            // called, so ownItems and albumItems stay empty for this run.
            if (!new File(playlistDbPath).exists()) {
                createPlaylistDb();
                seedDefaultAlbums();
            } else {
                openPlaylistDb();
                readPlaylistRows(useCache);
            }
        } catch (Exception ex) {
            Log.e("Playlist", "initData - Exception - ex: " + ex);
        }

        // The order matters. addInstalledAlbums prunes and extends albumItems before the
        // rotate-and-drop pair removes the own-package rows. Example: [X, own, own, Y] rotates to
        // [own, own, Y, X], and the drop leaves [Y, X]. The three loaders run after
        // readPlaylistRows so that applyExistingCounters can see ownItems.
        addInstalledAlbums();
        moveOwnAlbumToFront();
        dropLeadingOwnItems();
        loadCatalogItems();
        loadStreamItems();
        loadSpotifyItems();

        // Only a full run scans MediaStore and copies stored selections onto the new items.
        if (!useCache) {
            try {
                scanMediaStore();
                collectMyMusic();
                applySelections();
            } catch (Exception ex) {
                Log.e("Playlist", "scanMyMusic exception - ex: " + ex);
            }
        }
        // composePlayList consumes and nulls the source lists, so everything that reads them must
        // run before this call.
        composePlayList(useCache);

        // Both of these read the composed playlist, so they must follow composePlayList.
        prepareHeartCounters();
        updateFirstItemFlag();

        allSpotify = allSpotifyAlbum();

        return true;
    }

    /**
     * Eight columns, read by position 1 to 7 in readPlaylistRows. The statement has no "if not
     * exists", so it fails on a file that already holds the table; initialize calls it only when
     * the file is absent.
     */
    public final void createPlaylistDb() {
        String createCommand = "create table "
                + "playlist_table"
                + " ("
                + "album_id" + " integer primary key autoincrement, "
                + "playlist_package" + " text not null, "
                + "playlist_title" + " text not null, "
                + "playlist_song" + " text not null, "
                + "playlist_select" + " integer, "
                + "playlist_like" + " integer, "
                + "playlist_like_counter" + " integer, "
                + "playlist_song_uri" + " text"
                + ");";

        // This opens with CREATE_IF_NECESSARY, so the file is created here and left open in
        // playlistDb for the inserts in seedDefaultAlbums.
        playlistDb = SQLiteDatabase.openDatabase(playlistDbPath,
                null,
                SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        playlistDb.execSQL(createCommand);
    }

    /**
     * Ten columns; readUserAddRows reads positions 1 to 9. Like createPlaylistDb, it is meant for
     * a missing file only.
     */
    public final void createUserAddDb() {
        String createCommand = "create table "
                + "playlist_user_add_table"
                + " ("
                + "album_id" + " integer primary key autoincrement, "
                + "playlist_package" + " text not null, "
                + "playlist_title" + " text not null, "
                + "playlist_song" + " text not null, "
                + "playlist_select" + " integer, "
                + "playlist_like" + " integer, "
                + "playlist_like_counter" + " integer, "
                + "playlist_song_uri" + " text, "
                + "playlist_artwork_uri" + " text, "
                + "playlist_store_uri" + " text"
                + ");";

        userAddDb = SQLiteDatabase.openDatabase(userAddDbPath,
                null,
                SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        userAddDb.execSQL(createCommand);
    }

    /**
     * Opens without CREATE_IF_NECESSARY, so a missing file fails here. The failure is logged and
     * playlistDb keeps whatever value it had, possibly null.
     */
    public final void openPlaylistDb() {
        try {
            playlistDb = SQLiteDatabase.openDatabase(playlistDbPath, null, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        } catch (Exception ex) {
            Log.e("Playlist", "openDB - ex: " + ex);
        }
    }

    /**
     * Same open-or-log pattern as openPlaylistDb, for userAddDb.
     */
    public final void openUserAddDb() {
        try {
            userAddDb = SQLiteDatabase.openDatabase(userAddDbPath, null, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        } catch (Exception ex) {
            Log.e("Playlist", "openDBUserAdd - ex: " + ex);
        }
    }

    /**
     * Same open-or-log pattern, for serverAddDb.
     */
    public final void openServerAddDb() {
        try {
            serverAddDb = SQLiteDatabase.openDatabase(serverAddDbPath, null, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        } catch (Exception ex) {
            Log.e("Playlist", "openDBServerAdd - ex: " + ex);
        }
    }

    /**
     * Closes without nulling the field, so later calls on playlistDb use a closed database.
     */
    public final void closePlaylistDb() {
        if (playlistDb != null) {
            playlistDb.close();
        }
    }

    public final void closeUserAddDb() {
        if (userAddDb != null) {
            userAddDb.close();
        }
    }

    public final void closeServerAddDb() {
        if (serverAddDb != null) {
            serverAddDb.close();
        }
    }

    /**
     * Writes one row per bundled song, with selected set to 1, like and counter set to 0, and a
     * null uri.
     */
    private void seedDefaultAlbums() {
        AlbumInfo album = AlbumCatalog.instance.albumInfo;
        List<String> songs = album.songs;
        int songCount = songs.size();
        for (int i = 0; i < songCount; i++) {
            insertPlaylistRow(album.packageName, album.albumTitle, songs.get(i), 1, 0, 0, null);
        }
    }

    /**
     * Returns the new row id, or -1 when SQLiteDatabase.insert fails. select and like are stored
     * as integers and read back as "== 1".
     */
    public final long insertPlaylistRow(String pkg, String album, String song, int select, int like, int likeCount, String uri) {
        ContentValues values = new ContentValues();
        values.put("playlist_package", pkg);
        values.put("playlist_title", album);
        values.put("playlist_song", song);
        values.put("playlist_select", select);
        values.put("playlist_like", like);
        values.put("playlist_like_counter", likeCount);
        values.put("playlist_song_uri", uri);
        return playlistDb.insert("playlist_table", null, values);
    }

    /**
     * Columns are read by position, with column 0 (album_id) skipped. With useCache true every row
     * goes to albumItems and own-package rows also go to ownItems. With useCache false, MyMusic
     * rows go only to myMusicItems, where copySelection later finds them by uri. For example, a
     * stored MyMusic row with select 0 makes the rescanned file with the same path start
     * unselected.
     */
    private void readPlaylistRows(boolean useCache) {
        ownItems.clear();
        albumItems.clear();
        myMusicItems.clear();

        Cursor c = playlistDb.query("playlist_table", null, null, null, null, null, null);
        if (c == null) {
            Log.e("Playlist", "readDBData - cursor is null");
        } else {
            if (c.moveToFirst()) {
                do {
                    String pkg = c.getString(1);
                    String album = c.getString(2);
                    String song = c.getString(3);
                    int select = c.getInt(4);
                    int like = c.getInt(5);
                    int heart = c.getInt(6);
                    String uri = c.getString(7);

                    if (useCache || !"MyMusic".equals(pkg)) {
                        if (pkg.equals(packageName)) {
                            ownItems.add(new SongItem(pkg, album, song, select == 1, like == 1, heart, uri));
                        }

                        albumItems.add(new SongItem(pkg, album, song, select == 1, like == 1, heart, uri));
                    } else {
                        myMusicItems.add(new SongItem(pkg, album, song, select == 1, like == 1, heart, uri));
                    }
                } while (c.moveToNext());
            }
            c.close();
        }
    }

    /**
     * Keeps only MyMusic rows whose album starts with "Type_", which are the album titles that
     * addEmuItems creates ("Type_EMUApp", "Type_SoundCloud"). Artwork and store uri come from
     * columns 8 and 9.
     */
    private void readUserAddRows() {
        userAddItems.clear();
        Cursor c = userAddDb.query("playlist_user_add_table", null, null, null, null, null, null);
        if (c == null) {
            Log.e("Playlist", "readDBUserAddData - cursor is null");
        } else {
            if (c.moveToFirst()) {
                do {
                    String pkg = c.getString(1);
                    String album = c.getString(2);
                    String song = c.getString(3);
                    int select = c.getInt(4);
                    int like = c.getInt(5);
                    int heart = c.getInt(6);
                    String uri = c.getString(7);
                    String artWork = c.getString(8);
                    String store = c.getString(9);

                    // The do/while condition still runs after continue, so skipped rows do not
                    // stop the cursor.
                    if (!"MyMusic".equals(pkg)) {
                        continue;
                    }
                    if (!album.startsWith("Type_")) {
                        continue;
                    }
                    final SongItem item = new SongItem(pkg, album, song, select == 1, like == 1, heart, uri);
                    item.artworkUri = artWork;
                    item.storeUri = store;
                    userAddItems.add(item);
                } while (c.moveToNext());
            }
            c.close();
        }
    }

    /**
     * Columns 8 and 9 (artwork, store) are not read. Files whose table lacks the last two columns
     * fall back to "0" for modify version and content type. Only rows whose package equals
     * packageName are kept.
     */
    private void readServerAddRows() {
        serverAddItems.clear();
        Cursor c = serverAddDb.query("playlist_server_add_table", null, null, null, null, null, null);
        if (c == null) {
            Log.e("Playlist", "readDBServerAddData - cursor is null");
        } else {
            if (c.moveToFirst()) {
                do {
                    final String pkg = c.getString(1);
                    final String album = c.getString(2);
                    final String song = c.getString(3);
                    final int select = c.getInt(4);
                    final int like = c.getInt(5);
                    final int heart = c.getInt(6);
                    final String uri = c.getString(7);
                    final String serverIdx = c.getString(10);
                    final String filePath = c.getString(11);
                    final int songId = c.getInt(12);
                    final String lyricPath = c.getString(13);
                    String modifyVersion;
                    // getColumnIndex returns -1 for a column the table does not have, so reading
                    // position 14 or 15 is skipped for such files.
                    if (c.getColumnIndex("playlist_modify_version") != -1) {
                        modifyVersion = c.getString(14);
                    } else {
                        modifyVersion = "0";
                    }
                    String type;
                    if (c.getColumnIndex("playlist_content_type") != -1) {
                        type = c.getString(15);
                    } else {
                        type = "0";
                    }

                    final SongItem item = new SongItem(pkg, album, song, select == 1, like == 1, heart, uri);
                    item.serverIndex = serverIdx;
                    item.filePath = filePath;
                    item.lyricPath = lyricPath;
                    item.serverAdded = true;
                    item.modifyVersion = modifyVersion;
                    item.contentType = type;

                    // A uri with the http or https scheme treats the stored id as a server song
                    // id. Otherwise it is a local songId, and linkedId comes from the first
                    // ServerSong with the same songId, or stays 0 when none matches.
                    if (uri != null && (uri.startsWith("http://") || uri.startsWith("https://"))) {
                        item.serverSongId = songId;
                    } else {
                        item.songId = songId;
                        int linkedId = 0;
                        ServerSong[] ss = ServerSong.values();
                        for (ServerSong se : ss) {
                            if (se.songId == songId) {
                                linkedId = se.linkedId;
                                break;
                            }
                        }
                        item.linkedId = linkedId;
                    }

                    if (pkg.equals(packageName)) {
                        serverAddItems.add(item);
                    }
                } while (c.moveToNext());
            }
            c.close();
        }
    }

    /**
     * Makes one selected item per bundled catalog song, then applyExistingCounters overrides
     * selection, like and counter from the stored own-package rows.
     */
    private void loadCatalogItems() {
        catalogItems.clear();
        final AlbumInfo album = AlbumCatalog.instance.albumInfo;
        final List<String> songs = album.songs;
        // i and j are both set once here, so the song count is read a single time.
        for (int i = 0, j = songs.size(); i < j; i++) {
            final SongItem item = new SongItem(album.packageName, album.albumTitle, songs.get(i), true, false, 0, null);
            applyExistingCounters(item);
            catalogItems.add(item);
        }
    }

    /**
     * The three string arrays are parallel and indexed by song position, so the url and lyric
     * arrays need at least as many entries as stream_songs. The album title is the artistName
     * string.
     */
    private void loadStreamItems() {
        streamItems.clear();
        final Resources r = appContext.getResources();
        final String[] songs = r.getStringArray(R.array.stream_songs);
        final String[] uriS = r.getStringArray(R.array.stream_url);
        final String[] lyrics = r.getStringArray(R.array.stream_lyric);
        for (int i = 0; i < songs.length; i++) {
            final SongItem item = new SongItem(packageName, r.getString(R.string.artistName),
                    songs[i], true, false, 0, uriS[i]);
            item.lyricUrl = lyrics[i];
            applyExistingCounters(item);
            streamItems.add(item);
        }
    }

    /**
     * Same parallel-array pattern as loadStreamItems, and it also marks each item with content
     * type "3".
     */
    private void loadSpotifyItems() {
        spotifyItems.clear();
        final Resources r = appContext.getResources();
        final String[] songs = r.getStringArray(R.array.spotify_songs);
        final String[] uriS = r.getStringArray(R.array.spotify_url);
        final String[] lyrics = r.getStringArray(R.array.spotify_lyric);
        for (int i = 0; i < songs.length; i++) {
            final SongItem item = new SongItem(packageName, r.getString(R.string.artistName),
                    songs[i], true, false, 0, uriS[i]);
            item.lyricUrl = lyrics[i];
            item.contentType = "3";
            applyExistingCounters(item);
            spotifyItems.add(item);
        }
    }

    /**
     * Uses the first ownItems entry with an equal songName. When there is no match, or ownItems is
     * empty as on first run, the item keeps selected true, not liked and 0.
     */
    private void applyExistingCounters(SongItem target) {
        final int n = ownItems.size();
        for (int i = 0; i < n; i++) {
            final SongItem source = ownItems.get(i);
            if (target.songName.equals(source.songName)) {
                target.selected = source.selected;
                target.liked = source.liked;
                target.likeCounter = source.likeCounter;
                break;
            }
        }
    }

    /**
     * Rotates left one step at a time until an own-package item is first. The contains check is
     * what stops the while loop from running forever when albumItems has no such item.
     */
    private void moveOwnAlbumToFront() {
        final int n = albumItems.size();
        boolean contains = false;
        if (n != 0) {
            for (int i = 0; i < n; i++) {
                if (packageName.equals(albumItems.get(i).packageName)) {
                    contains = true;
                    break;
                }
            }
        }
        if (contains) {
            while (!packageName.equals(albumItems.get(0).packageName)) {
                Collections.rotate(albumItems, -1);
            }
        }
    }

    /**
     * Removes the leading run of own-package items. Combined with the rotation above, a contiguous
     * block of own rows is removed from albumItems. An own row separated from the block would
     * survive after the remaining items.
     */
    private void dropLeadingOwnItems() {
        if (albumItems.isEmpty()) {
            return;
        }
        do {
            if (!packageName.equals(albumItems.get(0).packageName)) {
                break;
            }
            albumItems.remove(0);
        } while (albumItems.size() != 0);
    }

    /**
     * createNewFile creates the file atomically and returns true only when this call made it. An
     * existing lock or an IOException both give false.
     */
    public final boolean acquireDbLock() {
        boolean result = false;
        File lockFile = new File(lockFilePath);
        try {
            result = lockFile.createNewFile();
        } catch (IOException ex) {
            Log.e("Playlist", "acquireDBLock - IOException");
        }
        return result;
    }

    /**
     * Deletes the file without checking who created it; a failed delete is not reported.
     */
    public final void releaseDbLock() {
        try {
            if (lockFilePath != null) {
                new File(lockFilePath).delete();
            }
        } catch (NullPointerException ex) {
            Log.e("Playlist", "removeDBLock - ex: " + ex);
        }
    }

    /**
     * Collects installed packages with the "quarador.android" prefix. It drops album rows whose
     * package is no longer installed, keeping MyMusic rows, and then adds a selected item per song
     * for each installed package that has no rows yet. A package whose provider returns no cursor
     * is logged and skipped.
     */
    private void addInstalledAlbums() {
        List<String> installedPackages = new ArrayList<>();
        List<ApplicationInfo> packages = appContext.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo packageInfo : packages) {
            final String autoApp = packageInfo.packageName;
            if (autoApp.startsWith("quarador.android")) {
                installedPackages.add(autoApp);
            }
        }

        Iterator<SongItem> ite = albumItems.iterator();
        while (ite.hasNext()) {
            SongItem item = ite.next();
            String pkg = item.packageName;
            if (!installedPackages.contains(pkg) && !"MyMusic".equals(pkg)) {
                ite.remove();
            }
        }

        List<String> albumPkg = new ArrayList<>();
        for (int p = 0, s = albumItems.size(); p < s; p++) {
            albumPkg.add(albumItems.get(p).packageName);
        }

        for (int i = 0, k = installedPackages.size(); i < k; i++) {
            String installedPackage = installedPackages.get(i);
            if (albumPkg.contains(installedPackage)) {
                continue;
            }
            // The package name is used as the content provider authority.
            AlbumInfo album = queryAlbumInfo(installedPackage);
            if (album == null) {
                Log.e("Playlist", "No Album info - installedPackage: " + installedPackage);
            } else {
                for (int s = 0, j = album.songs.size(); s < j; s++) {
                    albumItems.add(new SongItem(album.packageName, album.albumTitle, album.songs.get(s), true, false, 0, null));
                }
            }
        }
    }

    private AlbumInfo queryAlbumInfo(final String authority) {
        AlbumInfo result = null;
        final Uri content = Uri.parse("content://" + authority + "/album_table");
        final Cursor c = appContext.getContentResolver().query(content, null, null, null, null);
        if (c != null) {
            String album = "";
            List<String> songs = new ArrayList<>();
            if (c.moveToFirst()) {
                do {
                    album = c.getString(1);
                    songs.add(c.getString(3));
                } while (c.moveToNext());
            }
            c.close();
            result = new AlbumInfo(authority, album, songs);
        }
        return result;
    }

    /**
     * Sorts MediaStore music into localSongs, for tracks whose artist tag contains the configured
     * artist name, and into myMusicScanned, for the rest. Tracks of 50 seconds or shorter are
     * skipped. myMusicScanned is cleared only when the query returns a cursor.
     */
    private void scanMediaStore() {
        this.localSongs.clear();
        final Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        final String[] columns = {"_id", "artist", "title",
                "_data", "_display_name", "duration"};
        final String where = "is_music != 0";

        final Cursor cursor = appContext.getContentResolver().query(uri,
                columns, where, null, null);

        if (cursor != null) {
            myMusicScanned.clear();
            final String artistName = appContext.getString(R.string.artistName);
            final String artistNameLower = artistName.toLowerCase();

            if (cursor.moveToFirst()) {
                do {
                    final String artist = cursor.getString(1);
                    final String track = cursor.getString(2);
                    final String path = cursor.getString(3);
                    final String durationStr = cursor.getString(5);
                    int duration = 0;

                    if (durationStr != null) {
                        // A non-numeric duration throws NumberFormatException out of this method,
                        // and initialize's catch then skips collectMyMusic and applySelections.
                        duration = Integer.valueOf(durationStr);
                    }

                    // MediaStore durations are in milliseconds, so 50000 means 50 seconds, and a
                    // track of exactly 50 s is excluded.
                    if (duration > 50000) {
                        if (!TextUtils.isEmpty(artist)) {
                            // This is a case-insensitive substring match: with artistName "Abc",
                            // the tags "ABC" and "abc & friends" both match.
                            if (artist.toLowerCase().contains(artistNameLower)) {
                                final SongItem quaradorItem = new SongItem(packageName, artistName, track, true, false, 0, path);
                                quaradorItem.fromDevice = true;
                                attachLyricPath(path, quaradorItem);
                                String lyric;
                                if (quaradorItem.lyricPath == null) {
                                    lyric = "";
                                } else {
                                    lyric = quaradorItem.lyricPath;
                                }
                                // attachLyricPath only sets paths inside rewardDir, whose path
                                // ends in "rewardsong", and ending in "_android.txt". So any track
                                // with a lyric file found there is flagged as coming from the
                                // reward folder.
                                if (lyric.contains("rewardsong") && lyric.contains("_android.")) {
                                    quaradorItem.fromReward = true;
                                }

                                this.localSongs.add(quaradorItem);
                                continue;
                            }

                            // An artist equal, ignoring case, to this literal is dropped entirely
                            // instead of becoming a MyMusic item.
                            if ("Samsung".equalsIgnoreCase(artist)) {
                                continue;
                            }
                        }

                        // Tracks with an empty artist or an unmatched artist become MyMusic items
                        // whose songUri is the file path.
                        final SongItem musicItem = new SongItem("MyMusic", "My Music", track, true, false, 0, path);
                        attachLyricPath(path, musicItem);
                        myMusicScanned.add(musicItem);
                    }
                } while (cursor.moveToNext());
            }

            cursor.close();
        }
    }

    /**
     * Builds the lyric name from the file name with its last extension replaced. For example,
     * "/m/Song.v2.mp3" becomes "Song.v2_android.txt" in rewardDir. A name like ".hidden" keeps its
     * leading dot because dot must be above 0. lyricPath is set only when the file exists.
     */
    private void attachLyricPath(String path, SongItem item) {
        String fileName = new File(path).getName();
        int dot = fileName.lastIndexOf(".");
        if (dot > 0) {
            fileName = fileName.substring(0, dot);
        }

        fileName += "_android.txt";
        final File lyricFile = new File(rewardDir, fileName);
        if (lyricFile.exists()) {
            item.lyricPath = lyricFile.getPath();
        }
    }

    /**
     * Looks in myMusicItems, then ownItems, then albumItems, and the first entry with an equal
     * songUri gives its selected flag. With no match the item keeps its initial selection.
     * freshItem.songUri must be non-null.
     */
    private void copySelection(SongItem freshItem) {
        for (int k = 0, l = myMusicItems.size(); k < l; k++) {
            final SongItem oldItem = myMusicItems.get(k);
            if (freshItem.songUri.equals(oldItem.songUri)) {
                freshItem.selected = oldItem.selected;
                return;
            }
        }

        for (int k = 0, l = ownItems.size(); k < l; k++) {
            final SongItem oldItem = ownItems.get(k);
            if (freshItem.songUri.equals(oldItem.songUri)) {
                freshItem.selected = oldItem.selected;
                return;
            }
        }

        for (int k = 0, l = albumItems.size(); k < l; k++) {
            final SongItem oldItem = albumItems.get(k);
            if (freshItem.songUri.equals(oldItem.songUri)) {
                freshItem.selected = oldItem.selected;
                return;
            }
        }
    }

    /**
     * Copies stored selections onto the scanned MyMusic items and then publishes them as
     * myMusicList.
     */
    private void collectMyMusic() {
        myMusicList.clear();

        SongItem freshItem;

        for (int i = 0, j = myMusicScanned.size(); i < j; i++) {
            freshItem = myMusicScanned.get(i);
            copySelection(freshItem);
        }

        myMusicList.addAll(myMusicScanned);
    }

    /**
     * Does the same selection copy for the artist's own local tracks.
     */
    private void applySelections() {
        SongItem freshItem;

        for (int k = 0, l = localSongs.size(); k < l; k++) {
            freshItem = localSongs.get(k);
            copySelection(freshItem);
        }
    }

    /**
     * Builds the order: the catalog or the server-added items, then stream and spotify items (only
     * without server items and in content mode 0), then local tracks, then MyMusic, then album
     * items, with the user-added items placed by insertUserAddItems. After building it nulls the
     * source lists, so the private loaders cannot run again without initialize.
     */
    private void composePlayList(boolean useCache) {
        playlist.clear();

        boolean userAddInserted = false;
        int loadedServerAdd = serverAddItems.size();

        // Server-added songs are only used once the server playlist preference is stored
        if (AggregateSettings.getInstance().preferences.getInt(AggregateSettings.serverPlaylistKey, -1) == -1) {
            loadedServerAdd = 0;
        }

        // Server-added items replace the catalog only when some are loaded and the preference
        // above is set.
        if (loadedServerAdd == 0) {
            playlist.addAll(catalogItems);
            ListenCounter counter = SysApplication.getInstance().listenCounter;
            if (counter != null) {
                counter.setSongCount(catalogItems.size());
            }

            if (!playlist.isEmpty()) {
                final int n = playlist.size();

                // Both int arrays are indexed by playlist position i, not by song. An item at
                // position i gets server_song_id[i] and server_song_modify_version[i], so the
                // second array needs at least as many entries as the first.
                int[] server_song_id = appContext.getResources().getIntArray(R.array.server_app_song_id);
                int[] server_song_modify_version = appContext.getResources().getIntArray(R.array.server_app_song_modify_version);

                // Only ServerSong entries whose fieldName names a public field of SongFields
                // apply. For each one, only the first playlist item with the same songName
                // receives its ids.
                final Field[] fields = SongFields.class.getFields();
                for (final Field field : fields) {
                    for (final ServerSong songNaming : ServerSong.values()) {
                        if (!songNaming.fieldName.equals(field.getName())) {
                            continue;
                        }

                        for (int i = 0; i < n; i++) {
                            final SongItem item = playlist.get(i);
                            if (item.songName.equals(songNaming.songName)) {
                                item.songId = songNaming.songId;
                                item.linkedId = songNaming.linkedId;

                                if (i < server_song_id.length) {
                                    item.serverSongId = server_song_id[i];
                                    item.serverIndex = String.valueOf(server_song_id[i]);
                                    item.modifyVersion = String.valueOf(server_song_modify_version[i]);
                                }
                                break;
                            }
                        }
                    }
                }
            }
        }

        if (loadedServerAdd > 0) {
            playlist.addAll(serverAddItems);
            SysApplication.getInstance().listenCounter.setSongCount(loadedServerAdd);
        } else if (AggregateSettings.getInstance().getContentMode() == 0) {
            if (streamItems.size() > 0) {
                playlist.addAll(streamItems);
            }

            if (spotifyItems.size() > 0) {
                playlist.addAll(spotifyItems);
            }
        }

        if (localSongs.size() > 0) {
            playlist.addAll(localSongs);
        }

        // When a full run found no MyMusic tracks, user-added items go in before albumItems are
        // appended. Otherwise they go in after everything, in front of the first "My Music" item
        // if there is one.
        if (!useCache) {
            if (myMusicList.size() > 0) {
                playlist.addAll(myMusicList);
            } else {
                insertUserAddItems();
                userAddInserted = true;
            }
        }

        playlist.addAll(albumItems);

        if (!userAddInserted) {
            insertUserAddItems();
        }

        // Clearing before nulling also empties these lists for any other reference to them.
        catalogItems.clear();
        catalogItems = null;
        streamItems.clear();
        streamItems = null;
        spotifyItems.clear();
        spotifyItems = null;
        myMusicList.clear();
        myMusicList = null;
        albumItems.clear();
        albumItems = null;
        localSongs.clear();
        localSongs = null;
        myMusicItems.clear();
        myMusicItems = null;
        ownItems.clear();
        ownItems = null;
        playlistReady = true;
        // Types depend on uri, package and path, so they are set after the final order exists.
        refreshItemTypes();
    }

    /**
     * Recomputes every item's type; call it again after changing an item's uri, package or path.
     */
    public final void refreshItemTypes() {
        for (int i = 0, j = playlist.size(); i < j; i++) {
            setPlaylistItemType(playlist.get(i));
        }
    }

    /**
     * The first matching rule wins. For example, a "quarador.android.x" item with an empty uri is
     * TYPE_ID, and the same item with a uri and no file path is TYPE_MYMUSIC_TO_ALBUM. Any item
     * with a file path that reaches the fifth test is TYPE_IN_STREAM, so the empty-path test in
     * the sixth is already true when reached.
     */
    private static void setPlaylistItemType(SongItem item) {
        final String pkg = item.packageName;
        final String uri = item.songUri;
        final String path = item.filePath;
        if (SoundCloudLinks.isSoundCloudLink(uri)) {
            item.type = SongType.TYPE_SOUNDCLOUD_LINK;
        } else if (item.fromReward) {
            item.type = SongType.TYPE_FROM_REWARD;
        } else if ("MyMusic".equals(pkg)) {
            item.type = SongType.TYPE_MY_MUSIC;
        } else if (pkg.startsWith("quarador.android") && TextUtils.isEmpty(uri)) {
            item.type = SongType.TYPE_ID;
        } else if (!TextUtils.isEmpty(path)) {
            item.type = SongType.TYPE_IN_STREAM;
        } else if (pkg.startsWith("quarador.android")
                && !TextUtils.isEmpty(uri)
                && TextUtils.isEmpty(path)) {
            item.type = SongType.TYPE_MYMUSIC_TO_ALBUM;
        } else {
            item.type = SongType.TYPE_NO_DEFINE;
            Log.e("Playlist",
                    "setPlaylistItemType - NO_DEFINE - " + item.albumTitle + ", " + item.songName);
        }
    }

    /**
     * Inserts the user-added block just before the first item of package "MyMusic" and album "My
     * Music", or appends it when there is none. For example, with [own, own, MyMusic a, album] the
     * block goes in at index 2.
     */
    private void insertUserAddItems() {
        if (userAddItems.size() == 0) {
            return;
        }

        int insertAt = 0;
        boolean hasUser = false;
        final int n = playlist.size();
        for (int i = 0; i < n; i++) {
            final SongItem item = playlist.get(i);
            if ("MyMusic".equals(item.packageName) &&
                    "My Music".equals(item.albumTitle)) {
                insertAt = i;
                hasUser = true;
                break;
            }
        }

        if (hasUser) {
            playlist.addAll(insertAt, userAddItems);
        } else {
            playlist.addAll(userAddItems);
        }
    }

    /**
     * Updates only own-package items, and only when heart stats are loaded. heartCount is parsed
     * as an integer, and a NumberFormatException ends the loop, leaving later items with their old
     * counters.
     */
    public final void prepareHeartCounters() {
        try {
            final int n = playlist.size();
            for (int i = 0; i < n; i++) {
                final SongItem item = playlist.get(i);
                if (packageName.equals(item.packageName)) {
                    if (!SongHeartHelper.heartStats.isEmpty()) {
                        final SongStats songStats = SongHeartHelper.findStats(item);
                        if (null != songStats) {
                            item.likeCounter = Integer.valueOf(songStats.heartCount);
                        }
                    }
                }
            }
        } catch (NumberFormatException ex) {
            Log.e("Playlist", "prepareHeartCounterAndLike - NumberFormatException");
        } catch (Exception ex2) {
            Log.e("Playlist", "prepareHeartCounterAndLike - Exception: " + ex2);
        }
    }

    /**
     * Clears every playing flag and then marks index. It needs PlaylistScreen.instance and its
     * adapter to exist. When wasPlaying is set, it walks the adapter's groups and children and
     * selects the first child whose playing flag is set.
     */
    private void updatePlayIndicator(int index, boolean wasPlaying) {
        if (!playlist.isEmpty()) {
            try {
                Iterator<SongItem> iterator = playlist.iterator();

                while (iterator.hasNext()) {
                    SongItem playlistItem = iterator.next();
                    playlistItem.playing = false;
                }

                playlist.get(index).playing = true;
                PlaylistScreen.instance.adapter.notifyDataSetChanged();
                if (wasPlaying) {
                    PlaylistAdapter adapter = PlaylistScreen.instance.adapter;
                    int groupCount = adapter.getGroupCount();

                    for (int groupPosition = 0; groupPosition < groupCount; ++groupPosition) {
                        int childCount = adapter.getChildrenCount(groupPosition);

                        for (int childPosition = 0; childPosition < childCount; ++childPosition) {
                            SongItem item = (SongItem) adapter.getChild(groupPosition, childPosition);
                            if (item.playing) {
                                PlaylistScreen.instance.listView.setSelectedChild(groupPosition, childPosition, true);
                                return;
                            }
                        }
                    }
                }
            } catch (ArrayIndexOutOfBoundsException ex) {
                Log.e("Playlist", "updatePlayIndicator - ArrayIndexOutOfBoundsException - newIndex: " + index);
            }

        }
    }

    /**
     * Counts selected items in the leading own-package run. With none selected, item 0 is
     * selected. If item 0 is not own-package, the run is empty and item 0 is selected whatever its
     * state.
     */
    private void updateFirstItemFlag() {
        int firstCount = 0;
        int n = playlist.size();

        for (int i = 0; i < n; ++i) {
            SongItem item = this.playlist.get(i);
            if (!this.packageName.equals(item.packageName)) {
                break;
            }

            if (item.selected) {
                ++firstCount;
            }
        }

        // Select the first song when no song of the own album is selected
        if (!this.playlist.isEmpty() && firstCount == 0) {
            SongItem item = this.playlist.get(0);
            item.selected = true;
        }
    }

    /**
     * Returns 0 for an empty list.
     */
    public final int getCurrentId() {
        return !playlist.isEmpty() ? playlist.get(currentIndex).songId : 0;
    }

    /**
     * Despite the name, this returns the current item's songUri, or "" when that uri is null or
     * the list is empty.
     */
    public final String getCurrentSongName() {
        if (!playlist.isEmpty()) {
            String title = playlist.get(currentIndex).songUri;
            return title != null ? title : "";
        } else {
            return "";
        }
    }

    /**
     * Walks back to the nearest selected item. Example: from index 3, with 2 unselected and 1
     * selected, it lands on 1. If nothing before the start is selected, it restores the start
     * index. It does not save the preference.
     */
    public final void playPrevious() {
        int startIndex = this.currentIndex;

        do {
            --this.currentIndex;
            if (this.currentIndex < 0) {
                this.currentIndex = startIndex;
                break;
            }
        } while (!playlist.get(this.currentIndex).selected);

        setLastSong(playlist.get(this.currentIndex));
    }

    /**
     * Finds the first item matching the last-song triple. When none matches, it uses index 0 and
     * makes item 0 the last song. The triple is saved to preferences on every call, including for
     * an empty list.
     */
    public final void syncIndexToLastSong() {
        int n = playlist.size();
        int i;
        for (i = 0; i < n; ++i) {
            SongItem item = playlist.get(i);
            if (item != null && isLastSongItem(item)) {
                break;
            }
        }
        if (i >= n) {
            i = 0;
            if (n > 0) {
                setLastSong(playlist.get(0));
            }
        }
        this.currentIndex = i;
        this.saveLastSongPref();
    }

    /**
     * Returns true only for an empty list. It re-syncs the index first, then advances to the next
     * selected item, wrapping to 0. After wrapping, passing the start index ends the search at the
     * start. Example with 4 items, start 2 and only item 1 selected: 3, 0, then 1. With none
     * selected: 3, 0, 1, 2, 3, then back to 2.
     */
    public final boolean playNext() {
        boolean playingFirstSong;

        if (playlist.size() != 0) {
            syncIndexToLastSong();
            playingFirstSong = false;
            int startIndex = this.currentIndex;
            SongItem previous = playlist.get(startIndex);
            String previousPackage = previous.packageName;
            String previousSongName = previous.songName;
            String previousUri = previous.songUri;

            do {
                ++this.currentIndex;
                if (this.currentIndex >= playlist.size()) {
                    this.currentIndex = 0;
                    this.endOfPlaylist = false;
                    playingFirstSong = true;
                }

                if (playingFirstSong && this.currentIndex > startIndex) {
                    this.currentIndex = startIndex;
                    break;
                }
            } while (!playlist.get(this.currentIndex).selected);

            SongItem nextTrack = playlist.get(this.currentIndex);
            setLastSong(nextTrack);
            String nextPackage = nextTrack.packageName;
            // When the next item belongs to another installed album app, the previous song is
            // saved as the last song. The in-memory triple is then set to empty strings and the
            // index to 0, so a later sync without loadLastSongPref falls back to item 0.
            if (!nextPackage.equals(this.packageName) && nextPackage.startsWith("quarador.android")) {
                this.lastPackage = previousPackage;
                this.lastSongName = previousSongName;
                this.lastUri = previousUri;
                this.saveLastSongPref();
                this.lastUri = "";
                this.lastSongName = "";
                this.lastPackage = "";
                this.currentIndex = 0;
                this.endOfPlaylist = false;
            }

            return false;
        } else {
            this.currentIndex = 0;
            return true;
        }
    }

    /**
     * Only updates memory; saveLastSongPref has to run for the change to survive a restart.
     */
    public final void setLastSong(SongItem item) {
        lastPackage = item.packageName;
        lastSongName = item.songName;
        lastUri = item.songUri;
    }

    /**
     * Package and name must be equal. The uri must be equal or null on both sides, so an item uri
     * of null against a last uri of "" does not match. An exception, such as a null package, is
     * logged and counts as no match.
     */
    private boolean isLastSongItem(SongItem item) {
        boolean result = false;

        try {
            if (item.packageName.equals(lastPackage) && item.songName.equals(lastSongName)) {
                if (item.songUri == null && lastUri == null) {
                    result = true;
                } else if (item.songUri != null) {
                    if (item.songUri.equals(lastUri)) {
                        result = true;
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("Playlist", "isLastSongItem - item: " + item);
        }

        return result;
    }

    /**
     * Finds the item by identity (==), not equals, so a copy with the same fields matches nothing
     * and the call does nothing. Own-package and MyMusic items set the position and ask
     * MusicService to play the assigned song. Other packages are started through their launch
     * intent with the song name as an extra.
     */
    public final void playItem(SongItem item) {
        int n = playlist.size();

        for (int i = 0; i < n; ++i) {
            SongItem song = playlist.get(i);
            if (song == item) {
                if (!song.packageName.equals(this.packageName) && !song.packageName.equals("MyMusic")) {
                    // Hand playback over to the other installed music app
                    PlaylistScreen screen = PlaylistScreen.instance;
                    String targetPackage = song.packageName;
                    String songName = song.songName;
                    // The launching flag makes a re-entrant call skip the launch; the flag is
                    // reset once startActivity returns.
                    if (!screen.launching) {
                        screen.launching = true;
                        Intent launchIntent = screen.context.getPackageManager().getLaunchIntentForPackage(targetPackage);
                        if (launchIntent != null) {
                            this.currentIndex = 0;
                            screen.launchedOtherApp = true;
                            PlaylistScreen.pauseForOtherApp();
                            PlaylistScreen.stopForOtherApp();
                            if (songName != null) {
                                launchIntent.putExtra("AssignedSongName", songName);
                            }
                            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            screen.context.startActivity(launchIntent);
                        }
                        screen.launching = false;
                    }
                } else {
                    this.currentIndex = i;
                    setLastSong(playlist.get(i));
                    Intent serviceIntent = new Intent(appContext, MusicService.class);
                    serviceIntent.setAction(Actions.PLAY_ASSIGNED);
                    appContext.startService(serviceIntent);
                }

                return;
            }
        }

    }

    /**
     * Uses the first item with an equal songName and forces it selected; an unknown name leaves
     * the position unchanged.
     */
    public final void playBySongName(String songName) {
        int n = this.playlist.size();

        for (int i = 0; i < n; ++i) {
            if (this.playlist.get(i).songName.equals(songName)) {
                this.currentIndex = i;
                this.setLastSong(this.playlist.get(i));
                this.playlist.get(this.currentIndex).selected = true;
                break;
            }
        }

    }

    public final void ensurePlaylistReady() {
        if (playlist.isEmpty()) {
            // composePlayList drops the lists it composes from, so they are loaded again
            initialize(false);
        } else {
            // Restores the position from the last-song triple and moves on when that item has been
            // deselected.
            syncIndexToLastSong();
            SongItem current = playlist.get(currentIndex);
            if (!current.selected) {
                playNext();
            }

        }
    }

    /**
     * Returns null when the index is out of range or the item has no lyric url.
     */
    public final String getCurrentLyricUrl() {
        String url = null;

        try {
            url = playlist.get(currentIndex).lyricUrl;
        } catch (IndexOutOfBoundsException ex) {
            Log.e("Playlist", "IndexOutOfBoundsException = " + ex);
        }

        return url;
    }

    /**
     * Reads the whole lyric file of the current item. It returns null when there is no path or
     * when any read fails.
     */
    public final String getCurrentLyric() {
        String lyric = null;

        try {
            SongItem currentTrack = playlist.get(currentIndex);
            String lyricPath = currentTrack.lyricPath;
            if (lyricPath != null) {
                File lyricFile = new File(lyricPath);
                FileInputStream fileInputStream = new FileInputStream(lyricFile);
                lyric = readStream(fileInputStream);
                fileInputStream.close();
            }
        } catch (IndexOutOfBoundsException ex) {
            Log.e("Playlist", "getPlayingServerAddLyric - IndexOutOfBoundsException: " + ex);
        } catch (Exception ex) {
            Log.e("Playlist", "getPlayingServerAddLyric - Exception: " + ex);
        }

        return lyric;
    }

    /**
     * Decodes with the platform default charset and appends "\n" after every line. For example,
     * "a\r\nb" becomes "a\nb\n", so the result ends with a newline even when the file does not.
     */
    private static String readStream(InputStream is) throws IOException {
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line;
        while ((line = br.readLine()) != null) {
            sb.append(line).append("\n");
        }

        // Closing the reader also closes the passed stream, so the caller's later close acts on a
        // stream that is already closed.
        br.close();
        return sb.toString();
    }

    /**
     * Re-syncs the index from the last-song triple before moving the playing mark.
     */
    public final void refreshCurrent(boolean wasPlaying) {
        syncIndexToLastSong();
        updatePlayIndicator(currentIndex, wasPlaying);
    }

    /**
     * Returns null, after logging, for an empty list or an out-of-range index.
     */
    public final SongItem getCurrentSongItem() {
        SongItem item = null;

        try {
            item = playlist.get(currentIndex);
        } catch (Exception e) {
            Log.e("Playlist", "getCurrentSongItem - e: " + e);
        }

        return item;
    }

    /**
     * The insert point is before the first MyMusic item. Without one it is before the first
     * non-own item, and it is the end when all items are own-package. Items are walked backwards
     * and each goes in at the same index, so [A, B] ends as A, B. Items whose uri is already in
     * the playlist and unknown source types are skipped.
     */
    public final void addEmuItems(List<SourceItem> items) {
        if (items.size() == 0) {
            return;
        }

        int insertAt = 0;
        final int n = playlist.size();
        for (int i = 0; i < n; i++) {
            SongItem item = playlist.get(i);
            if (!"MyMusic".equals(item.packageName)) {
                insertAt++;
            } else {
                break;
            }
        }
        // insertAt equals n only when no MyMusic item was found.
        if (insertAt == n) {
            for (int i = 0; i < n; i++) {
                SongItem item = playlist.get(i);
                if (!packageName.equals(item.packageName)) {
                    insertAt = i;
                    break;
                }
            }
        }
        outer:
        for (int i = items.size() - 1; i >= 0; i--) {
            final SourceItem item = items.get(i);
            SongItem addItem = null;
            if (item.sourceType == ItemSource.TYPE_EMU_APP) {
                addItem = new SongItem("MyMusic", "Type_EMUApp", item.appSongName,
                        true, false, 0, item.uri);
            } else if (item.sourceType == ItemSource.TYPE_SOUNDCLOUD) {
                addItem = new SongItem("MyMusic", "Type_SoundCloud", item.soundCloudTitle,
                        true, false, 0, item.uri);
            }
            if (addItem == null) {
                continue;
            }
            addItem.artworkUri = item.artworkUri;
            addItem.storeUri = item.storeUri;
            setPlaylistItemType(addItem);
            for (int j = 0, k = playlist.size(); j < k; j++) {
                if (addItem.songUri.equals(playlist.get(j).songUri)) {
                    continue outer;
                }
            }
            playlist.add(insertAt, addItem);
        }
    }

    /**
     * Moves every own-package item, in order, from playlist into a new removedItems list,
     * replacing any earlier one.
     */
    public final void detachOwnItems() {
        removedItems = new ArrayList<>();
        final Iterator<SongItem> ite = playlist.iterator();
        while (ite.hasNext()) {
            SongItem item = ite.next();
            if (packageName.equals(item.packageName)) {
                removedItems.add(item);
                ite.remove();
            }
        }
    }

    /**
     * Returns the first detached item with the same serverSongId. SoundCloud links and uris
     * containing "spotify:track" return null. It expects detachOwnItems to have run.
     */
    public final SongItem findCatalogMatch(SongItem search) {
        SongItem result = null;
        if (!SoundCloudLinks.isSoundCloudLink(search.songUri)) {
            if (!search.songUri.contains("spotify:track")) {
                for (int i = 0, j = removedItems.size(); i < j; i++) {
                    final SongItem tmp = removedItems.get(i);
                    if (tmp.serverSongId == search.serverSongId) {
                        result = tmp;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Puts the item at the end of the leading own-package run. Example: [own, own, MyMusic]
     * inserts it at index 2; an all-own or empty list appends it.
     */
    public final void insertItemAtPlayhead(SongItem serverItem) {
        serverItem.serverAdded = true;
        setPlaylistItemType(serverItem);
        final int n = playlist.size();
        int insertAt = n;
        for (int i = 0; i < n; i++) {
            SongItem item = playlist.get(i);
            if (!packageName.equals(item.packageName)) {
                insertAt = i;
                break;
            }
        }
        if (insertAt == n) {
            playlist.add(serverItem);
        } else {
            playlist.add(insertAt, serverItem);
        }
    }

    /**
     * apply() writes asynchronously. Null values are stored as given and later read back as the
     * getString default.
     */
    private void saveLastSongPref() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
        editor.putString("pref_last_song_package", lastPackage);
        editor.putString("pref_last_song_name", lastSongName);
        editor.putString("pref_last_song_uri", lastUri);
        editor.apply();
    }

    /**
     * Without stored values the triple becomes packageName, "" and null.
     */
    public final void loadLastSongPref() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        lastPackage = prefs.getString("pref_last_song_package", packageName);
        lastSongName = prefs.getString("pref_last_song_name", "");
        lastUri = prefs.getString("pref_last_song_uri", null);
    }

    /**
     * Ignores the call when the list is null or empty; the index itself must be in range.
     */
    public final void setCurrentFailed(boolean playFail) {
        if (playlist != null
                && playlist.size() != 0
                && playlist.get(currentIndex) != null) {
            playlist.get(currentIndex).playFailed = playFail;
        }
    }

    /**
     * Also sets endOfPlaylist, so allAlbumSongsFailed reports false until initialize or a playNext
     * wrap clears it.
     */
    public final void resetFailFlags() {
        if (playlist != null) {
            for (int i = 0, j = playlist.size(); i < j; i++) {
                playlist.get(i).playFailed = false;
            }
            endOfPlaylist = true;
        }
    }

    /**
     * Counts failures in the leading own-package run. When all of them failed, it moves to index 0
     * and updates the indicator. Example: 3 songs with 3 failed gives true, and 2 failed gives
     * false. An empty run (item 0 not own-package) counts as 0 of 0 and gives true. An empty
     * playlist gives true without touching the index.
     */
    public final boolean allAlbumSongsFailed() {
        boolean playFirstIndex;
        if (endOfPlaylist) {
            playFirstIndex = false;
        } else {
            int n = playlist.size();
            playFirstIndex = true;
            if (n > 0) {
                int playFailCount = 0;
                int songCount = 0;

                for (int i = 0; i < n; ++i) {
                    SongItem item = playlist.get(i);
                    if (!item.packageName.equals(packageName)) {
                        break;
                    }

                    ++songCount;
                    if (item.playFailed) {
                        ++playFailCount;
                    }
                }

                playFirstIndex = songCount == playFailCount;
                if (playFirstIndex) {
                    currentIndex = 0;
                    setLastSong(playlist.get(currentIndex));
                    updatePlayIndicator(currentIndex, true);
                }
            }
        }

        return playFirstIndex;
    }

    /**
     * Unlike the leading-run checks, this counts own-package items anywhere in the playlist.
     */
    private boolean allSpotifyAlbum() {
        boolean allSpotifyAlbum = false;
        if (playlist != null) {
            int n = playlist.size();
            int albumSongCount = 0;
            int spotifySongCount = 0;

            for (int i = 0; i < n; ++i) {
                SongItem item = playlist.get(i);
                if (packageName.equals(item.packageName)) {
                    ++albumSongCount;
                    if (item.songUri != null && item.songUri.contains("spotify:track")) {
                        ++spotifySongCount;
                    }
                }
            }

            allSpotifyAlbum = albumSongCount == spotifySongCount;
        }

        return allSpotifyAlbum;
    }
}
