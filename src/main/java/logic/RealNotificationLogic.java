/*
 * Throttles background checks for a pending notification. When a check returns one, it keeps the
 * notification in memory and posts a ShowNotification event. The last check time is persisted as
 * an epoch-millisecond string in a per-class settings scope.
 * triggerPeriodicNotificationCheckAsNecessary re-posts the event for a notification already held,
 * or, once 300 seconds have passed, starts a NotificationCheck task whose onPostExecute stores the
 * result and posts the event. showNotification then opens an activity for the held notification.
 * The last two methods launch another application and finish the caller.
 */
package logic;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;

import com.solo.v2.android.R;

import configuration.ApplicationConfiguration;

import de.melratix.androidapp.model.AuthenticationManager;
import de.melratix.androidapp.model.api.MelratixApi;
import de.melratix.androidapp.view.activity.NotificationActivity;

import domain.models.Notification;
import domain.util.TimeProvider;

import events.Bus;
import events.ShowNotification;

import javax.inject.Inject;

import main.Main;

import misc.Platform;

import online.Connectivity;

import org.joda.time.DateTime;
import org.joda.time.Seconds;

import settings.PersistentSettings;
import settings.Settings;

public class RealNotificationLogic implements NotificationLogic
{
  /**
   * 300 seconds, so at most one periodic check every five minutes.
   */
  private final Seconds zaNotificationCheckInterval = Seconds.seconds(300);
  /**
   * Kept only in memory. It is set by a completed check and never cleared here, so once it is set,
   * every later trigger re-posts the event instead of checking again.
   */
  private Notification notification;

  @Inject private MelratixApi api;
  @Inject private TimeProvider timeProvider;
  @Inject private PersistentSettings persistentSettings;
  @Inject private Bus bus;
  @Inject private ApplicationConfiguration applicationConfiguration;
  @Inject private AuthenticationManager authenticationManager;
  @Inject private Platform platform;
  @Inject private Connectivity connectivity;

  @Override
  public void triggerNotificationCheckNow()
  {
    // Forget the last check date so that the periodic check runs right away.
    settings().remove("check_za_notification");
    // With the stored time gone, the last check reads as the epoch. The check then runs unless a
    // notification is already held or no target package is configured.
    triggerPeriodicNotificationCheckAsNecessary();
  }

  private Settings settings()
  {
    return persistentSettings.forSubScope(RealNotificationLogic.class);
  }

  @Override
  public void triggerPeriodicNotificationCheckAsNecessary()
  {
    // Any failure, such as an unparsable stored time, is swallowed, so callers never see an
    // exception.
    try
    {
      if (hasNotification())
        postShowNotificationEvent();
      else if (isTimeForAnotherPeriodicCheck())
        executeNotificationCheckAsynchronously();
    }
    catch (Throwable t)
    {
      // Ignore
    }
  }

  private boolean hasNotification()
  {
    return notification != null;
  }

  private void postShowNotificationEvent()
  {
    bus.post(new ShowNotification());
  }

  private boolean isTimeForAnotherPeriodicCheck()
  {
    DateTime lastNotificationCheck = getLastNotificationCheck();
    // Example: a last check at 1,000,000 ms gives a next-check time of 1,300,000 ms, and a check
    // runs only when now is strictly after that.
    DateTime delayBeforeNextCheck = lastNotificationCheck.plus(zaNotificationCheckInterval);

    return delayBeforeNextCheck.isBefore(now());
  }

  private DateTime getLastNotificationCheck()
  {
    // A missing value defaults to "0", the epoch, so the first check is due at once.
    return new DateTime(Long.parseLong(settings().get("check_za_notification", "0")));
  }

  private DateTime now()
  {
    return timeProvider.getTime();
  }

  private void executeNotificationCheckAsynchronously()
  {
    String packageName = applicationConfiguration.export_target_package();

    // With no target package configured, no check runs and the last-check time is left untouched.
    if (TextUtils.isEmpty(packageName))
      return;

    // The time is stamped before the task starts, so a check that fails or finds nothing still
    // waits a full interval before the next one.
    setLastNotificationCheck();

    new NotificationCheck().execute();
  }

  private void setLastNotificationCheck()
  {
    settings().set("check_za_notification", Long.toString(now().getMillis()));
  }

  private class NotificationCheck extends AsyncTask<Void, Void, Notification>
  {
    @Override
    protected Notification doInBackground(Void... voids)
    {
      try
      {
        // A null result, whether from a skipped fetch or a thrown error, leaves the held
        // notification unchanged.
        if (shouldRetrieveNotificationFromMelratixApi())
          return api.retrievePendingNotification(determineZaAppStatus());
      }
      catch (Throwable t)
      {
        // Ignore
      }

      return null;
    }

    /**
     * Fetches only when online. Beyond that it fetches for a user with the given partner value,
     * checked first so it covers logged-in users, or when nobody is logged in.
     */
    private boolean shouldRetrieveNotificationFromMelratixApi()
    {
      if (!connectivity.isOnline())
        return false;

      if (authenticationManager.hasUserWithPartnerValue("exact_mobile"))
        return true;

      if (!authenticationManager.isLoggedIn())
        return true;

      return false;
    }

    /**
     * Reports NOT_INSTALLED when no target package is configured; otherwise it asks the platform
     * whether that package is installed.
     */
    private MelratixApi.ZaAppStatus determineZaAppStatus()
    {
      String packageName = applicationConfiguration.export_target_package();

      if (TextUtils.isEmpty(packageName))
        return MelratixApi.ZaAppStatus.NOT_INSTALLED;

      boolean appIsInstalled = platform.isAppInstalled(packageName);

      return appIsInstalled ? MelratixApi.ZaAppStatus.INSTALLED : MelratixApi.ZaAppStatus.NOT_INSTALLED;
    }

    @Override
    protected void onPostExecute(Notification notification)
    {
      // Runs on the UI thread. The notification is stored before the event is posted, so
      // subscribers reacting to the event find it already set.
      if (notification != null)
      {
        RealNotificationLogic.this.notification = notification;
        bus.post(new ShowNotification());
      }
    }
  }

  @Override public void showNotification(Context activityContext)
  {
    // Passes the held notification as is, which is null until a check has completed with a result.
    Intent intent = NotificationActivity.createLaunchIntent(activityContext, notification);
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    activityContext.startActivity(intent);
  }

  @Override public void openApplicationViaUrl(String url, ActionBarActivity activity) {
    // The activity is started and the caller finished only when the platform resolves an intent
    // for the URL; otherwise nothing happens.
    Intent intent = Main.get(Platform.class).getViewIntentForUrl(url);

    if (intent != null) {
      activity.startActivity(intent);
      activity.finish();
    }
  }

  @Override public void openApplicationViaPackageName(ActionBarActivity activity) {
    // The target package comes from a string resource here, not from the injected configuration
    // that the checks use.
    Intent intent = Main.get(Platform.class).getLaunchIntentForApplication(activity.getString(R.string.export_target_package));

    if (intent != null) {
      activity.startActivity(intent);
      activity.finish();
    }
  }
}
