/*
 * Holds one album's package name, title and song names; SysApplication builds the app's own album
 * from the ServerSong values.
 */
package mobi.quarador.music.aggregate.provider;

import java.util.List;

public final class AlbumInfo {
    public final String packageName;
    public final String albumTitle;
    public final List<String> songs;

    public AlbumInfo(String packageName, String albumTitle, List<String> songs) {
        this.packageName = packageName;
        this.albumTitle = albumTitle;
        this.songs = songs;
    }
}
