/*
 * Stand-in for the Spotify Android SDK's PlayerStateCallback; not the real SDK.
 */
package com.spotify.sdk.android.player;

public interface PlayerStateCallback {

    void onPlayerState(PlayerState playerState);
}
