/*
 * The two playback modes, basic and radio.
 */
package mobi.quarador.music.standard.service;

public enum PlayMode {
    BASIC,
    RADIO
}
