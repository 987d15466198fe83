/*
 * The kinds of SpotifyEvent. MainActivity posts LOGIN_NG when the login returns no token.
 */
package mobi.quarador.music.standard.event;

public enum SpotifyEventType {
    LOGIN_OK,
    LOGIN_NG,
    AUTH_OK,
    AUTH_NG,
    END_OF_CONTEXT
}
