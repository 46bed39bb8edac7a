package de.melratix.androidapp.util;

import android.app.Service;

/**
 * Base of the app's services: fills their injectable fields in onCreate, through the
 * application's Injector, as DaggerBroadcastReceiver does for receivers.
 */
public abstract class MelratixService2 extends Service {

	@Override
	public void onCreate() {
		super.onCreate();
		((Injector) getApplicationContext()).inject(this);
	}
}
