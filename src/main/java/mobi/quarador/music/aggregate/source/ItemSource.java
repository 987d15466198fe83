/*
 * Integer codes for where a SourceItem song comes from.
 */
package mobi.quarador.music.aggregate.source;

public final class ItemSource {
    public static final int TYPE_EMU_APP = 1;
    public static final int TYPE_SOUNDCLOUD = 2;

    private ItemSource() {
    }
}
