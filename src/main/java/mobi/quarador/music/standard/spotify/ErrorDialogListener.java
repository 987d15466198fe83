/*
 * Handles the error dialog's OK button; the body is empty, so clicking only closes the dialog.
 */
package mobi.quarador.music.standard.spotify;

import android.content.DialogInterface;

final class ErrorDialogListener implements DialogInterface.OnClickListener {

    final SpotifyPlayer player;

    ErrorDialogListener(SpotifyPlayer p) {
        player = p;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
