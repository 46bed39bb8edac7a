/*
 * A settings row with a button that opens device management. On click, it hands the api to
 * DeviceManagementFragment through a static field and swaps that fragment into the fragment
 * container, sliding in from the right and back out on return.
 */
package de.melratix.androidapp.view.fragment.settings;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.solo.v2.android.R;

import de.melratix.androidapp.model.api.MelratixApi;
import de.melratix.androidapp.view.fragment.DeviceManagementFragment;
import de.melratix.androidapp.view.preferences.ButtonPreference;

public class DeviceManagement extends ButtonPreference {

	public DeviceManagement(final UserSettingsFragment context, final MelratixApi api)
	{
		super(
				context.getString(R.string.device_management),
				context.getString(R.string.device_management_summary),
				context.getString(R.string.Manage),
				new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
                        // Set before the fragment is created, since Fragment.instantiate is given
                        // no arguments that could carry it.
                        DeviceManagementFragment.api = api;

						String fragmentClassName = DeviceManagementFragment.class.getName();
						FragmentActivity activity = context.getActivity();
		        		Fragment frag = Fragment.instantiate(activity, fragmentClassName);

						// Adding to the back stack under the class name lets the back key return
						// to the settings screen.
						activity.getSupportFragmentManager().beginTransaction()
								.setCustomAnimations(
										R.anim.slide_in_right,
										R.anim.slide_out_left,
										R.anim.slide_in_left,
										R.anim.slide_out_right)
										.replace(R.id.fragment_container, frag)
										.addToBackStack(fragmentClassName)
										.commit();
					}
				});
	}
}
