/*
 * A settings row that shows the feedback address. When its button is pressed, it opens a mailto
 * link with a fixed subject and a body holding the user's email, the app's package name and
 * version, and the device maker, model and OS release. If no installed app handles the link, a
 * toast shows the address instead.
 */
package de.melratix.androidapp.view.fragment.settings;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Toast;

import com.solo.v2.android.R;

import de.melratix.androidapp.model.domain.User;
import de.melratix.androidapp.view.preferences.ButtonPreference;

class SendFeedback extends ButtonPreference
{

	private UserSettingsFragment userSettingsFragment;

	public SendFeedback(final UserSettingsFragment userSettingsFragment, final String feedbackEmail, final User user)
	{

		// The arguments are the title, the feedback address as the summary, and the button label.
		super(userSettingsFragment.getString(R.string.contact_support), feedbackEmail, userSettingsFragment.getString(R.string.email), new View.OnClickListener()
		{
			public void onClick(View v)
			{
				final String subject = userSettingsFragment.getString(R.string.feedback_subject);
				final String message = buildFeedbackMessage(user.getEmail(), userSettingsFragment.getActivity());

				// Subject and body are percent-encoded, so the newlines, spaces and ampersands in
				// them do not break the mailto query.
				final Intent emailIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(
						"mailto:"
								+ feedbackEmail + "?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(message)));
				try
				{
					userSettingsFragment.startActivity(emailIntent);
				}
				catch (ActivityNotFoundException ex)
				{
					Toast.makeText(userSettingsFragment.getActivity(), feedbackEmail, Toast.LENGTH_LONG).show();
				}
			}
		});

		this.userSettingsFragment = userSettingsFragment;
	}

	private static String buildFeedbackMessage(String user, final FragmentActivity activity)
	{

		final String packageName, packageVersion, packageVersionCode;

		final String[] packageInfo;

		packageInfo = getApplicationData(activity);
		packageName = packageInfo[0];
		packageVersion = packageInfo[1];
		packageVersionCode = packageInfo[2];

		final StringBuilder message = new StringBuilder();

		// The body starts with two newlines before the diagnostics, e.g. Username, App, then App
		// Version: 1.2 (12), then Handset: maker model (OS:release).
		message.append("\n\nUsername: ").append(user);
		message.append("\nApp: ").append(packageName);
		message.append("\nApp Version: ").append(packageVersion).append(" (").append(packageVersionCode);
		message.append(")").append("\nHandset: ").append(Build.MANUFACTURER).append(" ").append(Build.MODEL).append(" (OS:")
				.append(Build.VERSION.RELEASE).append(")");

		return message.toString();
	}

	/**
	 * Returns the application's package name, version name and version code from the package manager
	 * 
	 * @return String[3] : 0 = pkgName 1 = pkgVersion 2 = pkgVersionCode
	 */
	private static String[] getApplicationData(final FragmentActivity activity)
	{

		// These empty strings are kept if the package lookup fails, so the body then shows blank
		// app fields.
		String pkgName = "";
		String pkgVersion = "";
		String pkgVersionCode = "";

		try
		{
			final PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(
					activity.getPackageName(), PackageManager.GET_META_DATA);

			pkgName = packageInfo.packageName;
			pkgVersion = packageInfo.versionName;
			pkgVersionCode = Integer.toString(packageInfo.versionCode);
		}
		catch (final PackageManager.NameNotFoundException e)
		{
		}

		return new String[] { pkgName, pkgVersion, pkgVersionCode };
	}

}
