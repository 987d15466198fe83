/*
 * Intent action strings kept in one place so that senders and receivers use the same values; each
 * value must stay distinct, since receivers tell actions apart by string equality.
 */
package mobi.quarador.music.standard.util;

/**
 * Intent actions handled by MusicService. PLAYBACK_STARTED is a suffix: it is broadcast as
 * getPackageName() + PLAYBACK_STARTED.
 */
public final class Actions {
    public static final String PLAY_PAUSE = "mobi.quarador.music.action.PLAY_PAUSE";
    public static final String SKIP_UP = "mobi.quarador.music.action.SKIP_UP";
    public static final String SKIP_DOWN = "mobi.quarador.music.action.SKIP_DOWN";
    public static final String SHOW_NOTIFICATION = "mobi.quarador.music.action.SHOW_NOTIFICATION";
    public static final String UPDATE_NOTIFICATION = "mobi.quarador.music.action.UPDATE_NOTIFICATION";
    public static final String PLAY_ASSIGNED = "mobi.quarador.music.action.PLAY_ASSIGNED";
    public static final String PAUSE = "mobi.quarador.music.action.PAUSE";
    public static final String STOP = "mobi.quarador.music.action.STOP";
    public static final String NOTIFY_BUTTON = "mobi.quarador.music.action.NOTIFY_BUTTON";
    public static final String EXIT = "mobi.quarador.music.action.EXIT";
    public static final String START = "mobi.quarador.music.action.START";
    /**
     * With its leading dot, appending it to a package name such as "a.b" gives
     * "a.b.PLAYBACK_STARTED".
     */
    public static final String PLAYBACK_STARTED = ".PLAYBACK_STARTED";
}
