package mobi.quarador.music.standard.spotify;

import mobi.quarador.music.standard.util.ForegroundMonitor;
import mobi.quarador.music.standard.util.analytics.events.Analytics;

final class SpotifyPlayer$5 implements Runnable {

    final SpotifyPlayer player;

    SpotifyPlayer$5(SpotifyPlayer p) {
        player = p;
    }

    /**
     * Each run records one sample as foreground or background and then reports play time. It does
     * not post itself again.
     */
    public void run() {
        if (ForegroundMonitor.instance.isForeground()) {
            player.foregroundCount++;
            Analytics.getInstance();
            Analytics.addLabel("PTS_foreground");
        }
        else {
            player.backgroundCount++;
            Analytics.getInstance();
            Analytics.addLabel("PTS_background");
        }
        Analytics.getInstance();
        Analytics.trackPlayTime();
    }
}
