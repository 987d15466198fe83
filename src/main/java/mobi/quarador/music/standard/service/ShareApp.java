package mobi.quarador.music.standard.service;

/**
 * Share targets that get their own intent form.
 */
public enum ShareApp {
    WHATSAPP("com.whatsapp");

    public final String packageName;

    ShareApp(String packageName) {
        this.packageName = packageName;
    }
}
