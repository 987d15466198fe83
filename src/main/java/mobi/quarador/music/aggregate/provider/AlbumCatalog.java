package mobi.quarador.music.aggregate.provider;

/**
 * This app's own album, filled by SysApplication at start.
 */
public final class AlbumCatalog {
    public static final AlbumCatalog instance = new AlbumCatalog();
    public AlbumInfo albumInfo;

    private AlbumCatalog() {
    }
}
