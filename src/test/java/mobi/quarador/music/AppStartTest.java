/*
 * Launches the app once through AppHost and checks the first start end to end. It checks the
 * playlist screen's first album and song, then, after a second of main-thread time, which song
 * playback settles on. It also checks how that song shows in the header, the player and the
 * application.
 */
package mobi.quarador.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mobi.quarador.music.aggregate.PlaylistScreen;
import mobi.quarador.music.aggregate.playlist.PlaylistManager;
import mobi.quarador.music.aggregate.playlist.SongItem;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.mainView.HeaderLayout;
import mobi.quarador.music.standard.util.PlayerController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * Each test builds a new host, which resets the player singletons and installs the media rule
     * that only existing files and http(s) sources prepare.
     */
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        // Destroys the service the host still holds, so its state does not carry into the next
        // test.
        host.close();
    }

    @Test
    public void startShowsPlaylistAndPlaysFirstSongThatCanPlay() {
        host.launch();
        assertEquals("First Album", PlaylistScreen.instance.adapter.getGroup(0));
        assertEquals("Track 01", ((SongItem) PlaylistScreen.instance.adapter.getChild(0, 0)).songName);

        // One second lets each tried song prepare or fail in turn before the current item is read.
        host.advance(1000);
        // The bundled songs can't be decoded here: each fails and the next one is tried.
        SongItem current = PlaylistManager.peekInstance().getCurrentSongItem();
        assertEquals("Live Stream", current.songName);
        assertEquals("Live Stream", HeaderLayout.titleView.getText().toString());
        assertTrue(PlayerController.instance.isPlaying());
        assertTrue(SysApplication.getInstance().isPlaying());
        // Indexes 0 to 2 are the first album's three songs; each must be flagged failed, since the
        // stream after them is what plays.
        for (int i = 0; i < 3; i++) {
            assertTrue(PlaylistManager.peekInstance().playlist.get(i).playFailed);
        }
    }
}
