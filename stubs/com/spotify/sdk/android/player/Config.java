/*
 * Stand-in for the Spotify Android SDK's player Config; not the real SDK.
 */
package com.spotify.sdk.android.player;

import android.content.Context;

public class Config {

    public final Context context;
    public final String accessToken;
    public final String clientId;

    public Config(Context context, String accessToken, String clientId) {
        this.context = context;
        this.accessToken = accessToken;
        this.clientId = clientId;
    }
}
