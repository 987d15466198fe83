/*
 * Four constants naming which way a skip moves, NONE among them.
 */
package mobi.quarador.music.standard.service;

public enum SkipDirection {
    UP,
    DOWN,
    ASSIGNED,
    NONE
}
