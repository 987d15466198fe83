/*
 * Audio focus states of SpotifyPlayer; NONE until the first focus change.
 */
package mobi.quarador.music.standard.spotify;

enum FocusState {
    NONE,
    NO_FOCUS_NO_DUCK,
    NO_FOCUS_CAN_DUCK,
    FOCUSED
}
