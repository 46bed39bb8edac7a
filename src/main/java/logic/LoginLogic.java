/*
 * Contract for what happens after a login attempt: a failure dialog, or moving on to the home
 * screen.
 */
package logic;

import android.support.v4.app.FragmentActivity;

public interface LoginLogic {
  void showOfflineDialog(FragmentActivity activity);
  void showLoginFailedDialog(FragmentActivity activity, String message);
  void showSubscriptionExpiredDialog(FragmentActivity activity);
  void showHomeActivityAndFinish(FragmentActivity activity);
}
