package mobi.quarador.music.standard.domain;

/**
 * The heart count the server keeps for one song; songId is the song's server index.
 */
public class SongStats {
    public String songId;
    public String heartCount;
}
