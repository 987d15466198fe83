/*
 * Stand-in for the Spotify Android SDK's streaming Player; not the real SDK. It plays no audio: it
 * keeps a position clock on SystemClock.uptimeMillis() that runs while playing, and reports
 * playback events to the callbacks added.
 */
package com.spotify.sdk.android.player;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

public class Player {

    /**
     * Stand-in length of every track: the stand-in has no track metadata.
     */
    public static final int TRACK_DURATION_MS = 180000;

    public interface InitializationObserver {

        void onInitialized(Player player);

        void onError(Throwable error);
    }

    private final List<ConnectionStateCallback> connectionCallbacks = new ArrayList<>();
    private final List<PlayerNotificationCallback> notificationCallbacks = new ArrayList<>();
    private String trackUri;
    private boolean playing;
    // Position when the clock last stopped or was set, and the uptime it has run from since.
    private int basePosition;
    private long startedAt;

    Player() {
    }

    public void addConnectionStateCallback(ConnectionStateCallback callback) {
        connectionCallbacks.add(callback);
    }

    public void addPlayerNotificationCallback(PlayerNotificationCallback callback) {
        notificationCallbacks.add(callback);
    }

    public void play(String uri) {
        trackUri = uri;
        basePosition = 0;
        startedAt = SystemClock.uptimeMillis();
        playing = true;
        report(PlayerNotificationCallback.EventType.PLAY);
    }

    public void pause() {
        basePosition = position();
        playing = false;
        report(PlayerNotificationCallback.EventType.PAUSE);
    }

    public void resume() {
        startedAt = SystemClock.uptimeMillis();
        playing = true;
        report(PlayerNotificationCallback.EventType.PLAY);
    }

    public void seekToPosition(int positionInMs) {
        basePosition = positionInMs;
        startedAt = SystemClock.uptimeMillis();
    }

    public void getPlayerState(PlayerStateCallback callback) {
        callback.onPlayerState(state());
    }

    /**
     * Ends the current track, as the real player does when it runs out of tracks to play: it
     * reports that it stopped (PAUSE), then the end of its context.
     */
    public void endOfContext() {
        basePosition = TRACK_DURATION_MS;
        playing = false;
        report(PlayerNotificationCallback.EventType.PAUSE);
        report(PlayerNotificationCallback.EventType.END_OF_CONTEXT);
    }

    void loggedIn() {
        for (ConnectionStateCallback callback : connectionCallbacks) {
            callback.onLoggedIn();
        }
    }

    void loginFailed(Throwable error) {
        for (ConnectionStateCallback callback : connectionCallbacks) {
            callback.onLoginFailed(error);
        }
    }

    private int position() {
        long position = basePosition;
        if (playing) {
            position += SystemClock.uptimeMillis() - startedAt;
        }
        return (int) Math.min(position, TRACK_DURATION_MS);
    }

    private PlayerState state() {
        PlayerState state = new PlayerState();
        state.positionInMs = position();
        state.durationInMs = TRACK_DURATION_MS;
        state.trackUri = trackUri;
        state.playing = playing;
        return state;
    }

    private void report(PlayerNotificationCallback.EventType eventType) {
        PlayerState state = state();
        for (PlayerNotificationCallback callback : notificationCallbacks) {
            callback.onPlaybackEvent(eventType, state);
        }
    }
}
