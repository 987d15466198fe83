package mobi.quarador.music.standard.model;

import android.graphics.drawable.Drawable;

/**
 * One app activity that can take a shared song: its component, icon and label.
 */
public class ShareTarget {
    public String packageName;
    public String activityName;
    public Drawable icon;
    public String label;

    public ShareTarget(String packageName, String activityName, Drawable icon, String label) {
        this.packageName = packageName;
        this.activityName = activityName;
        this.icon = icon;
        this.label = label;
    }
}
