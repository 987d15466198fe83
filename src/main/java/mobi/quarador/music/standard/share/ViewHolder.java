package mobi.quarador.music.standard.share;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * The views of one share row, kept as the row's tag by ShareAdapter.
 */
final class ViewHolder {
    final ShareAdapter adapter;
    TextView label;
    ImageView icon;

    ViewHolder(ShareAdapter sa) {
        adapter = sa;
    }
}
