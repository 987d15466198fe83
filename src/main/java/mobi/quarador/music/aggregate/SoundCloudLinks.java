/*
 * Tests a link for SoundCloud by substring match; null gives false.
 */
package mobi.quarador.music.aggregate;

public final class SoundCloudLinks {

    private SoundCloudLinks() {
    }

    public static boolean isSoundCloudLink(String link) {
        return link != null && link.contains("soundcloud.com");
    }
}
