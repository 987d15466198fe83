package mobi.quarador.music;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import mobi.quarador.music.standard.MainActivity;
import mobi.quarador.music.standard.service.MusicService;
import mobi.quarador.music.standard.spotify.SpotifyPlayer;
import mobi.quarador.music.standard.util.PlayerController;

/**
 * The host's part of running the app under Robolectric: permissions the user grants, the device's
 * media, and the started services handed to one MusicService.
 */
public final class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public ActivityController<MainActivity> activity;
    public ServiceController<MusicService> service;
    private int startId;

    public AppHost() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A file that exists and a stream can play; any other source fails as on a device.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            String source = sourceOf(dataSource);
            boolean playable = source.startsWith("http://") || source.startsWith("https://") || new File(source).exists();
            return playable ? new ShadowMediaPlayer.MediaInfo(180000, 100) : null;
        });
        // The process-wide singletons outlive a test's application: start them clean.
        PlayerController.instance.stop();
        try {
            Field instance = SpotifyPlayer.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static String sourceOf(DataSource dataSource) {
        try {
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            return (String) field.get(dataSource);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public MainActivity launch(Intent intent) {
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup();
        run();
        return activity.get();
    }

    public MainActivity launch() {
        return launch(new Intent(app, MainActivity.class));
    }

    /**
     * Runs the main thread and hands each started MusicService intent to the service, until none is
     * left. A service that stopped itself is destroyed; the next intent creates it again.
     */
    public void run() {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) {
                return;
            }
            if (!MusicService.class.getName().equals(next.getComponent().getClassName())) {
                continue;
            }
            if (service == null) {
                service = Robolectric.buildService(MusicService.class).create();
            }
            service.withIntent(next).startCommand(0, ++startId);
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
        }
        throw new AssertionError("the service is still being started after 200 intents");
    }

    public void send(String action) {
        app.startService(new Intent(app, MusicService.class).setAction(action));
        run();
    }

    /**
     * Lets time pass on the main thread (progress updates, media preparation), then runs the host.
     */
    public void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        run();
    }

    public void close() {
        if (service != null) {
            service.destroy();
            service = null;
        }
    }
}
