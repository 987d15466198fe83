/*
 * Stand-in for the Spotify Android SDK's ConnectionStateCallback; not the real SDK.
 */
package com.spotify.sdk.android.player;

public interface ConnectionStateCallback {

    void onLoggedIn();

    void onLoggedOut();

    void onLoginFailed(Throwable error);

    void onTemporaryError();

    void onConnectionMessage(String message);
}
