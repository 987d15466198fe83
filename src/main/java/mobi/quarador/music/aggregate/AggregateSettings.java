package mobi.quarador.music.aggregate;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import mobi.quarador.music.standard.application.SysApplication;

/**
 * Playlist settings kept in the app's default preferences.
 */
public final class AggregateSettings {
    public static final String serverPlaylistKey = "server_playlist";
    private static final String contentModeKey = "content_mode";
    private static AggregateSettings instance;
    public SharedPreferences preferences;

    private AggregateSettings() {
    }

    public static AggregateSettings getInstance() {
        if (instance == null) {
            instance = new AggregateSettings();
        }
        // Read again on each call, so a new application object is followed.
        instance.preferences = PreferenceManager.getDefaultSharedPreferences(SysApplication.getInstance());
        return instance;
    }

    /**
     * 0, the default, shows the stream and Spotify songs.
     */
    public int getContentMode() {
        return preferences.getInt(contentModeKey, 0);
    }
}
