/*
 * On creation, installs OkHttp as the process-wide URL stream handler factory, so every
 * java.net.URL connection goes through OkHttp.
 */
package de.melratix.androidapp;

import android.app.Application;

import com.squareup.okhttp.OkHttpClient;

import de.melratix.androidapp.util.Injector;

import java.net.URL;

/**
 * The android application, responsible for injecting all references.
 */
@Deprecated
public abstract class InjectedApplication extends Application implements Injector {

	@Override
	public void onCreate() {
		super.onCreate();
		URL.setURLStreamHandlerFactory(new OkHttpClient());
	}

}
