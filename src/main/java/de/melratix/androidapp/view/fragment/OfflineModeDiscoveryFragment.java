/*
 * Shows the static discovery screen used in offline mode and logs a screen view each time its view
 * is created.
 */
package de.melratix.androidapp.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.solo.v2.android.R;

import de.melratix.androidapp.view.fragment.base.MelratixFragment;

import images.Images;

import main.Main;

public class OfflineModeDiscoveryFragment extends MelratixFragment {
	@Override
	public void onResume() {
		super.onResume();
		getActivity().setTitle(getString(R.string.activities_discover_title));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		GoogleAnalytics analytics = GoogleAnalytics.getInstance(getMelratixBaseActivity());
		Tracker t = analytics.newTracker(Main.GoogleAnalyticsID);

		t.setScreenName("Offline Mode Discovery");
		// Advertising-id collection is enabled only when this flag equals 1.
		if(Main.GoogleAnalyticsShouldEnalbeAdId == 1)
		{
			t.enableAdvertisingIdCollection(true);
		}
		t.send(new HitBuilders.ScreenViewBuilder().build());

		// On OutOfMemoryError, Images is told that inflation failed and the layout is inflated
		// once more; a second OutOfMemoryError is not caught and propagates.
		try {
			return inflater.inflate(R.layout.discover_offline, container, false);
		} catch (OutOfMemoryError e) {
			Main.get(Images.class).onOutOfMemory(Images.FailureHint.Inflate);
			return inflater.inflate(R.layout.discover_offline, container, false);
		}
	}
}
