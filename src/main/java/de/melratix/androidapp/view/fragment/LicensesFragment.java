/*
 * Shows a list of license texts read from the bundled licenses XML resource, with one row per
 * license element, after sending an "About" screen view to Google Analytics. onActivityCreated
 * records the hit and then calls getLicenses, which walks the pull parser event by event and
 * collects the text of each license start tag. The resulting list backs an ArrayAdapter that uses
 * the license_row layout. The title is set again on every resume.
 */
package de.melratix.androidapp.view.fragment;

import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.common.base.Objects;
import com.google.common.io.Closer;
import com.solo.v2.android.R;

import de.melratix.androidapp.view.fragment.base.MelratixListFragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import main.Main;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LicensesFragment extends MelratixListFragment {

	@Override
	public void onResume() {
		super.onResume();
		getActivity().setTitle(R.string.about);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

               GoogleAnalytics analytics = GoogleAnalytics.getInstance(getMelratixBaseActivity());
               Tracker t = analytics.newTracker(Main.GoogleAnalyticsID);
               t.setScreenName("About");
               // Advertising ID collection is switched on only when the shared flag is exactly 1;
               // any other value leaves the tracker at its default.
               if (Main.GoogleAnalyticsShouldEnalbeAdId == 1)
               {
                   t.enableAdvertisingIdCollection(true);
               }
               t.send(new HitBuilders.ScreenViewBuilder().build());

                // If reading the resource throws IOException, no adapter is set and the list stays
                // empty.
                try {
			List<String> licenses = getLicenses();
			setListAdapter(new ArrayAdapter<String>(getActivity(), R.layout.license_row, licenses));
		}
		catch (IOException e) {

		}
		
	}

	private List<String> getLicenses() throws IOException {
		List<String> licenses = new ArrayList<String>();
		Closer closer = Closer.create();
		try {
			XmlResourceParser xpp = getActivity().getResources().getXml(R.xml.licenses);
	
			int eventType = xpp.getEventType();
			// nextText moves the parser to the matching end tag, so the next() below continues
			// after the license element instead of reading its text again.
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if(eventType == XmlPullParser.START_TAG && Objects.equal("license", xpp.getName())) {
					licenses.add(xpp.nextText());
				}
				eventType = xpp.next();
			}
		}
		catch(XmlPullParserException ignored) {
		}
		finally {
			closer.close();
		}
		// A parse error ends the loop, and the licenses collected before it are still returned.
		return licenses;
	}

}
