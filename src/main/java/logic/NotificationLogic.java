/*
 * Contract for checking for pending notifications, showing one, and handing off to another
 * application by URL or by package name.
 */
package logic;

import android.content.Context;
import android.support.v7.app.ActionBarActivity;

public interface NotificationLogic {

  void triggerNotificationCheckNow();
  void triggerPeriodicNotificationCheckAsNecessary();
  void showNotification(Context context);
  void openApplicationViaUrl(String url, ActionBarActivity activity);
  void openApplicationViaPackageName(ActionBarActivity activity);


}
