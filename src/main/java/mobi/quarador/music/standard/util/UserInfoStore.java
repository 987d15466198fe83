/*
 * Keeps the user's profile as seven preference strings under fixed keys and mirrors them in static
 * fields. saveUserInfo writes and then refreshes. After a process start, refreshUserInfo must run
 * before the fields are read, because until then they stay null.
 */
package mobi.quarador.music.standard.util;

import android.content.SharedPreferences;

/**
 * The signed-in user's profile, stored in the preferences and copied into these static fields.
 */
public final class UserInfoStore {
    public static String name;
    public static String photoUrl;
    public static String avatarThumbnail;
    public static String account;
    public static String userAccount;
    public static String heart;
    public static String accountType;

    /**
     * True once a non-empty "userAccount" is stored.
     */
    public static boolean hasUserInfo(SharedPreferences prefs) {
        return !prefs.getString("userAccount", "").isEmpty();
    }

    public static void saveUserInfo(SharedPreferences prefs, String name, String photoUrl, String avatarThumbnail,
                                    String account, String userAccount, String heart, String accountType) {
        // apply() writes to disk later but updates the in-memory preferences at once, so the
        // refresh right after it reads the new values.
        prefs.edit()
                .putString("name", name)
                .putString("photoUrl", photoUrl)
                .putString("avatarThumbnail", avatarThumbnail)
                .putString("account", account)
                .putString("userAccount", userAccount)
                .putString("heart", heart)
                .putString("accountType", accountType)
                .apply();
        refreshUserInfo(prefs);
    }

    public static void refreshUserInfo(SharedPreferences prefs) {
        // A key missing from the preferences gives "" here, not null.
        name = prefs.getString("name", "");
        photoUrl = prefs.getString("photoUrl", "");
        avatarThumbnail = prefs.getString("avatarThumbnail", "");
        account = prefs.getString("account", "");
        userAccount = prefs.getString("userAccount", "");
        heart = prefs.getString("heart", "");
        accountType = prefs.getString("accountType", "");
    }
}
