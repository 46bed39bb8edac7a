/*
 * Records when background mode was enabled and exposes a show-activity flag as an event on the
 * bus. The enable time is stored as an epoch-millisecond string in a settings sub-scope keyed by
 * this class. initialize registers the instance with the bus so its @Produce method can supply the
 * event. shutdown unregisters it, so the two calls should be paired.
 */
package logic;

import com.squareup.otto.Produce;

import de.melratix.androidapp.model.AuthenticationManager;

import dependencies.Dependencies;

import domain.util.TimeProvider;

import events.Bus;
import events.ShowBackgroundModeActivityEvent;

import javax.inject.Inject;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Minutes;

import settings.PersistentSettings;
import settings.Settings;
import settings.UiSettings;

public class RealBackgroundModeLogic implements Dependencies.Component, BackgroundModeLogic
{
  @Inject private PersistentSettings persistentSettings;
  @Inject private AuthenticationManager authenticationManager;
  @Inject private Bus bus;
  @Inject private TimeProvider timeProvider;
  @Inject private UiSettings uiSettings;

  @SuppressWarnings("UnusedDeclaration")
  private boolean showBackgroundModeActivity;
  private final Minutes backgroundModeCheckInterval = Minutes.minutes(5);
  private final Days backgroundModeValidityPeriod = Days.days(21);

  private Settings settings()
  {
    // Each call fetches the settings sub-scope keyed by this class, which keeps its keys apart
    // from other components' scopes.
    return persistentSettings.forSubScope(RealBackgroundModeLogic.class);
  }

  private DateTime now() { return timeProvider.getTime(); }

  @Override
  public void notifyBackgroundModeEnabled()
  {
    // Takes the time from the injected TimeProvider and stores it as a decimal string, so 1000 ms
    // after the epoch becomes "1000". A later call overwrites the earlier value.
    settings().set("background_mode_enabled", Long.toString(now().getMillis()));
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
  public ShowBackgroundModeActivityEvent produceShowBackgroundModeActivityEvent()
  {
    // Builds a new event from the current flag value on every call.
    return new ShowBackgroundModeActivityEvent(showBackgroundModeActivity);
  }
}
