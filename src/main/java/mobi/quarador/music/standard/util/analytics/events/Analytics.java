package mobi.quarador.music.standard.util.analytics.events;

import android.util.Log;

import java.util.LinkedHashMap;

/**
 * Stand-in for the analytics service: an event is logged with the parameters and label added since
 * the last one, which are then cleared. lastEvent keeps the last event logged.
 */
public final class Analytics {
    private static final Analytics instance = new Analytics();
    private static final LinkedHashMap<String, String> parameters = new LinkedHashMap<String, String>();
    public static String lastEvent;

    public static Analytics getInstance() {
        return instance;
    }

    public static void addParameter(String key, String value) {
        parameters.put(key, value);
    }

    public static void addLabel(String label) {
        parameters.put("label", label);
    }

    public static void trackShare() {
        track("Share");
    }

    public static void trackPlayTime() {
        track("PlayTime");
    }

    private static void track(String event) {
        lastEvent = event + " " + parameters;
        Log.i("Analytics", lastEvent);
        parameters.clear();
    }
}
