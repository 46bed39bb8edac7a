/*
 * Records when fullscreen mode was enabled and offers a show-activity flag to the bus through a
 * producer. The timestamp is kept as an epoch-millisecond string under a settings sub-scope named
 * after this class. initialize must register the instance before the producer can be reached
 * through the bus, and shutdown removes it again.
 */
package logic;

import com.squareup.otto.Produce;

import de.melratix.androidapp.model.AuthenticationManager;

import dependencies.Dependencies;

import domain.util.TimeProvider;

import events.Bus;
import events.ShowFullscreenModeActivityEvent;

import javax.inject.Inject;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Minutes;

import settings.PersistentSettings;
import settings.Settings;
import settings.UiSettings;

public class RealFullscreenModeLogic implements Dependencies.Component, FullscreenModeLogic
{
  @Inject private PersistentSettings persistentSettings;
  @Inject private AuthenticationManager authenticationManager;
  @Inject private Bus bus;
  @Inject private TimeProvider timeProvider;
  @Inject private UiSettings uiSettings;

  @SuppressWarnings("UnusedDeclaration")
  private boolean showFullscreenModeActivity;
  private final Minutes fullscreenModeCheckInterval = Minutes.minutes(5);
  private final Days fullscreenModeValidityPeriod = Days.days(21);

  private Settings settings()
  {
    // The scope is keyed by this class, so "fullscreen_mode_enabled" lives only in this
    // component's settings.
    return persistentSettings.forSubScope(RealFullscreenModeLogic.class);
  }

  private DateTime now() { return timeProvider.getTime(); }

  @Override
  public void notifyFullscreenModeEnabled()
  {
    // Uses the TimeProvider rather than the system clock. For example, a time of 5000 ms is stored
    // as "5000", replacing any earlier value.
    settings().set("fullscreen_mode_enabled", Long.toString(now().getMillis()));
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
  public ShowFullscreenModeActivityEvent produceShowFullscreenModeActivityEvent()
  {
    // A fresh event wrapping the flag's current value is returned on each call.
    return new ShowFullscreenModeActivityEvent(showFullscreenModeActivity);
  }
}
