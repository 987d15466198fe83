/*
 * Runs the account helper's blocking POST on an AsyncTask background thread so the network call
 * stays off the main thread.
 */
package mobi.quarador.music.standard.util;

import android.os.AsyncTask;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends the liked-song list to the account server; the answer is not used.
 */
public class SongListUploadTask extends AsyncTask<Void, Void, Void> {
    final SongHeartHelper helper;
    final Map<String, String> params;

    public SongListUploadTask(SongHeartHelper h, Map<String, String> p) {
        helper = h;
        params = p;
    }

    @Override
    protected Void doInBackground(Void... args) {
        // The empty callback drops the answer, and request only logs an IOException, so the task
        // ends the same way either way.
        helper.accountHelper.request(params, new ResponseCallback() {
            @Override
            public void handleResponse(HashMap<String, Object> response) {
            }
        });
        return null;
    }
}
