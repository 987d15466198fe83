/*
 * The Application subclass, holding app-wide state and running startup before any screen. onCreate
 * stores the static instance first, so getInstance returns null until then. It then creates the
 * shared helpers and registers ForegroundMonitor for activity lifecycles. Next it builds the app's
 * AlbumInfo from the ServerSong values. Finally it hands PlaylistManager this context, initializes
 * it and loads the last song preference.
 */
package mobi.quarador.music.standard.application;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import quarador.android.a105dollyparton.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mobi.quarador.music.aggregate.playlist.PlaylistManager;
import mobi.quarador.music.aggregate.provider.AlbumCatalog;
import mobi.quarador.music.aggregate.provider.AlbumInfo;
import mobi.quarador.music.standard.listen.ListenCounter;
import mobi.quarador.music.standard.mainView.PlayPanelLayout;
import mobi.quarador.music.standard.util.AESDecrypt;
import mobi.quarador.music.standard.util.AppState;
import mobi.quarador.music.standard.util.ForegroundMonitor;
import mobi.quarador.music.standard.util.ServerSong;

/**
 * The app's global state. onCreate composes the playlist before any screen is shown.
 */
public class SysApplication extends Application {
    public static final String TAG = SysApplication.class.getSimpleName();
    /**
     * A static map shared by the whole process.
     */
    public static HashMap<String, Object> trackingMap = new HashMap<>();
    public static boolean autoPlay = true;
    private static SysApplication instance;

    public AppState appState;
    public ListenCounter listenCounter;
    public boolean accountEnabled;
    public boolean exitRequested;
    public boolean launchPending;
    public boolean viewResumed;
    public ArrayList<Activity> activities = new ArrayList<>();
    public boolean serviceActive;
    // Set again by each start of the main screen; cleared only when the service is destroyed
    public boolean notificationEnabled = true;
    public long currentSongObjId;
    public long playedTime;
    /**
     * Whether the app counts itself as playing, kept apart from any player's own state.
     * PlayPanelLayout compares the two to detect a track that ended.
     */
    private boolean playing;

    public static SysApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This must come first, because code such as ListenCounter and AggregateSettings reaches
        // this object through getInstance.
        instance = this;
        appState = new AppState(this);
        listenCounter = new ListenCounter();
        accountEnabled = getResources().getBoolean(R.bool.account_enabled);
        registerActivityLifecycleCallbacks(ForegroundMonitor.instance);
        AESDecrypt.getInstance().context = this;

        List<String> songs = new ArrayList<>();
        // The songs keep the declaration order of the enum constants.
        for (ServerSong song : ServerSong.values()) {
            songs.add(song.songName);
        }
        // The album is filled in before the playlist is composed below.
        AlbumCatalog.instance.albumInfo = new AlbumInfo(getPackageName(), getString(R.string.album_title), songs);

        PlaylistManager playlistManager = PlaylistManager.getInstance();
        // The context is given to PlaylistManager before initialize runs.
        playlistManager.appContext = this;
        playlistManager.initialize(false);
        playlistManager.loadLastSongPref();
    }

    public boolean isAppInstalled(String packageName) {
        try {
            // With flags 0 this only checks that the package is present; NameNotFoundException
            // means it is not installed.
            getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean isNetworkAvailable() {
        // getActiveNetworkInfo returns null when no network is active, which gives false here.
        NetworkInfo info = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public boolean isPlaying() {
        return playing;
    }

    /**
     * "play" shows the play icon on both buttons, any other state the pause icon.
     */
    public static void updatePlayButton(String state) {
        // Only "play" selects the play icon. Null or any other state selects the pause icon, and
        // "play".equals(null) throws nothing.
        int icon = "play".equals(state) ? R.drawable.cover_play : R.drawable.cover_pause;
        // The static buttons are set only after PlayPanelLayout is inflated.
        PlayPanelLayout.coverButton.setImageResource(icon);
        PlayPanelLayout.playPauseButton.setImageResource(icon);
    }
}
