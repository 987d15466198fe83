/*
 * Stand-in for the Spotify Android SDK's Spotify entry point; not the real SDK. It makes stand-in
 * Players and finishes their sign-in on the main looper: any non-empty access token is taken.
 */
package com.spotify.sdk.android.player;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Spotify {

    private static final Map<Object, List<Player>> players = new HashMap<>();

    public static Player getPlayer(final Config config, Object owner,
                                   final Player.InitializationObserver observer) {
        final Player player = new Player();
        List<Player> owned = players.get(owner);
        if (owned == null) {
            owned = new ArrayList<>();
            players.put(owner, owned);
        }
        owned.add(player);

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (config.accessToken == null || config.accessToken.isEmpty()) {
                    Exception error = new Exception("Login failed: no access token");
                    observer.onError(error);
                    player.loginFailed(error);
                } else {
                    observer.onInitialized(player);
                    player.loggedIn();
                }
            }
        });
        return player;
    }

    public static void destroyPlayer(Object owner) {
        players.remove(owner);
    }
}
