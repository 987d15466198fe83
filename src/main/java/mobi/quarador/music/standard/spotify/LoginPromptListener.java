/*
 * Clears loginPromptShown when the login prompt's button is pressed, letting showLoginPrompt
 * display the dialog again later.
 */
package mobi.quarador.music.standard.spotify;

import android.content.DialogInterface;

final class LoginPromptListener implements DialogInterface.OnClickListener {

    final SpotifyPlayer player;

    LoginPromptListener(SpotifyPlayer p) {
        player = p;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        player.loginPromptShown = false;
    }
}
