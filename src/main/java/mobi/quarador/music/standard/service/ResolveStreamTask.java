package mobi.quarador.music.standard.service;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;

import org.json.JSONObject;

import quarador.android.a105dollyparton.R;

import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import mobi.quarador.music.aggregate.playlist.PlaylistManager;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.spotify.RequestHolder;

/**
 * Turns a SoundCloud link into a playable stream and starts playback on it. execute(link,
 * cachedStreamUrl) reuses the cached stream while it is reachable; otherwise it asks the resolve
 * API. When resolving fails the link itself is played, so the player fails through onError.
 */
public class ResolveStreamTask extends AsyncTask<String, Void, String> {
    final MusicService service;
    private String link;
    private JsonObjectRequest request;

    public ResolveStreamTask(MusicService s) {
        service = s;
        // The queue is made here, on the main thread, and kept for the service's lifetime.
        if (service.requestHolder == null) {
            service.requestHolder = new RequestHolder();
            service.requestHolder.requestQueue = Volley.newRequestQueue(service);
        }
    }

    @Override
    protected String doInBackground(String... params) {
        link = params[0];
        String cached = params[1];
        if (!TextUtils.isEmpty(cached) && MusicService.isUrlReachable(cached)) {
            return cached;
        }

        try {
            String url = service.getString(R.string.resolve_url) + "?url=" + URLEncoder.encode(link, "UTF-8");
            RequestFuture<JSONObject> future = RequestFuture.newFuture();
            request = new JsonObjectRequest(Request.Method.GET, url, null, future, future);
            request.setTag("VolleyResolveTag");
            service.requestHolder.requestQueue.add(request);
            return future.get(10, TimeUnit.SECONDS).getString("stream_url");
        } catch (Exception e) {
            Log.e("ResolveStreamTask", "resolve failed: " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(String stream) {
        // The service's destroy cancelled the request: it is gone, and nothing is started.
        if (request != null && request.isCanceled()) {
            return;
        }
        if (stream != null) {
            PlaylistManager.peekInstance().getCurrentSongItem().streamUrl = stream;
            service.player.source = stream;
            SysApplication.getInstance().listenCounter.startStream();
        } else {
            service.player.source = link;
        }
        service.startPlayback();
    }
}
