/*
 * The kinds a playlist song can be, kept in SongItem.type.
 */
package mobi.quarador.music.aggregate.playlist;

public enum SongType {
    SONG_TYPE_ID,
    SONG_TYPE_URI,
    TYPE_SOUNDCLOUD_LINK,
    TYPE_FROM_REWARD,
    TYPE_MY_MUSIC,
    TYPE_ID,
    TYPE_IN_STREAM,
    TYPE_MYMUSIC_TO_ALBUM,
    TYPE_NO_DEFINE
}
