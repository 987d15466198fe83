/*
 * Once inflated, stores the cover and play/pause buttons in static fields, where
 * SysApplication.updatePlayButton sets their icons. Clicks on both buttons send intents to
 * MusicService. The cover always sends PLAY_PAUSE. The play/pause button sends SKIP_DOWN or
 * PLAY_PAUSE, chosen from the current song and the active player's state.
 */
package mobi.quarador.music.standard.mainView;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import quarador.android.a105dollyparton.R;

import mobi.quarador.music.aggregate.playlist.PlaylistManager;
import mobi.quarador.music.aggregate.playlist.SongItem;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.service.MusicService;
import mobi.quarador.music.standard.service.PlayerType;
import mobi.quarador.music.standard.spotify.SpotifyPlayer;
import mobi.quarador.music.standard.util.Actions;
import mobi.quarador.music.standard.util.PlayerController;

/**
 * The cover and play/pause buttons. The play/pause button is also the service's recovery path: it
 * moves on when the current song failed, or when the app still counts as playing after the active
 * player stopped (its track ended).
 */
public class PlayPanelLayout extends LinearLayout {
    public static ImageButton coverButton;
    public static ImageButton playPauseButton;

    public PlayPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        coverButton = findViewById(R.id.cover_button);
        playPauseButton = findViewById(R.id.play_pause_button);
        coverButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sendToService(Actions.PLAY_PAUSE);
            }
        });
        playPauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SongItem item = PlaylistManager.peekInstance().getCurrentSongItem();
                // Only SPOTIFY asks SpotifyPlayer; NONE and EXO both ask PlayerController.
                boolean playerPlaying = MusicService.getCurrentPlayer() == PlayerType.SPOTIFY
                        ? SpotifyPlayer.peekInstance().playing
                        : PlayerController.instance.isPlaying();
                // Example: the app still counts as playing but the active player reports false, so
                // its track ended and SKIP_DOWN moves on. When both report playing, PLAY_PAUSE is
                // sent. A null item skips the playFailed test.
                if ((item != null && item.playFailed) || (SysApplication.getInstance().isPlaying() && !playerPlaying)) {
                    sendToService(Actions.SKIP_DOWN);
                } else {
                    sendToService(Actions.PLAY_PAUSE);
                }
            }
        });
    }

    private void sendToService(String action) {
        Intent intent = new Intent(getContext(), MusicService.class);
        intent.setAction(action);
        // startService creates MusicService if it is not running, then delivers the intent to it.
        getContext().startService(intent);
    }
}
