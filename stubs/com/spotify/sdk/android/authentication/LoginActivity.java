/*
 * Stand-in for the Spotify Android SDK's login screen; not the real SDK. It shows nothing and only
 * holds the request it was started with. Whoever acts as the user finishes it with a result
 * intent carrying EXTRA_TYPE (a Type name) and EXTRA_ACCESS_TOKEN.
 */
package com.spotify.sdk.android.authentication;

import android.app.Activity;
import android.os.Bundle;

public class LoginActivity extends Activity {

    public static final String EXTRA_REQUEST = "request";
    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_ACCESS_TOKEN = "access_token";

    public AuthenticationRequest request;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        request = (AuthenticationRequest) getIntent().getSerializableExtra(EXTRA_REQUEST);
    }
}
