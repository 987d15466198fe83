/*
 * Each run counts one play-time sample as foreground or background on the player and labels the
 * analytics event to match.
 */
package mobi.quarador.music.standard.spotify;

import mobi.quarador.music.standard.util.ForegroundMonitor;
import mobi.quarador.music.standard.util.analytics.events.Analytics;

final class PlayTimeSample implements Runnable {

    final SpotifyPlayer player;

    PlayTimeSample(SpotifyPlayer p) {
        player = p;
    }

    public void run() {
        if (ForegroundMonitor.instance.isForeground()) {
            player.foregroundCount++;
            Analytics.addLabel("PTS_foreground");
        }
        else {
            player.backgroundCount++;
            Analytics.addLabel("PTS_background");
        }
        // Runs after the label is added, so the event carries it.
        Analytics.trackPlayTime();
    }
}
