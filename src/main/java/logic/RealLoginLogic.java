/*
 * Handles login outcomes by showing alert dialogs built from string resources, or by navigating to
 * the sidebar home activity. Each method needs a live FragmentActivity, which supplies the
 * resources, hosts the dialog, or starts the next screen.
 */
package logic;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.solo.v2.android.R;

import de.melratix.androidapp.view.activity.SidebarActivity;
import de.melratix.androidapp.view.fragment.MyAlertDialogFragment;

public class RealLoginLogic implements LoginLogic {
  @Override public void showOfflineDialog(FragmentActivity activity) {
    // The message text comes from resources, while the title is passed as a resource id.
    String message = activity.getString(R.string.login_failed_dialog_no_internet_message);

    MyAlertDialogFragment.newInstance(R.string.login_failed_dialog_no_internet_title, message).show(activity);
  }

  @Override public void showLoginFailedDialog(FragmentActivity activity, String message) {
    // The caller's message is shown as given; only the title comes from resources.
    MyAlertDialogFragment.newInstance(R.string.login_failed_dialog_title, message).show(activity);
  }

  @Override public void showSubscriptionExpiredDialog(FragmentActivity activity) {
    String message = activity.getString(R.string.login_failed_subscription_expired_message);

    MyAlertDialogFragment.newInstance(R.string.login_failed_subscription_expired_title, message).show(activity);
  }

  @Override public void showHomeActivityAndFinish(FragmentActivity activity) {

    Intent intent = new Intent(activity, SidebarActivity.class);
    // CLEAR_TOP closes any activities above an existing sidebar instance in the task, and finish()
    // then closes the calling activity.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // Passes 0 under the "upsell/signupOverlay" extra for the home activity to read.
    intent.putExtra("upsell/signupOverlay", 0);
    activity.startActivity(intent);

    activity.finish();
  }
}
