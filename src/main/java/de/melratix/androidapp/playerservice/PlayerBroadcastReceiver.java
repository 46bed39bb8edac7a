/*
 * Turns system broadcasts into state machine messages. Audio becoming noisy while playing sends
 * message 3. Ringing or off-hook sends message 11 and, if the player was playing, sets a flag. A
 * later idle state sends message 3 only while the status is Paused and the flag is set.
 */
package de.melratix.androidapp.playerservice;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import de.melratix.androidapp.util.DaggerBroadcastReceiver;

import javax.inject.Inject;

public class PlayerBroadcastReceiver extends DaggerBroadcastReceiver {

    @Inject
    PlayerStateMachine sm;

    private boolean pausedBecauseOfPhone = false;

    @Override
    protected void handleReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {

            if (sm.getPlayerStatus() == PlayerStatus.Playing) {
                sm.sendMessage(3);
            }
        } else if (action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {

            String phoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

            if (TelephonyManager.EXTRA_STATE_IDLE.equals(phoneState)) {

                if (sm.getPlayerStatus() == PlayerStatus.Paused && pausedBecauseOfPhone) {
                    // Cleared before sending, so a repeated idle broadcast sends nothing more.
                    pausedBecauseOfPhone = false;
                    sm.sendMessage(3);
                }
            } else if (TelephonyManager.EXTRA_STATE_RINGING.equals(phoneState)
                    || TelephonyManager.EXTRA_STATE_OFFHOOK.equals(phoneState)) {

                if (sm.getPlayerStatus() == PlayerStatus.Playing) {
                    pausedBecauseOfPhone = true;
                }
                // Sent on every ringing or off-hook broadcast, whatever the status.
                sm.sendMessage(11);
            }
        }
    }

}
