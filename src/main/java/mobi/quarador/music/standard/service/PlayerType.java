/*
 * The active player. PlayPanelLayout asks SpotifyPlayer for its state only when this is SPOTIFY.
 */
package mobi.quarador.music.standard.service;

public enum PlayerType {
    NONE,
    EXO,
    SPOTIFY
}
