package mobi.quarador.music.aggregate.source;

/**
 * A song offered by an EMU app or SoundCloud, added with PlaylistManager.addEmuItems.
 */
public final class SourceItem {
    public int sourceType;
    public String appSongName;
    public String soundCloudTitle;
    public String uri;
    public String artworkUri;
    public String storeUri;
}
