/*
 * Stand-in for the Spotify Android SDK's PlayerNotificationCallback; not the real SDK.
 */
package com.spotify.sdk.android.player;

public interface PlayerNotificationCallback {

    enum EventType {
        PLAY, PAUSE, END_OF_CONTEXT, TRACK_CHANGED
    }

    enum ErrorType {
        ERROR_UNKNOWN, ERROR_PLAYBACK
    }

    void onPlaybackEvent(EventType eventType, PlayerState playerState);

    void onPlaybackError(ErrorType errorType, String errorDetails);
}
