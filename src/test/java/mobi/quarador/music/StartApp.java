/*
 * Launches the app in AppHost with one Google account on the device and waits for the header to
 * show an account name. It then prints a text view of the screen: the song title, the account,
 * each album with its songs marked playing or failed, the seek times and the play state. It
 * asserts nothing and fails only if something throws.
 */
package mobi.quarador.music;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.widget.ExpandableListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mobi.quarador.music.aggregate.PlaylistScreen;
import mobi.quarador.music.aggregate.playlist.PlaylistManager;
import mobi.quarador.music.aggregate.playlist.SongItem;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.mainView.HeaderLayout;
import mobi.quarador.music.standard.mainView.SeekBarLayout;

/**
 * The start command: launches the app in its host and prints what the screen shows.
 * Run with `mvn -B test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws InterruptedException {
        AppHost host = new AppHost();
        // The device's account; its profile comes from the account server when one runs
        shadowOf(AccountManager.get(host.app)).addAccount(new Account("listener@example.com", "com.google"));
        host.launch();
        // Polls at most 30 times while the account name is empty. Each round advances the host
        // clock by 100 ms and also sleeps 100 ms of real time, so the wait is capped at about 3 s
        // of each.
        for (int i = 0; i < 30 && HeaderLayout.accountNameView.getText().length() == 0; i++) {
            host.advance(100);
            Thread.sleep(100);
        }
        host.advance(3000);

        StringBuilder screen = new StringBuilder("\n=== the app's screen ===\n");
        screen.append("Song: ").append(HeaderLayout.titleView.getText()).append('\n');
        screen.append("Account: ").append(HeaderLayout.accountNameView.getText()).append('\n');
        ExpandableListAdapter adapter = PlaylistScreen.instance.adapter;
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            screen.append("Album: ").append(adapter.getGroup(g)).append('\n');
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                SongItem item = (SongItem) adapter.getChild(g, c);
                // A "  > " prefix marks the playing song and four spaces keep the other names
                // aligned; failed songs end with " (failed)".
                screen.append(item.playing ? "  > " : "    ").append(item.songName)
                        .append(item.playFailed ? " (failed)" : "").append('\n');
            }
        }
        screen.append("Time: ").append(SeekBarLayout.currentTimeView.getText()).append(" / ")
                .append(SeekBarLayout.totalTimeView.getText()).append('\n');
        // Reads the application's playing flag and the playlist's current song, which can differ
        // from the title shown in the header.
        screen.append("State: ").append(SysApplication.getInstance().isPlaying() ? "playing " : "stopped ")
                .append(PlaylistManager.peekInstance().getCurrentSongItem().songName).append('\n');
        System.out.println(screen);
        host.close();
    }
}
