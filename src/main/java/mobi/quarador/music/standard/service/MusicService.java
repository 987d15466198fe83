/*
 * Runs background music playback. onStartCommand takes action intents and routes them to
 * play/pause, skip, pause, stop, exit or notification refreshes. playSong moves the
 * PlaylistManager, closes open ListenCounter sessions and picks a source from the song type and
 * content type. It then hands off to startPlayback on the shared PlayerController, to a Spotify
 * play or login, or to ResolveStreamTask. The static currentPlayer records the active engine and
 * steers togglePlayback, the seek handlers and the once-a-second progressUpdater. initialize must
 * run before any action uses the views and preferences it caches; onDestroy tears everything down
 * and saves state once.
 */
package mobi.quarador.music.standard.service;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import quarador.android.a105dollyparton.R;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import mobi.quarador.music.aggregate.SoundCloudLinks;
import mobi.quarador.music.aggregate.playlist.PlaylistManager;
import mobi.quarador.music.aggregate.playlist.SongType;
import mobi.quarador.music.standard.ArticonActivity;
import mobi.quarador.music.standard.MainActivity;
import mobi.quarador.music.standard.WebViewActivity;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.listen.ListenCounter;
import mobi.quarador.music.standard.event.SpotifyEvent;
import mobi.quarador.music.standard.event.SpotifyEventType;
import mobi.quarador.music.standard.mainView.HeaderLayout;
import mobi.quarador.music.standard.mainView.PlayPanelLayout;
import mobi.quarador.music.standard.mainView.SeekBarLayout;
import mobi.quarador.music.standard.spotify.PositionUpdater;
import mobi.quarador.music.standard.spotify.RequestHolder;
import mobi.quarador.music.standard.spotify.SpotifyPlayer;
import mobi.quarador.music.standard.util.AESDecrypt;
import mobi.quarador.music.standard.util.AccountHelper;
import mobi.quarador.music.standard.util.Actions;
import mobi.quarador.music.standard.util.AppState;
import mobi.quarador.music.standard.util.PlaybackListener;
import mobi.quarador.music.standard.util.PlayerController;
import mobi.quarador.music.standard.util.ResponseCallback;
import mobi.quarador.music.standard.util.SongHeartHelper;
import mobi.quarador.music.standard.util.SongListLoader;
import mobi.quarador.music.standard.util.SongListUploadTask;
import mobi.quarador.music.standard.util.UserInfoStore;
import mobi.quarador.music.standard.util.extendobject.ToastHelper;
import mobi.quarador.music.standard.util.release.ResourceReleaser;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Also listens to the main screen's seek bar: startPlayback and playTrack register this service on
 * it, so user drags reach onStartTrackingTouch and onStopTrackingTouch. onClick and
 * onProgressChanged are empty.
 */
