package mobi.quarador.music.standard.event;

/**
 * Posted on the default EventBus when a Spotify login, auth or playback context changes.
 */
public class SpotifyEvent {
    public final SpotifyEventType type;

    public SpotifyEvent(SpotifyEventType type) {
        this.type = type;
    }
}
