/*
 * Turns hardware media button presses into player state machine messages.
 */
package de.melratix.androidapp.playerservice;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.google.common.collect.ImmutableMap;

import de.melratix.androidapp.util.DaggerBroadcastReceiver;

import java.util.Map;

import javax.inject.Inject;

public class RemoteControlReceiver extends DaggerBroadcastReceiver
{
	private static final String TAG = RemoteControlReceiver.class.getSimpleName();
    // media key code -> state machine message (3 = play/pause, 1 = next, 2 = previous)
    private static final Map<Integer, Integer> EVENTS = new ImmutableMap.Builder<Integer, Integer>()
            .put(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 3)
            .put(KeyEvent.KEYCODE_MEDIA_PLAY, 3)
            .put(KeyEvent.KEYCODE_MEDIA_PAUSE, 3)
            .put(KeyEvent.KEYCODE_MEDIA_STOP, 3)
            .put(KeyEvent.KEYCODE_MEDIA_NEXT, 1)
            .put(KeyEvent.KEYCODE_MEDIA_PREVIOUS, 2)
            .build(); 

	@Inject
	PlayerStateMachine sm;

	@Override
	protected void handleReceive(Context context, Intent intent) {
		if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {

			KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			// Only the key release is handled, so one press sends one message rather than two.
			if (event.getAction() == KeyEvent.ACTION_UP) {
                // Play, pause and stop all map to the play/pause toggle, so each flips the state;
                // pressing pause while paused resumes. Unmapped keys are ignored.
                Integer playerEvent = EVENTS.get(event.getKeyCode());
                if (playerEvent != null)
                {
                    sm.sendMessage(playerEvent);
                }
			}
		}
	}
}
