package mobi.quarador.music.aggregate.playlist;

/**
 * One entry of the playlist: a bundled, stream, Spotify, device or sibling-app song.
 */
public final class SongItem {
    public String packageName;
    public String albumTitle;
    public String songName;
    public boolean selected;
    public boolean liked;
    public int likeCounter;
    public String songUri;
    public String artworkUri;
    public String storeUri;
    public String serverIndex;
    public String filePath;
    public String lyricPath;
    public String lyricUrl;
    public boolean serverAdded;
    public String modifyVersion;
    // "2" radio, "3" Spotify
    public String contentType;
    public int serverSongId;
    // The raw resource id of a bundled song, 0 for the others
    public int songId;
    public int linkedId;
    public boolean fromDevice;
    public boolean fromReward;
    public SongType type;
    public boolean playing;
    public boolean playFailed;
    // The resolved stream of a SoundCloud item, kept by ResolveStreamTask
    public String streamUrl;

    public SongItem(String packageName, String albumTitle, String songName, boolean selected,
                    boolean liked, int likeCounter, String songUri) {
        this.packageName = packageName;
        this.albumTitle = albumTitle;
        this.songName = songName;
        this.selected = selected;
        this.liked = liked;
        this.likeCounter = likeCounter;
        this.songUri = songUri;
    }
}