public class MusicService extends Service implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    // The tag we put on debug messages
    protected final static String TAG = MusicService.class.getSimpleName();
    private static boolean serviceRunning = false;
    /**
     * Static, so getCurrentPlayer can be read without a service instance. onCreate sets it to NONE
     * and playSong sets it to EXO or SPOTIFY. While it is NONE, togglePlayback starts a fresh song
     * instead of toggling.
     */
    private static PlayerType currentPlayer;
    SharedPreferences prefs;
    private Gson gson;
    SharedPreferences.Editor prefsEditor;
    int counter;
    /**
     * Cleared at the start of every playSong and set by a PAUSE action. While set, notify-button
     * presses are acted on only when ArticonActivity.artState is 0.
     */
    boolean notifyWait;
    //--------------------------------------
    RequestHolder requestHolder;
    AudioManager audioManager;
    private SysApplication app;
    // App's local variables
    private AppState appState;
    /**
     * Filled in initialize, in shuffled order when isShuffle is set. Its size fixes the length of
     * songNames and of the default selected_list.
     */
    private ArrayList<HashMap<String, Object>> songs = new ArrayList<HashMap<String, Object>>();
    private int currentSongIndex = 0;
    int playCount = 0;
    private String[] songNames;
    private boolean isShuffle = false;
    /**
     * Read from preferences in initialize and written back in onDestroy, so it survives service
     * restarts.
     */
    private int repeatFunction = 0;
    ImageButton coverImage;
    private TextView titleView;
    TextView headerView;
    private TextView webTitleView;
    private RemoteViews notificationViews;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    Handler handler = new Handler();
    //--------------------------------------
    TextView currentTimeView;
    TextView totalTimeView;
    SeekBar seekBar;
    private ImageButton playPauseButton;
    private Toast toast;
    //--------------------------------------
    AccountHelper accountHelper;
    private ExecutorService executor;
    //--------------------------------------
    private boolean stateSaved = false;
    private SongListLoader songList;
    PlayerController player;
    PlayMode playMode;
    private PhoneCallListener phoneListener = new PhoneCallListener(this);
    private TelephonyManager telephonyManager;
    /**
     * The decrypted copy of a bundled song in the files directory. playSong and onDestroy delete
     * it, so a bundled song is decrypted again each time it is played.
     */
    private File cachedFile;
    /**
     * True after a PLAY_PAUSE action, false after autoplay or a playback failure. When it is false
     * and every album song has failed, playSong stops instead of trying again.
     */
    private boolean manualPlay;
    /**
     * Reposts itself every 1000 ms on the main-thread handler. Callers remove pending copies
     * before posting, so only one chain runs. An exception skips the repost and ends the chain
     * until startPlayback, playTrack or a seek restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            try {
                int curPos = 0;
                int duration;
                if (getCurrentPlayer() == PlayerType.EXO) {
                    // In radio mode the duration is 0 and the progress is left alone, so the bar's
                    // max becomes 0 and the total reads 0:00.
                    if (playMode != PlayMode.RADIO) {
                        // With no engine yet, position and duration are both 0, so the bar and
                        // both labels reset to 0:00.
                        if (player.engine == null) {
                            duration = 0;
                        } else {
                            duration = player.engine.mediaPlayer.getDuration();
                            curPos = player.engine.mediaPlayer.getCurrentPosition();
                        }
                        seekBar.setProgress(curPos);
                        currentTimeView.setText(formatTime(curPos));
                    } else {
                        duration = 0;
                    }
                } else if (getCurrentPlayer() == PlayerType.SPOTIFY) {
                    // Spotify reports its position asynchronously. PositionUpdater moves the seek
                    // bar and current-time label later, so only the duration is set here.
                    SpotifyPlayer spotifyPlayer = SpotifyPlayer.peekInstance();
                    if (spotifyPlayer.playerState == null) {
                        duration = 0;
                    } else {
                        duration = spotifyPlayer.playerState.durationInMs;
                    }

                    if (spotifyPlayer.player != null) {
                        spotifyPlayer.player.getPlayerState(new PositionUpdater(spotifyPlayer, currentTimeView, seekBar));
                    }
                } else {
                    duration = 0;
                }
                // Durations are in milliseconds. For example, 185000 gives a bar max of 185000 and
                // a total label of "3:05".
                seekBar.setMax(duration);
                totalTimeView.setText(formatTime(duration));

                handler.postDelayed(this, 1000);
            } catch (Exception e) {
                Log.e(TAG, "UpdateSongTime - e: " + e);
            }
        }
    };

    public MusicService() {
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    /**
     * Keeps setup light. The heavier initialize runs on the first onStartCommand, while app is
     * still null.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        serviceRunning = true;

        player = PlayerController.instance;
        setCurrentPlayer(PlayerType.NONE);

        // The guard keeps this service registered once with EventBus, which does not accept the
        // same subscriber twice. onDestroy unregisters it.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Caches global state, preferences, UI views and system services, then loads the song list.
     * Runs on the first onStartCommand, again on every START, and from EXIT when app is still
     * null.
     */
    private void initialize() {
        app = (SysApplication) getApplicationContext();
        // Create executor, once per service: initialize runs again on every START
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }

        // Get global state
        appState = app.appState;
        accountHelper = appState.accountHelper;
        prefs = appState.prefs;
        // One editor is kept and reused by onDestroy and startPlayback for their writes.
        prefsEditor = prefs.edit();
        isShuffle = prefs.getBoolean("isShuffle", false);
        repeatFunction = prefs.getInt("repeatFunction", repeatFunction);

        // These views come from static fields of the UI classes, so those screens must have set
        // them before a START. webTitleView may be null and is checked before use.
        titleView = HeaderLayout.titleView;
        webTitleView = WebViewActivity.titleView;
        coverImage = PlayPanelLayout.coverButton;
        playPauseButton = PlayPanelLayout.playPauseButton;
        notificationViews = MainActivity.notificationViews;
        notificationBuilder = MainActivity.notificationBuilder;
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        headerView = HeaderLayout.accountNameView;
        seekBar = SeekBarLayout.seekBar;
        currentTimeView = SeekBarLayout.currentTimeView;
        totalTimeView = SeekBarLayout.totalTimeView;

        //call event
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        //终端管理器
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        //监听电话状态
        telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
        // The shuffle happens once per initialize; the order then holds until the next START.
        songList = new SongListLoader();
        if (isShuffle) {
            ArrayList<HashMap<String, Object>> orignialList = songList.loadSongs();
            Collections.shuffle(orignialList);
            songs = orignialList;
        } else {
            songs = songList.loadSongs();
        }

        int songLength = songs.size();
        gson = new Gson();

        // Written only when absent: a JSON array holding "1" for each song. For example, three
        // songs give ["1","1","1"]. Later changes in song count do not rewrite it.
        String selectedListStr = prefs.getString("selected_list", null);
        if (selectedListStr == null) {
            String[] initStr = new String[songLength];
            for (int v = 0; v < songLength; v++) {
                initStr[v] = "1";
            }

            selectedListStr = gson.toJson(initStr);
            prefsEditor.putString("selected_list", selectedListStr);
            prefsEditor.apply();
        }

        String songName = "";
        songNames = new String[songLength];

        int k = 0;
        // songNames keeps the same order as songs. Each map must hold a "songName" entry.
        for (HashMap<String, Object> songMap : songs) {
            songName = songMap.get("songName").toString();
            songNames[k] = songName;
            k++;
        }

        // Fetches user info only when accounts are enabled and there is either no stored user info
        // or the account string contains "@".
        if (app.accountEnabled) {
            if (!UserInfoStore.hasUserInfo(prefs) || accountHelper.getAccount().contains("@")) {
                Map<String, String> params = new HashMap<String, String>();
                final String account = accountHelper.getAccountId(prefs);
                params.put("account", account);
                params.put("response", "id,current_heart,account_type");

                // doInBackground sends the request off the main thread. onPostExecute then runs on
                // the main thread and updates the header name if the view exists.
                new AsyncTask<Object, Void, Object>()
                {
                    @Override
                    protected Object doInBackground(Object... arg0)
                    {
                        accountHelper.request(params, new ResponseCallback()
                        {
                            @Override
                            public void handleResponse(HashMap<String, Object> responseMap)
                            {
                                // The response must carry name, photourl, avatar_thumbnail,
                                // current_heart and account_type. The account id is passed for two
                                // of the stored fields.
                                UserInfoStore.saveUserInfo(prefs, responseMap.get("name").toString(), responseMap.get("photourl").toString(),
                                        responseMap.get("avatar_thumbnail").toString(), account,  account, responseMap.get("current_heart").toString(), responseMap.get("account_type").toString());
                            }
                        });

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Object result) {
                        super.onPostExecute(result);
                        if (headerView != null) {
                            headerView.setText(AccountHelper.getDisplayName(prefs));
                        }
                        if (!prefs.getString("userAccount", "").isEmpty()) {
                            UserInfoStore.refreshUserInfo(prefs);
                        }
                    }
                }.execute("");
            }
        }
        // Starts LaunchAppService on every initialize.
        startService(new Intent(this, LaunchAppService.class));

        // Clears the flags so an earlier EXIT request does not carry into this run.
        app.exitRequested = false;
        app.launchPending = false;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * "play" shows the play artwork; any other string shows pause. It updates the cover, the panel
     * button and the notification's RemoteViews. The notification only changes on screen at the
     * next showNotification.
     */
    private void updatePlayPauseIcon(String state) {
        coverImage.setImageResource("play".equals(state) ? R.drawable.cover_play : R.drawable.cover_pause);
        playPauseButton.setImageResource("play".equals(state) ? R.drawable.cover_play : R.drawable.cover_pause);
        notificationViews.setInt(R.id.notifyNormalPlay, "setImageResource", "play".equals(state) ? R.drawable.noti_play : R.drawable.noti_pause);
    }

    /**
     * Each branch reads the engine's state after the toggle, so the icon and app.setPlaying match
     * what actually happened. With no active engine, playSong(NONE) starts the current song.
     */
    final void togglePlayback() {
        if (currentPlayer == PlayerType.NONE) {
            // Start a new one
            updatePlayPauseIcon("pause");

            playSong(SkipDirection.NONE);
        } else {
            // Toggle the active player
            if (currentPlayer == PlayerType.EXO) {
                player.togglePlay(false);
                if (player.isPlaying()) {
                    updatePlayPauseIcon("pause");
                } else {
                    updatePlayPauseIcon("play");
                }

                app.setPlaying(player.isPlaying());
            } else if (currentPlayer == PlayerType.SPOTIFY) {
                SpotifyPlayer.peekInstance().togglePlayback();

                if (SpotifyPlayer.peekInstance().playing) {
                    updatePlayPauseIcon("pause");
                } else {
                    updatePlayPauseIcon("play");
                }

                app.setPlaying(SpotifyPlayer.peekInstance().playing);
            }
        }
    }

    /**
     * initialize runs first when app is still null, so every branch can use the cached fields. A
     * failing branch is logged and the service keeps running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (app == null) {
            initialize();
        }

        // START_STICKY lets the system restart the service with a null intent. The service then
        // stops itself rather than running with no action.
        if (intent == null) {
            stopSelf();
        } else {
            try {
                Boolean currentViewResumed = false;
                if (app != null) {
                    currentViewResumed = app.viewResumed;
                }

                if (intent.getAction().equals(Actions.PLAY_PAUSE)) {
                    // Play/Pause
                    manualPlay = true;
                    togglePlayback();
                    // The notification is refreshed only when no app screen is resumed, since a
                    // visible screen already shows the state.
                    if (!currentViewResumed) {
                        showNotification();
                    }
                } else if (intent.getAction().equals(Actions.SKIP_UP)) {
                    playSong(SkipDirection.UP);
                    if (!currentViewResumed) {
                        showNotification();
                    }
                } else if (intent.getAction().equals(Actions.SKIP_DOWN)) {
                    playSong(SkipDirection.DOWN);
                    if (!currentViewResumed) {
                        showNotification();
                    }
                } else if (intent.getAction().equals(Actions.SHOW_NOTIFICATION)) {
                    showNotification();
                } else if (intent.getAction().equals(Actions.UPDATE_NOTIFICATION)) {
                    showNotification();
                } else if (intent.getAction().equals(Actions.PLAY_ASSIGNED)) {
                    playSong(SkipDirection.ASSIGNED);
                } else if (intent.getAction().equals(Actions.PAUSE)) {
                    // Pauses only when something is playing. notifyWait is set either way, which
                    // gates later notify-button presses.
                    if (player.isPlaying()) {
                        player.togglePlay(false);
                        updatePlayPauseIcon("play");
                        app.setPlaying(false);
                    }
                    notifyWait = true;
                } else if (intent.getAction().equals(Actions.STOP)) {
                    if (player.isPlaying()) {
                        player.togglePlay(false);
                    }
                    // Progress updates are cancelled before stopping, so the updater stops
                    // touching the seek bar and labels.
                    handler.removeCallbacks(progressUpdater);
                    stopSelf();
                } else if (intent.getAction().equals(Actions.NOTIFY_BUTTON)) {
                    if (executor != null) {
                        // Runs on the single-thread executor, so notify-button presses are handled
                        // one at a time, in order of arrival, off the main thread. A toggle or skip
                        // touches the main screen's views, so it is posted to the main thread.
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                // Equivalent to "!notifyWait || artState == 0": a press runs
                                // unless a pause is pending and artState is non-zero.
                                if (!notifyWait || (notifyWait && ArticonActivity.artState == 0)) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The "notifyTwoBtn1" preference decides the action:
                                            // "play" (the default) toggles playback, any other
                                            // value skips back to the previous song.
                                            String notifyDialog = prefs.getString("notifyTwoBtn1", "play");
                                            if (notifyDialog.equals("play")) {
                                                // In play mode a press only toggles when the
                                                // notification uses R.layout.notification; with any
                                                // other layout the press is dropped.
                                                if (notificationViews.getLayoutId() == R.layout.notification) {
                                                    togglePlayback();
                                                    showNotification();
                                                }
                                            } else {
                                                playSong(SkipDirection.UP);
                                                showNotification();
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    }
                } else if (intent.getAction().equals(Actions.EXIT)) {
                    // app must be set before exitRequested is written. stopSelf then leads to
                    // onDestroy.
                    if (app == null) {
                        initialize();
                    }
                    app.exitRequested = true;
                    stopSelf();
                } else {
                    // Any other action first moves the service to the foreground, with its own
                    // notification on the app's channel. Only START then initializes and
                    // optionally auto-plays.
                    Notification notification = new NotificationCompat.Builder(this, MainActivity.CHANNEL_ID).setSmallIcon(R.drawable.gcm_icon).setContentText("wf update service is running").build();
                    // Id 2 differs from the id 1 that showNotification uses, so the foreground
                    // notice and the player notification do not replace each other.
                    startForeground(2, notification);
                    if (intent.getAction().equals(Actions.START)) {
                        initialize();
                        updateSongTitle();
                        // Autoplay needs SysApplication.autoPlay, and the intent must not set
                        // articonStopMusic. manualPlay is cleared so a run of failing songs stops
                        // instead of retrying.
                        if (!intent.getBooleanExtra("articonStopMusic", false) && SysApplication.autoPlay) {
                            manualPlay = false;
                            togglePlayback();
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "onStartCommand - Exception: " + e);
            }
        }

        // Asks the system to recreate the service after it is killed; that restart arrives with
        // the null intent handled above.
        return START_STICKY;
    }

    @Override
    public void onClick(View v) {
    }

    private void deleteCachedFile() {
        if (cachedFile != null && cachedFile.exists())
            cachedFile.delete();
    }

    /**
     * Teardown runs in order: finish activities, delete the cache file, stop the player, cancel
     * progress and pending requests, shut the executor, clear notifications, release resources and
     * leave the foreground. Then state is saved once. An exception at any step skips every later
     * step and is only logged; the inner try keeps an activity-finish failure from doing that.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        try {
            try {
                for (Activity activity : app.activities) {
                    if (activity != null) {
                        activity.finish();
                    }
                }
            } catch (Exception e) {
                Log.e(SysApplication.TAG, "ParseException: " + e);
            }
            deleteCachedFile();
            app.serviceActive = false;
            app.notificationEnabled = false;
            player.stop();
            handler.removeCallbacks(progressUpdater);
            if (requestHolder != null) {
                if (requestHolder.requestQueue != null) {
                    // Drops pending requests tagged "VolleyResolveTag" so their callbacks do not
                    // run after the service is gone.
                    requestHolder.requestQueue.cancelAll("VolleyResolveTag");
                }
            }
            // Queued notify-button tasks may still finish, but no new ones are accepted.
            executor.shutdown();

            // Cancel notifications
            notificationManager.cancelAll();
            ResourceReleaser.release();
            stopForeground(true);

            if (!stateSaved) {
                stateSaved = true;
                long currentSongObj_id = app.currentSongObjId;

                // Save app states
                prefsEditor.putBoolean("isShuffle", isShuffle);
                prefsEditor.putInt("repeatFunction", repeatFunction);
                // commit writes synchronously, so shuffle and repeat are stored before the process
                // can end.
                prefsEditor.commit();

                app.currentSongObjId = 0;
                app.playedTime = 0;

                // Send play_time_86
                if (app.accountEnabled && !prefs.getString("userAccount", "").isEmpty()) {
                    Map<String, String> params = new HashMap<String, String>();
                    final String account = prefs.getString("userAccount", "");
                    params.put("account", account);
                    params.put("eventid", "play_time_86");

                    new AsyncTask<Object, Void, Object>()
                    {
                        @Override
                        protected Object doInBackground(Object... arg0)
                        {
                            accountHelper.request(params, new ResponseCallback()
                            {
                                @Override
                                public void handleResponse(HashMap<String, Object> response)
                                {
                                }
                            });

                            return null;
                        }
                    }.execute("");
                }

                // Stop phone listerner
                telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);

                // Upload the song list of this account
                SongHeartHelper songHeartHelper = SongHeartHelper.getInstance(this);
                String account = accountHelper.getAccountId(prefs);
                String songListJson = SongHeartHelper.getSongListJson();
                // Any song-list JSON containing "[]", including an empty list "[]", skips the
                // upload.
                if (!songListJson.trim().contains("[]")) {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("account", account);
                    params.put("songlist", songListJson);
                    new SongListUploadTask(songHeartHelper, params).execute();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "onDestroy - Exception: " + e);
        }
    }

    /**
     * Does nothing unless app.notificationEnabled is set. Each call rebuilds the notification from
     * the shared builder and notificationViews, and posting under id 1 replaces the previous one.
     */
    @SuppressLint("NewApi")
    final void showNotification() {
        if (app.notificationEnabled) {
            Intent resultIntent = new Intent(getApplicationContext(), ArticonActivity.class);
            // Tapping the sticker area opens ArticonActivity. FLAG_UPDATE_CURRENT reuses any
            // existing matching PendingIntent and refreshes its extras.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationViews.setOnClickPendingIntent(R.id.notifySticker, resultPendingIntent);
            Notification notification = notificationBuilder.build();
            notification.contentView = notificationViews;
            notificationManager.notify(1, notification);
        }
    }

    /**
     * When no last song name is stored, the current playlist item is recorded first, so the
     * playlist must not be empty then.
     */
    private void updateSongTitle() {
        PlaylistManager playlistManager = PlaylistManager.peekInstance();
        if (TextUtils.isEmpty(playlistManager.lastSongName)) {
            playlistManager.setLastSong(playlistManager.playlist.get(playlistManager.currentIndex));
        }

        final String title = playlistManager.lastSongName;
        titleView.setText(title);
        if (webTitleView != null) {
            webTitleView.setText(title);
        }
    }

    /**
     * Plays a Spotify track and returns false when SpotifyPlayer has no player object yet. The
     * local player is stopped first so two engines never play at once. On success it wires the
     * seek bar, broadcasts PLAYBACK_STARTED under the package name, restarts progress updates,
     * opens a Spotify listen session and shows the playing state.
     */
    private boolean playTrack(String songName) {
        boolean rc = true;

        player.stop();

        SpotifyPlayer spotifyPlayer = SpotifyPlayer.peekInstance();
        boolean started;
        if (spotifyPlayer.player == null) {
            started = false;
        } else {
            spotifyPlayer.player.play(songName);
            started = true;
        }
        if (started) {
            seekBar.setOnSeekBarChangeListener(MusicService.this);

            sendBroadcast(new Intent(getPackageName() + Actions.PLAYBACK_STARTED));

            // handle updateSeekbar
            handler.removeCallbacks(progressUpdater);
            handler.postDelayed(progressUpdater, 1000);

            app.listenCounter.startSpotify();
            updatePlayPauseIcon("pause");
            app.setPlaying(true);

            // Takes the play-time sample 5000 ms from now. Any earlier pending sample is cancelled
            // first, so only the latest play is sampled.
            spotifyPlayer.handler.removeCallbacks(spotifyPlayer.playTimeSample);
            spotifyPlayer.handler.postDelayed(spotifyPlayer.playTimeSample, 5000);
        } else {
            rc = false;
        }

        return rc;
    }

    /**
     * Pauses both engines, waits 200 ms, moves the playlist by direction and closes every open
     * listen session. It then starts the new source by type: bundled resource, radio, Spotify,
     * SoundCloud, web URL or local file. Only DOWN can make it stop instead of play, from
     * playNext's return value.
     */
    private void playSong(SkipDirection dir) {
        boolean stopInstead = false;
        boolean started = false;

        // Do not show notification until playback starts
        notifyWait = false;
        // Keeps the notification hidden until the new song actually starts.
        broadcastNotifyEnabled(false);

        deleteCachedFile();
        if (player.isPlaying()) {
            player.togglePlay(true);
            updatePlayPauseIcon("play");
        }

        if (SpotifyPlayer.peekInstance().playing) {
            SpotifyPlayer spotifyPlayer = SpotifyPlayer.peekInstance();
            if (spotifyPlayer.player != null) {
                spotifyPlayer.player.pause();
            }
            spotifyPlayer.playing = false;
            updatePlayPauseIcon("play");
        }

        try {
            // Blocks the calling thread for 200 ms after both engines are paused and before the
            // playlist moves.
            Thread.sleep(200);
        } catch (InterruptedException e) {
            Log.e(TAG, "InterruptedException - ex: " + e);
        }

        switch (dir) {
            case UP:
                PlaylistManager.peekInstance().playPrevious();
                break;

            case DOWN:
                stopInstead = PlaylistManager.peekInstance().playNext();
                break;

            case ASSIGNED:
                // ASSIGNED keeps the item already chosen and only clears its failed flag. NONE
                // makes sure a playlist is ready without moving.
                PlaylistManager.peekInstance().setCurrentFailed(false);
                break;
            case NONE:
                PlaylistManager.peekInstance().ensurePlaylistReady();
        }

        ListenCounter listenCounter = app.listenCounter;
        // Falls back to a new counter that is not stored on app.
        if (listenCounter == null) {
            listenCounter = new ListenCounter();
        }

        PlaylistManager playlistManager = PlaylistManager.peekInstance();
        playlistManager.refreshCurrent(true);

        // Assume curTrack has been updated
        SongType songType;
        // A current id of 0 means a URI item; any other value is treated as a raw resource id.
        if (playlistManager.getCurrentId() == 0) {
            songType = SongType.SONG_TYPE_URI;
        } else {
            songType = SongType.SONG_TYPE_ID;
        }

        final String songStreamUrl;
        // Null for an empty playlist. It is only used for SoundCloud items, as the second argument
        // to ResolveStreamTask.
        if (!playlistManager.playlist.isEmpty()) {
            songStreamUrl = playlistManager.playlist.get(playlistManager.currentIndex).streamUrl;
        } else {
            songStreamUrl = null;
        }

        // Closes each kind of session left open by the previous song, so its listening time is
        // finished before a new session starts.
        if (listenCounter.songActive) {
            listenCounter.finishSong();
        }

        if (listenCounter.streamActive) {
            listenCounter.finishStream();
        }

        if (listenCounter.rewardActive) {
            listenCounter.finishReward();
        }

        if (listenCounter.localActive) {
            listenCounter.finishLocal();
        }

        if (listenCounter.radioActive) {
            listenCounter.finishRadio();
        }

        if (listenCounter.spotifyActive) {
            listenCounter.finishSpotify();
        }

        updateSongTitle();

        // handlePlaybackFailure marks items failed and clears manualPlay, so automatic retries end
        // here once every album song has failed. Resetting the flags lets the next manual play
        // start clean.
        if (PlaylistManager.peekInstance().allAlbumSongsFailed() && !manualPlay) {
            app.setPlaying(false);
            updatePlayPauseIcon("play");

            PlaylistManager.peekInstance().resetFailFlags();
        } else {
            // EXO is the default engine; only the Spotify branch switches away, and it returns
            // before startPlayback.
            setCurrentPlayer(PlayerType.EXO);
            playMode = PlayMode.BASIC;
            if (songType == SongType.SONG_TYPE_ID) {
                String songPathWithFilename = "";
                String assetPath = "";
                int resourceId = PlaylistManager.peekInstance().getCurrentId();
                // With -1, no source or listen session is set in this branch.
                if (resourceId != -1) {
                    // The cache path is the resource entry name plus ".mp3" in the files
                    // directory; for example, entry "track_a" becomes filesDir/track_a.mp3.
                    String filename = getResources().getResourceEntryName(resourceId) + ".mp3";
                    assetPath = getFilesDir() + "/" + filename;
                    cachedFile = new File(assetPath);
                    // Decrypts only when no copy exists. The same path is used afterwards whether
                    // or not decryption succeeded.
                    if (!cachedFile.exists()) {
                        // Decrypt the bundled raw resource into the files directory
                        AESDecrypt aes = AESDecrypt.getInstance();
                        try {
                            String decryptName = aes.context.getApplicationContext().getResources().getResourceEntryName(resourceId)
                                    + ".mp3";
                            AssetFileDescriptor descriptor = aes.context.getApplicationContext().getResources()
                                    .openRawResourceFd(resourceId);
                            if (descriptor != null) {
                                FileDescriptor fileDescriptor = descriptor.getFileDescriptor();
                                // A raw resource sits inside the package file, so the native
                                // decoder reads length bytes starting at offset through the shared
                                // descriptor.
                                int offset = (int) descriptor.getStartOffset();
                                int length = (int) descriptor.getLength();
                                String outputPath = aes.context.getFilesDir() + "/" + decryptName;
                                int decodeResult;
                                if (fileDescriptor.valid()) {
                                    decodeResult = aes.decodeFileFdFromJNI(outputPath, fileDescriptor, offset, length);
                                } else {
                                    decodeResult = -1;
                                }
                                if (decodeResult == -1) {
                                    Log.e("AESDecrypt", "decryptMp3 failed");
                                }
                                // Closed after decoding; an IOException here or earlier is logged,
                                // and playback is still tried on the path.
                                descriptor.close();
                            }
                        } catch (IOException e) {
                            Log.e("AESDecrypt", "decryptMp3 - IOException - ex: " + e);
                        }
                    }

                    songPathWithFilename = Uri.fromFile(new File(assetPath)).toString();
                    player.source = songPathWithFilename;
                    listenCounter.startSong(PlaylistManager.peekInstance().currentIndex);
                }
            } else if (songType == SongType.SONG_TYPE_URI) {
                String contentType = "";
                if (!playlistManager.playlist.isEmpty()) {
                    contentType = playlistManager.playlist.get(playlistManager.currentIndex).contentType;
                }

                String songName = PlaylistManager.peekInstance().getCurrentSongName();
                // Content type "2" plays as radio: the song name itself is the source, and
                // progressUpdater leaves the bar alone in this mode. Without a network it shows a
                // toast and fails the item.
                if ("2".equals(contentType)) {
                    if (app.isNetworkAvailable()) {
                        playMode = PlayMode.RADIO;
                        currentTimeView.setText("0");
                        totalTimeView.setText("0");
                        seekBar.setProgress(0);
                        player.source = songName;
                        updatePlayPauseIcon("pause");
                        app.listenCounter.startRadio();
                    } else {
                        showToast(getString(R.string.no_internet));
                        handlePlaybackFailure(true);
                        return;
                    }
                } else if ("3".equals(contentType)) {
                    // Content type "3" goes to Spotify. An ASSIGNED play starts a login whenever
                    // playTrack fails. Other directions try a login only once per SpotifyPlayer,
                    // and only when Spotify is installed; otherwise the item fails. onSpotifyEvent
                    // carries on after a login.
                    setCurrentPlayer(PlayerType.SPOTIFY);
                    if (dir == SkipDirection.ASSIGNED) {
                        started = playTrack(songName);
                        if (!started) {
                            SpotifyPlayer spotifyPlayer = SpotifyPlayer.peekInstance();
                            spotifyPlayer.startLogin();
                        }
                    } else {
                        started = playTrack(songName);
                        if (!started) {
                            SpotifyPlayer spotifyPlayer = SpotifyPlayer.peekInstance();
                            if (!spotifyPlayer.loginAttempted) {
                                spotifyPlayer.loginAttempted = true;
                                if (SpotifyPlayer.isSpotifyInstalled()) {
                                    spotifyPlayer.startLogin();
                                    started = true;
                                }
                            }

                            if (!started) {
                                handlePlaybackFailure(true);
                            }
                        }
                    }

                    return;
                } else if (SoundCloudLinks.isSoundCloudLink(songName)) {
                    if (!stopInstead) {
                        if (app.isNetworkAvailable()) {
                            new ResolveStreamTask(this).execute(songName, songStreamUrl);
                        } else {
                            showToast(getString(R.string.no_internet));
                            handlePlaybackFailure(true);
                        }
                    }

                    return;
                } else {
                    if (songName.startsWith("http://") || songName.startsWith("https://")) {
                        String songPathWithFilename = "";

                        String songURLPath = "";
                        // Web items play from the current item's songUri. A null or empty songUri
                        // leaves the player source unchanged and opens no listen session.
                        if (!playlistManager.playlist.isEmpty() && (songURLPath = playlistManager.playlist.get(playlistManager.currentIndex).songUri) == null) {
                            songURLPath = "";
                        }

                        if (!TextUtils.isEmpty(songURLPath)) {
                            songPathWithFilename = Uri.parse(songURLPath).toString();
                            player.source = songPathWithFilename;
                            listenCounter.startSong(PlaylistManager.peekInstance().currentIndex);
                        }
                    } else {
                        // get stream with filename
                        String songPathWithFilename = Uri.fromFile(new File(songName)).toString();
                        player.source = songPathWithFilename;

                        // Local files whose path contains "rewardsong" count as reward listens;
                        // all others count as local listens.
                        if (songName.contains("rewardsong")) {
                            listenCounter.startReward();
                        } else {
                            listenCounter.startLocal();
                        }
                    }
                }
            }

            // Only the DOWN skip sets stopInstead. The player is paused and progress updates stop
            // instead of starting playback.
            if (stopInstead) {
                // Stop the player instead of starting playback
                if (player.isPlaying()) {
                    player.togglePlay(false);
                }
                updatePlayPauseIcon("play");
                handler.removeCallbacks(progressUpdater);
            } else {
                startPlayback();
            }
        }
    }

    /**
     * Reuses the existing toast so a new message replaces the shown text instead of queueing. On
     * the first call toast is null, so getView throws; the catch logs it and creates the toast.
     */
    private void showToast(String msg) {
        try {
            toast.getView().isShown();
            toast.setText(msg);
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e);
            toast = ToastHelper.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
        }

        toast.show();
    }

    /**
     * Sets the listener before starting, so state changes and errors during start reach it. Status
     * 5 fails without marking the item; onError marks it failed. It then starts the engine, resets
     * the bar, restarts progress updates and shows the playing state.
     */
    final void startPlayback() {
        player.listener = new PlaybackListener() {
            @Override
            public void onStateChanged(int status) {
                switch (status) {
                    case 5:
                        handlePlaybackFailure(false);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onError() {
                Log.e(TAG, "setAndStartPlay - onError");
                handlePlaybackFailure(true);
            }
        };

        player.togglePlay(true);

        seekBar.setProgress(0);
        seekBar.setOnSeekBarChangeListener(MusicService.this);

        currentTimeView.setText(formatTime(0));

        handler.removeCallbacks(progressUpdater);
        handler.postDelayed(progressUpdater, 1000);

        coverImage.setImageResource(R.drawable.cover_pause);
        playPauseButton.setImageResource(R.drawable.cover_pause);

        app.setPlaying(true);
        PlaylistManager playlistManager = PlaylistManager.peekInstance();
        // Stores the current item's linkedId under "lyrics", so the playlist must not be empty
        // here.
        int lyricId = playlistManager.playlist.get(playlistManager.currentIndex).linkedId;
        prefsEditor.putInt("lyrics", lyricId);
        prefsEditor.apply();
        sendBroadcast(new Intent(getPackageName() + Actions.PLAYBACK_STARTED));
        notificationViews.setInt(R.id.notifyNormalPlay, "setImageResource", R.drawable.noti_pause);
    }

    /**
     * Sends a HEAD request with 3000 ms connect and read timeouts after turning a leading "https"
     * into "http". Codes 200 through 399 count as reachable; for example, 302 returns true and 404
     * false. An IOException returns false. Android does not allow network calls on the main
     * thread, so call it from a background thread.
     */
    public static boolean isUrlReachable(String streamUrl) {
        streamUrl = streamUrl.replaceFirst("^https", "http");
        boolean reachable = false;

        try {
            URL url = new URL(streamUrl);
            final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            final int CONNECT_TIMEOUT = 3000;
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(CONNECT_TIMEOUT);
            connection.setRequestMethod("HEAD");

            int responseCode = connection.getResponseCode();
            connection.disconnect();
            if (200 <= responseCode && responseCode <= 399) {
                reachable = true;
            }
        } catch (IOException exception) {
            Log.e(TAG, "IOException: " + exception);
        }

        return reachable;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
    }

    /**
     * Stops progress updates so they do not move the bar while the user drags it.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        handler.removeCallbacks(progressUpdater);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        handler.removeCallbacks(progressUpdater);

        // Seeks to the dropped position in milliseconds. Radio mode ignores seeks. For Spotify,
        // position 0 is sent as 1.
        if (currentPlayer == PlayerType.EXO) {
            if (playMode != PlayMode.RADIO) {
                int currentPosition = seekBar.getProgress();
                // forward or backward to certain seconds
                if (player.engine != null) {
                    player.engine.seekTo(currentPosition);
                }
            }
        } else if (currentPlayer == PlayerType.SPOTIFY) {
            int curPos = seekBar.getProgress();
            if (curPos == 0) {
                curPos = 1;
            }
            SpotifyPlayer spotifyPlayer = SpotifyPlayer.peekInstance();
            if (spotifyPlayer.player != null) {
                spotifyPlayer.player.seekToPosition(curPos);
            }
        }

        // update timer progress again
        handler.postDelayed(progressUpdater, 1000);
    }

    /**
     * Formats milliseconds as minutes and remaining seconds. For example, 185000 gives 3 minutes
     * and 185 − 180 = 5 seconds, so "3:05"; 59999 gives "0:59". Minutes are not wrapped into
     * hours, so 3600000 gives "60:00". Locale.US keeps ASCII digits.
     */
    private static String formatTime(long millis) {
        return String.format(Locale.US, "%d:%02d", TimeUnit.MILLISECONDS.toMinutes(millis), TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
    }

    /**
     * A local broadcast that reaches only receivers inside this app.
     */
    private void broadcastNotifyEnabled(boolean enabled) {
        Intent intent = new Intent("notify_enable_wait");
        intent.putExtra("enabled", enabled);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private static void setCurrentPlayer(PlayerType player) {
        currentPlayer = player;
    }

    public static PlayerType getCurrentPlayer() {
        return currentPlayer;
    }

    /**
     * When skipToNext is true, the current item is marked failed, which counts toward
     * allAlbumSongsFailed. Clearing manualPlay then lets playSong stop once every song has failed.
     * The next step is whatever the play/pause button's own click handler does.
     */
    private void handlePlaybackFailure(boolean skipToNext) {

        if (skipToNext) {
            PlaylistManager.peekInstance().setCurrentFailed(true);
        }
        manualPlay = false;
        playPauseButton.performClick();
    }

    /**
     * Delivered on the main thread, so it can touch views. A successful login or auth retries the
     * current song through playTrack. Failed login or auth marks the item failed, and
     * END_OF_CONTEXT fails without marking it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSpotifyEvent(SpotifyEvent event) {
        SpotifyEventType eventType = event.type;

        switch (eventType) {
            case LOGIN_OK:
            case AUTH_OK: {
                String songName = PlaylistManager.peekInstance().getCurrentSongName();
                if (!playTrack(songName)) {
                    handlePlaybackFailure(true);
                }

                break;
            }
            case AUTH_NG:
            case LOGIN_NG:
                handlePlaybackFailure(true);
                break;
            case END_OF_CONTEXT:
                handlePlaybackFailure(false);
                break;
            default:
                break;
        }
    }
}
