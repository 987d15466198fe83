package mobi.quarador.music.standard.util;

import java.util.HashMap;

/**
 * Receives the account server's answer, a JSON object read into a map.
 */
public interface ResponseCallback {
    void handleResponse(HashMap<String, Object> response);
}
