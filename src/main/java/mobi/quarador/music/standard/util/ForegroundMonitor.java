/*
 * Counts the app's activities that are between resume and pause through the lifecycle callbacks; a
 * count above zero means the app is in the foreground, and play-time sampling reads the shared
 * instance.
 */
package mobi.quarador.music.standard.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tells whether one of the app's activities is resumed. SysApplication registers it.
 */
public final class ForegroundMonitor implements Application.ActivityLifecycleCallbacks {
    public static final ForegroundMonitor instance = new ForegroundMonitor();
    private int resumedCount;

    public boolean isForeground() {
        return resumedCount > 0;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Kept as a count rather than a flag, so two resumed activities need two pauses before
        // isForeground turns false.
        resumedCount++;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        resumedCount--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
