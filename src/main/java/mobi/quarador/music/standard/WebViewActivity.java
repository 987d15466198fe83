package mobi.quarador.music.standard;

import android.app.Activity;
import android.widget.TextView;

/**
 * Its title follows the song title while it has one.
 */
public class WebViewActivity extends Activity {
    public static TextView titleView;
}
