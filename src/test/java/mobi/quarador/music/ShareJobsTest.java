/*
 * Robolectric tests of the share button. start installs four share targets and launches the main
 * activity through AppHost, and open clicks btnShare and captures the popup it shows. copy and
 * share build on open: copy taps the popup's copy-URL row and reads the clipboard, while share
 * picks an app row and returns the intent that was started. The tests check each package's URL,
 * text, MIME type, image and Analytics.lastEvent. start has to run before open, copy or share,
 * because those read main.
 */
package mobi.quarador.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import mobi.quarador.music.aggregate.playlist.PlaylistManager;
import mobi.quarador.music.standard.MainActivity;
import mobi.quarador.music.standard.util.analytics.events.Analytics;
import quarador.android.a105dollyparton.R;

@RunWith(RobolectricTestRunner.class)
public class ShareJobsTest {
    /**
     * Expected URL when the current song adds no path. The tests compare against this value alone
     * or against this value plus "song/N".
     */
    private static final String URL = "https://music.example.com/";
    /**
     * start installs exactly these packages, so shareButtonListsAppsAndCopyUrl expects four rows;
     * adding one here changes that count.
     */
    private static final String[] APPS = {"com.whatsapp", "com.facebook.katana", "com.google.android.gm", "org.example.notes"};
    private final AppHost host = new AppHost();
    private MainActivity main;
    /**
     * open sets this from the latest popup the application shadow recorded, and copy and share
     * read it afterwards to check that the popup closed.
     */
    private PopupWindow popup;

    @After
    public void tearDown() {
        host.close();
    }

    /** The host's stand-in: apps with an activity that takes ACTION_SEND text/plain. */
    private void install(String... packages) throws Exception {
        for (String p : packages) {
            // The target activity is named <package>.Share and its label is the package name
            // itself, so share can find a row by comparing the row's label text with the package.
            ComponentName c = new ComponentName(p, p + ".Share");
            shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(c).nonLocalizedLabel = p;
            IntentFilter f = new IntentFilter(Intent.ACTION_SEND);
            f.addDataType("text/plain");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(c, f);
        }
    }

    /** Starts the app with the four targets; the current song is the stream (no server id). */
    private void start() throws Exception {
        // formFollowsPackageName installs its extra packages before calling this, so they are
        // present at launch beside these four.
        install(APPS);
        main = host.launch();
    }

    private ListView open() {
        main.findViewById(R.id.btnShare).performClick();
        // Each call replaces popup with the newest window. Clicking btnShare must show it at once,
        // since the next line asserts it is showing.
        popup = shadowOf(host.app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup.getContentView().findViewById(R.id.share_list);
    }

    private String copy() {
        open();
        popup.getContentView().findViewById(R.id.copy_url).performClick();
        assertFalse(popup.isShowing());
        ClipboardManager cm = main.getSystemService(ClipboardManager.class);
        // Returns the text of the clipboard's first item; the popup must already be dismissed by
        // the tap.
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    private Intent share(String pkg) {
        ListView list = open();
        // Builds each row's view from the adapter and compares its label with pkg, then clicks the
        // matching row with position and id both set to i. If nothing matches, nothing starts and
        // the component check below fails.
        for (int i = 0; i < list.getCount(); i++) {
            if (pkg.equals(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.label)).getText())) {
                list.performItemClick(null, i, i);
            }
        }
        assertFalse(popup.isShowing());
        // getNextStartedActivity removes the intent from the shadow's queue, so each share call
        // consumes only the intent its own click caused.
        Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals(new ComponentName(pkg, pkg + ".Share"), sent.getComponent());
        return sent;
    }

