/*
 * Once inflated, stores its seek bar and its current and total time labels in static fields, so
 * MusicService can update them without a view reference. The fields stay null until inflation and
 * point to the most recently inflated instance.
 */
package mobi.quarador.music.standard.mainView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import quarador.android.a105dollyparton.R;

/**
 * The seek bar with the current and total time labels; MusicService drives them.
 */
public class SeekBarLayout extends LinearLayout {
    public static SeekBar seekBar;
    public static TextView currentTimeView;
    public static TextView totalTimeView;

    public SeekBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        seekBar = findViewById(R.id.seek_bar);
        currentTimeView = findViewById(R.id.current_time);
        totalTimeView = findViewById(R.id.total_time);
    }
}
