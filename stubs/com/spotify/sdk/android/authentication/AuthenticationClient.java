/*
 * Stand-in for the Spotify Android SDK's AuthenticationClient; not the real SDK. It opens the
 * stand-in LoginActivity for a result and reads the response back from the result intent.
 */
package com.spotify.sdk.android.authentication;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.CookieManager;

public class AuthenticationClient {

    public static void openLoginActivity(Activity activity, int requestCode,
                                         AuthenticationRequest request) {
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.putExtra(LoginActivity.EXTRA_REQUEST, request);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * A cancelled login, or a result with no intent or no type, gives an EMPTY response.
     */
    public static AuthenticationResponse getResponse(int resultCode, Intent intent) {
        if (intent == null || resultCode == Activity.RESULT_CANCELED) {
            return new AuthenticationResponse(AuthenticationResponse.Type.EMPTY, null);
        }
        String type = intent.getStringExtra(LoginActivity.EXTRA_TYPE);
        if (type == null) {
            return new AuthenticationResponse(AuthenticationResponse.Type.EMPTY, null);
        }
        return new AuthenticationResponse(AuthenticationResponse.Type.valueOf(type),
                intent.getStringExtra(LoginActivity.EXTRA_ACCESS_TOKEN));
    }

    public static void stopLoginActivity(Activity activity, int requestCode) {
        activity.finishActivity(requestCode);
    }

    public static void clearCookies(Context context) {
        CookieManager.getInstance().removeAllCookies(null);
    }
}
