package mobi.quarador.music.standard;

import android.app.Activity;

/**
 * Opened by the notification's sticker. artState 0 lets the notification button act while the
 * service waits after a pause.
 */
public class ArticonActivity extends Activity {
    public static int artState;
}