    private static String stream(Intent sent) {
        // String.valueOf turns a missing EXTRA_STREAM into the string "null" rather than throwing.
        return String.valueOf(sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    private static String drawable(int id) {
        // Uses the numeric id, not the resource name, so the expected URI is in the form
        // .../drawable/ followed by the id's decimal digits.
        return "android.resource://quarador.android.a105dollyparton/drawable/" + id;
    }

    @Test
    public void shareButtonListsAppsAndCopyUrl() throws Exception {
        start();
        ListView list = open();
        assertEquals(4, list.getCount());
        View row = list.getAdapter().getView(0, null, list);
        TextView label = row.findViewById(R.id.label);
        View icon = row.findViewById(R.id.icon);
        // Icons are square at one seventh of the screen width, with integer division: a 1080 px
        // wide screen gives 154 px.
        int side = main.getResources().getDisplayMetrics().widthPixels / 7;
        assertEquals(side, icon.getLayoutParams().width);
        assertEquals(side, icon.getLayoutParams().height);
        assertTrue(icon.getBackground() != null);
        assertTrue(Arrays.asList(APPS).contains(label.getText().toString()));
        // A 12 sp label: at scaledDensity 2 the expected text size is 24 px.
        assertEquals(12 * main.getResources().getDisplayMetrics().scaledDensity, label.getTextSize(), 0.01);
        assertEquals(View.VISIBLE, popup.getContentView().findViewById(R.id.copy_url).getVisibility());
    }

    @Test
    public void copyUrlPutsUrlOnClipboardWithToast() throws Exception {
        start();
        assertEquals(URL, copy());
        assertEquals(main.getString(R.string.copy_url_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsEachAppItsFormAndTracksIt() throws Exception {
        start();
        // The text form is a greeting line with the app name, then the URL on the next line.
        String text = "Listen to " + main.getString(R.string.app_name) + " with me!\n" + URL;
        // Prefix of any content URI under the external images table, which the text-plus-image
        // forms below must use for their image.
        String media = MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/";

        Intent sent = share("com.whatsapp");
        assertEquals("image/*", sent.getType());
        assertEquals(URL, sent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(drawable(R.drawable.gcm_icon), stream(sent));
        assertEquals("Share {SongName=Live Stream, ShareTo=com.whatsapp}", Analytics.lastEvent);

        // The com.facebook.katana package gets plain text with the full message and no image
        // check.
        sent = share("com.facebook.katana");
        assertEquals("text/plain", sent.getType());
        assertEquals(text, sent.getStringExtra(Intent.EXTRA_TEXT));

        // The mail package gets message/rfc822 with the full text and an image from the media
        // store.
        sent = share("com.google.android.gm");
        assertEquals("message/rfc822", sent.getType());
        assertEquals(text, sent.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(stream(sent).startsWith(media));

        sent = share("org.example.notes");
        assertEquals("image/*", sent.getType());
        assertEquals(text, sent.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(stream(sent).startsWith(media));
        assertEquals("Share {SongName=Live Stream, ShareTo=org.example.notes}", Analytics.lastEvent);
    }

    @Test
    public void urlAndImageUsePrefixOnlyWithinServerSongCount() throws Exception {
        start();
        // The last bundled song's id, then a server-added song's id above the count.
        PlaylistManager.peekInstance().getCurrentSongItem().serverIndex = "3";
        // Id 3 adds "song/3" to both the copied and the shared URL, and the image becomes that
        // song's share_song_3 drawable.
        assertEquals(URL + "song/3", copy());
        Intent sent = share("com.whatsapp");
        assertEquals(URL + "song/3", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(drawable(R.drawable.share_song_3), stream(sent));

        PlaylistManager.peekInstance().getCurrentSongItem().serverIndex = "4";
        // Id 4 is above the count, so both fall back to the bare URL and gcm_icon, as for a song
        // with no server id.
        assertEquals(URL, copy());
        sent = share("com.whatsapp");
        assertEquals(URL, sent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(drawable(R.drawable.gcm_icon), stream(sent));
    }

    @Test
    public void formFollowsPackageName() throws Exception {
        install("jp.naver.line.android", "com.skype.raider", "com.android.email", "com.whatsapp.w4b");
        start();
        // The form is chosen by package name alone, since every target here has the same intent
        // filter.
        assertEquals("text/plain", share("jp.naver.line.android").getType());
        assertEquals("text/plain", share("com.skype.raider").getType());
        assertEquals("message/rfc822", share("com.android.email").getType());
        // Only the exact WhatsApp package gets the resource image.
        assertTrue(stream(share("com.whatsapp.w4b")).startsWith("content://media/"));
    }
}
