/*
 * Stand-in for the Spotify Android SDK's PlayerState; not the real SDK. A snapshot of the
 * stand-in Player.
 */
package com.spotify.sdk.android.player;

public class PlayerState {

    public int positionInMs;
    public int durationInMs;
    public String trackUri;
    public boolean playing;
}
