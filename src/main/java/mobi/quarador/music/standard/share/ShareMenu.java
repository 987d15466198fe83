package mobi.quarador.music.standard.share;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.widget.ImageButton;

import quarador.android.a105dollyparton.R;

import java.util.List;

import mobi.quarador.music.aggregate.playlist.PlaylistManager;
import mobi.quarador.music.standard.model.ShareTarget;

/**
 * Holds the share popup's targets and the two url strings used by the click listeners; it also
 * looks up the share and browser-home buttons in the activity.
 */
public final class ShareMenu {
    private PlaylistManager musicState;
    Context context;
    public List<ShareTarget> targets;
    String urlPrefix;
    String urlDefault;
    private ImageButton shareButton;
    private ImageButton browserHomeButton;
    public int screenWidth;
    private Handler handler;

    public ShareMenu(Context c, Activity activity) {
        context = c;
        musicState = PlaylistManager.peekInstance();
        shareButton = activity.findViewById(R.id.btnShare);
        browserHomeButton = activity.findViewById(R.id.btnBrowserHome);
        // The no-argument Handler is bound to the Looper of the thread running this constructor.
        handler = new Handler();
        urlPrefix = context.getResources().getString(R.string.share_song_url_prefix);
        // Used instead of urlPrefix + songId when the song id is above the ServerSong count.
        urlDefault = context.getResources().getString(R.string.share_song_url_default);
    }
}
