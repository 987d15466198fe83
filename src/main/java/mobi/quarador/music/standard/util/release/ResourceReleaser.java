package mobi.quarador.music.standard.util.release;

import mobi.quarador.music.standard.mainView.HeaderLayout;
import mobi.quarador.music.standard.mainView.PlayPanelLayout;
import mobi.quarador.music.standard.mainView.SeekBarLayout;

/**
 * Drops the views that the main screen layouts hold in static fields, so they do not outlive the
 * screen.
 */
public final class ResourceReleaser {

    public static void release() {
        HeaderLayout.titleView = null;
        HeaderLayout.accountNameView = null;
        PlayPanelLayout.coverButton = null;
        PlayPanelLayout.playPauseButton = null;
        SeekBarLayout.seekBar = null;
        SeekBarLayout.currentTimeView = null;
        SeekBarLayout.totalTimeView = null;
    }
}
