package mobi.quarador.music.standard.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * App-wide state shared with the service: the default preferences and the account helper.
 */
public class AppState {
    public AccountHelper accountHelper;
    public SharedPreferences prefs;

    public AppState(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        accountHelper = new AccountHelper(context);
    }
}
