/*
 * A support-library Loader whose constructor asks the application context to inject the new
 * instance; it throws ClassCastException if that context is not an Injector.
 */
package de.melratix.androidapp.view.util;

import android.content.Context;
import android.support.v4.content.Loader;

import de.melratix.androidapp.util.Injector;

public class DaggerLoader<D> extends Loader<D> {
	
	public DaggerLoader(Context context) {
		super(context);
		((Injector) context.getApplicationContext()).inject(this);
	}

}
