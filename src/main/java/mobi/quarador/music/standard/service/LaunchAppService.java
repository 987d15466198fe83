package mobi.quarador.music.standard.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by MusicService; it does no work of its own.
 */
public class LaunchAppService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }
}
