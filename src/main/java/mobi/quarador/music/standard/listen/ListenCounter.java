/*
 * Keeps per-song listen counts and six independent timers, one per kind of playback. Each start
 * method sets its flag and records elapsedRealtime. The matching finish clears the flag and adds
 * the elapsed span to SysApplication.playedTime, so each finish should follow its own start.
 */
package mobi.quarador.music.standard.listen;

import android.os.SystemClock;

import mobi.quarador.music.standard.application.SysApplication;

/**
 * Counts listens per song index and times each kind of playback. A finish adds the time since the
 * matching start to SysApplication.playedTime.
 */
public class ListenCounter {
    public boolean songActive;
    public boolean streamActive;
    public boolean rewardActive;
    public boolean localActive;
    public boolean radioActive;
    public boolean spotifyActive;
    /**
     * The array is empty until setSongCount runs; until then startSong counts nothing but still
     * times the song.
     */
    public int[] listens = new int[0];
    private long songStart;
    private long streamStart;
    private long rewardStart;
    private long localStart;
    private long radioStart;
    private long spotifyStart;

    /**
     * Starts a new count with one slot per song index.
     */
    public void setSongCount(int n) {
        // A new array replaces the old one, so earlier counts are dropped.
        listens = new int[n];
    }

    public void startSong(int index) {
        // An index outside the slots adds no count, but the timer below still starts.
        if (index >= 0 && index < listens.length) {
            listens[index]++;
        }
        songActive = true;
        // elapsedRealtime keeps counting through sleep and does not change with the wall clock, so
        // clock changes do not skew the span.
        songStart = SystemClock.elapsedRealtime();
    }

    public void startStream() {
        streamActive = true;
        streamStart = SystemClock.elapsedRealtime();
    }

    public void startRadio() {
        radioActive = true;
        radioStart = SystemClock.elapsedRealtime();
    }

    public void startSpotify() {
        spotifyActive = true;
        spotifyStart = SystemClock.elapsedRealtime();
    }

    public void startReward() {
        rewardActive = true;
        rewardStart = SystemClock.elapsedRealtime();
    }

    public void startLocal() {
        localActive = true;
        localStart = SystemClock.elapsedRealtime();
    }

    public void finishSong() {
        songActive = false;
        addPlayedTime(songStart);
    }

    public void finishStream() {
        streamActive = false;
        addPlayedTime(streamStart);
    }

    public void finishRadio() {
        radioActive = false;
        addPlayedTime(radioStart);
    }

    public void finishSpotify() {
        spotifyActive = false;
        addPlayedTime(spotifyStart);
    }

    public void finishReward() {
        rewardActive = false;
        addPlayedTime(rewardStart);
    }

    public void finishLocal() {
        localActive = false;
        addPlayedTime(localStart);
    }

    /**
     * Example: a start at 10000 ms and a finish at 13500 ms add 3500 ms. A finish with no earlier
     * start measures from 0, which is the whole time since boot, and a second finish adds the span
     * again.
     */
    private static void addPlayedTime(long start) {
        SysApplication.getInstance().playedTime += SystemClock.elapsedRealtime() - start;
    }
}
