package mobi.quarador.music.standard.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import quarador.android.a105dollyparton.R;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * The device account and the account server (R.string.server_url).
 */
public class AccountHelper {
    private final Context context;

    public AccountHelper(Context c) {
        context = c;
    }

    /**
     * Returns the name of the first account on the device, or "" when there is none.
     */
    public String getAccount() {
        Account[] accounts = AccountManager.get(context).getAccounts();
        return accounts.length > 0 ? accounts[0].name : "";
    }

    /**
     * Returns the stored "userAccount", falling back to the device account.
     */
    public String getAccountId(SharedPreferences prefs) {
        String userAccount = prefs.getString("userAccount", "");
        return userAccount.isEmpty() ? getAccount() : userAccount;
    }

    /**
     * Posts the params form-encoded to the server and hands its JSON object answer to the callback.
     * It blocks on the network, so it must run off the main thread. On an IOException the callback
     * is not called.
     */
    public void request(Map<String, String> params, ResponseCallback callback) {
        try {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }

            HttpURLConnection connection = (HttpURLConnection) new URL(context.getString(R.string.server_url)).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();

            InputStreamReader in = new InputStreamReader(connection.getInputStream(), "UTF-8");
            StringBuilder answer = new StringBuilder();
            char[] buffer = new char[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                answer.append(buffer, 0, n);
            }
            in.close();
            connection.disconnect();

            HashMap<String, Object> response = new Gson().fromJson(answer.toString(),
                    new TypeToken<HashMap<String, Object>>() {}.getType());
            callback.handleResponse(response);
        } catch (IOException e) {
            Log.e("AccountHelper", "request - IOException: " + e);
        }
    }

    /**
     * Returns the stored user name, else the stored "userAccount", else "".
     */
    public static String getDisplayName(SharedPreferences prefs) {
        String name = prefs.getString("name", "");
        return name.isEmpty() ? prefs.getString("userAccount", "") : name;
    }
}
