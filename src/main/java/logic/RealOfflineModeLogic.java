/*
 * Decides, at most once every five minutes, whether the offline-mode screen must be shown, and
 * launches that screen on request. The last check time and the time offline mode was enabled are
 * both stored as epoch-millisecond strings in a per-class settings scope. A check does anything
 * only while the UI settings report offline mode as active. In that case it raises the flag and
 * posts the event when the user's subscription has ended or 21 days have passed since enablement.
 * initialize and shutdown attach the instance to the bus and detach it.
 */
package logic;

import android.content.Intent;
import android.support.v7.app.ActionBarActivity;

import com.solo.v2.android.R;
import com.squareup.otto.Produce;

import de.melratix.androidapp.model.AuthenticationManager;
import de.melratix.androidapp.view.activity.OfflineModeActivity;

import dependencies.Dependencies;

import domain.util.TimeProvider;

import events.Bus;
import events.ShowOfflineModeActivityEvent;

import javax.inject.Inject;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Minutes;

import settings.PersistentSettings;
import settings.Settings;
import settings.UiSettings;

public class RealOfflineModeLogic implements Dependencies.Component, OfflineModeLogic
{
  @Inject private PersistentSettings persistentSettings;
  @Inject private AuthenticationManager authenticationManager;
  @Inject private Bus bus;
  @Inject private TimeProvider timeProvider;
  @Inject private UiSettings uiSettings;

  @SuppressWarnings("UnusedDeclaration")
  private boolean showOfflineModeActivity;
  private final Minutes offlineModeCheckInterval = Minutes.minutes(5);
  private final Days offlineModeValidityPeriod = Days.days(21);

  private Settings settings()
  {
    return persistentSettings.forSubScope(RealOfflineModeLogic.class);
  }

  private boolean offlineModeValidityExpired()
  {
    // Example: enabled at day 0, it counts as expired once day 21 has passed. With no enable time
    // stored, the start is the epoch, so it reads as expired.
    return getOfflineModeEnabledDate().plus(offlineModeValidityPeriod).isBeforeNow();
  }

  private DateTime now() { return timeProvider.getTime(); }

  private DateTime getLastOfflineModeCheck()
  {
    return new DateTime(Long.parseLong(settings().get("offline_mode_check", "0")));
  }

  private DateTime getOfflineModeEnabledDate()
  {
    return new DateTime(Long.parseLong(settings().get("offline_mode_enabled", "0")));
  }

  private boolean subscriptionValidUntilLiesInThePast()
  {
    // Assumes getUser() returns a user whose validity date is set, since neither is checked for
    // null.
    DateTime subscriptionValidUntil = authenticationManager.getUser().getValidUntil();
    return subscriptionValidUntil.isBeforeNow();
  }

  @Override public void triggerOfflineModeCheckAsNecessary()
  {
    // Delegates only when the five-minute interval since the stored check has elapsed.
    if (isTimeForAnotherPeriodicCheck()) triggerOfflineModeCheckNow();
  }

  private boolean isTimeForAnotherPeriodicCheck()
  {
    DateTime lastOfflineModeCheck = getLastOfflineModeCheck();
    DateTime delayBeforeNextCheck = lastOfflineModeCheck.plus(offlineModeCheckInterval);
    // The comparison is strict: a last check at 10:00 makes the next one due only after 10:05.
    return delayBeforeNextCheck.isBefore(now());
  }

  private void setOfflineModeChecked()
  {
    settings().set("offline_mode_check", Long.toString(now().getMillis()));
  }

  @Override public void notifyOfflineModeEnabled()
  {
    settings().set("offline_mode_enabled", Long.toString(now().getMillis()));
  }

  @Override public void triggerOfflineModeCheckNow()
  {
    // The check time is stamped first, so even the early return below counts as a check and
    // restarts the interval.
    setOfflineModeChecked();

    // While offline mode is inactive, the flag keeps its previous value and no event is posted.
    if (!uiSettings.isOfflineModeActive())
    {
      return;
    }

    // Example: a subscription valid until next month and enabling 3 days ago gives false. Either
    // an ended subscription or 21 or more days since enabling gives true and posts the event.
    if (!subscriptionValidUntilLiesInThePast() && !offlineModeValidityExpired())
    {
      showOfflineModeActivity = false;
    }
    else
    {
      showOfflineModeActivity = true;
      // Posts the producer's own result, so live subscribers get the same event a newly registered
      // subscriber would.
      bus.post(produceShowOfflineModeActivityEvent());
    }
  }

  @Override
  public void showOfflineModeActivity(ActionBarActivity activity)
  {
    String buttonText;
    // Picks the button label by cause: the 21-day expiry wins when both apply, and otherwise the
    // subscription wording is used.
    if (offlineModeValidityExpired())
    {
      buttonText = activity.getString(R.string.offline_mode_expires_btn);
    }
    else
    {
      buttonText = activity.getString(R.string.subscription_expires_btn);
    }

    Intent intent = OfflineModeActivity.createLaunchIntent(activity, buttonText);
    activity.startActivity(intent);
  }

  @Override public void initialize(Dependencies dependencies)
  {
    bus.register(this);
  }

  @Override public void shutdown(Dependencies dependencies)
  {
    bus.unregister(this);
  }

  @SuppressWarnings("UnusedDeclaration")
  @Produce
  public ShowOfflineModeActivityEvent produceShowOfflineModeActivityEvent()
  {
    // Builds the event from the current flag, which stays false until a check finds a reason to
    // show the screen.
    return new ShowOfflineModeActivityEvent(showOfflineModeActivity);
  }
}
