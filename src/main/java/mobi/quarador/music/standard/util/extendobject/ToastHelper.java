/*
 * Returns the platform Toast for the given context, text and duration, built by Toast.makeText.
 */
package mobi.quarador.music.standard.util.extendobject;

import android.content.Context;
import android.widget.Toast;

public final class ToastHelper {

    public static Toast makeText(Context context, CharSequence text, int duration) {
        return Toast.makeText(context, text, duration);
    }
}
