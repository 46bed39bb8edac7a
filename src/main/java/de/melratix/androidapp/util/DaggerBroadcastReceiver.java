/*
 * Injects a receiver's fields on each broadcast and then calls handleReceive for subclasses to
 * override; the application object must implement Injector or the cast throws.
 */
package de.melratix.androidapp.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class DaggerBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(final Context context, final Intent intent) {
		((Injector) context.getApplicationContext()).inject(this);
		handleReceive(context, intent);
	}

	protected void handleReceive(final Context context, final Intent intent) {
	}
}
