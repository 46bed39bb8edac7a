/*
 * Wraps an Otto bus that must be used on the main thread so that it can be called from any thread.
 * Calls made on the main thread go straight to Otto. Calls from other threads become messages to a
 * main-looper Handler, so they return before the post or registration has taken effect.
 */
package de.melratix.androidapp.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.squareup.otto.ThreadEnforcer;

import events.Bus;

public class MainLooperAsyncBus implements Bus {

	private final com.squareup.otto.Bus bus;

	public MainLooperAsyncBus(String identifier) {
		this.bus = new com.squareup.otto.Bus(ThreadEnforcer.MAIN, identifier);
	}

	private final Handler mainThread = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
            try {
                // Codes 0, 1 and 2 match those sent by post, register and unregister below; a
                // RuntimeException from Otto is caught here because no caller is waiting for it.
                switch (msg.what) {
                    case 0:
                        bus.post(msg.obj);
                        break;
                    case 1:
                        bus.register(msg.obj);
                        break;
                    case 2:
                        bus.unregister(msg.obj);
                        break;
                }
            }
            catch (final RuntimeException ex) {
                // delivery errors are ignored
            }
		}
	};

    @Override
	public void post(Object event) {
        try {
            if (Looper.myLooper() != Looper.getMainLooper()) {
				// Null is rejected before queuing, and this exception and any other raised while
				// posting are caught below, so post never throws to its caller.
				if(null == event)
					throw new Exception("Bus.post does not take in null objects");
                Message m = mainThread.obtainMessage(0, event);
                mainThread.sendMessage(m);
            }
			else {
                bus.post(event);
            }
        }
        catch (final Exception anyEx) {
        }
	}

	@Override
	public void register(Object object) {
        // Unlike post, register and unregister have no catch, so on the main thread Otto's
        // exceptions reach the caller.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Message m = mainThread.obtainMessage(1, object);
            mainThread.sendMessage(m);
        }
		else {
            bus.register(object);
        }
	}

	@Override
	public void unregister(Object object) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Message m = mainThread.obtainMessage(2, object);
            mainThread.sendMessage(m);
        }
		else {
            bus.unregister(object);
        }
	}
}
