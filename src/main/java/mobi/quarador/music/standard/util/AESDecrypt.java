package mobi.quarador.music.standard.util;

import android.content.Context;

import java.io.FileDescriptor;

/**
 * Entry to the native decryptor of the bundled songs. That native library ("decrypt") is not part
 * of this source, and no decoder is written here: without the library every decode returns -1.
 */
public final class AESDecrypt {
    private static AESDecrypt instance;
    private static boolean libraryLoaded;
    public Context context;

    static {
        try {
            System.loadLibrary("decrypt");
            libraryLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            libraryLoaded = false;
        }
    }

    public static AESDecrypt getInstance() {
        if (instance == null) {
            instance = new AESDecrypt();
        }
        return instance;
    }

    private native int nativeDecode(String outPath, FileDescriptor fd, int offset, int length);

    /**
     * Decodes length bytes at offset of fd into outPath. Returns -1 on failure, and always when the
     * native library is absent.
     */
    public int decodeFileFdFromJNI(String outPath, FileDescriptor fd, int offset, int length) {
        return libraryLoaded ? nativeDecode(outPath, fd, offset, length) : -1;
    }
}
