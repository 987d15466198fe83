package mobi.quarador.music.standard.service;

import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import mobi.quarador.music.standard.util.Actions;

/**
 * Pauses playback when a call rings or is answered. Playback is not resumed after the call.
 */
public class PhoneCallListener extends PhoneStateListener {
    final MusicService service;

    public PhoneCallListener(MusicService s) {
        service = s;
    }

    @Override
    public void onCallStateChanged(int state, String phoneNumber) {
        if (state == TelephonyManager.CALL_STATE_RINGING || state == TelephonyManager.CALL_STATE_OFFHOOK) {
            Intent intent = new Intent(service, MusicService.class);
            intent.setAction(Actions.PAUSE);
            service.startService(intent);
        }
    }
}
