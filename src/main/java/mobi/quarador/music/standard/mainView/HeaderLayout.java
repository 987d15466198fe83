/*
 * The main screen's header. Once inflated, it stores its title and account name views in static
 * fields so other code can update them. It fills the account name from the default preferences
 * through AccountHelper.
 */
package mobi.quarador.music.standard.mainView;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import quarador.android.a105dollyparton.R;

import mobi.quarador.music.standard.util.AccountHelper;

/**
 * The main screen's header: the song title and the account's display name.
 */
public class HeaderLayout extends LinearLayout {
    public static TextView titleView;
    public static TextView accountNameView;

    public HeaderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The static fields point to the most recently inflated header and stay null until one is
        // inflated.
        titleView = findViewById(R.id.header_title);
        accountNameView = findViewById(R.id.header_account);
        accountNameView.setText(AccountHelper.getDisplayName(PreferenceManager.getDefaultSharedPreferences(getContext())));
    }
}
