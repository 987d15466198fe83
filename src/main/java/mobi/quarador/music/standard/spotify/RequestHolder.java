package mobi.quarador.music.standard.spotify;

import com.android.volley.RequestQueue;

/**
 * Holds the Volley queue of the service's link-resolve requests.
 */
public class RequestHolder {
    public RequestQueue requestQueue;
}
