/*
 * Holds three on/off UI modes (offline, background and fullscreen) in memory, stores each one as a
 * Boolean string under a fixed key and announces changes on the event bus. initialize must run
 * first: it loads each flag, defaulting to false, and then registers with the bus so the @Produce
 * methods give the current state to subscribers. Each activate call notifies its logic object,
 * then stores the flag, updates the field and posts an event. Deactivate skips the notification.
 * Queries read the in-memory flag, not the stored value.
 */
package settings;

import com.squareup.otto.Produce;

import dependencies.Dependencies;

import events.BackgroundModeChangedEvent;
import events.Bus;
import events.FullscreenModeChangedEvent;
import events.OfflineModeChangedEvent;

import logic.BackgroundModeLogic;
import logic.FullscreenModeLogic;
import logic.OfflineModeLogic;

public class RealUiSettings implements Dependencies.Component, UiSettings {

    private final Bus bus;

    private final PersistentSettings persistentSettings;

    private final OfflineModeLogic offlineModeLogic;
    private final BackgroundModeLogic backgroundModeLogic;
    private final FullscreenModeLogic fullscreenModeLogic;

    /**
     * In-memory copies of the stored flags; they stay false until initialize loads them.
     */
    private boolean offlineModeEnabled = false;
    private boolean backgroundModeEnabled = false;
    private boolean fullscreenModeEnabled = false;

    public RealUiSettings(final Bus bus,
                          final PersistentSettings persistentSettings,
                          final OfflineModeLogic offlineModeLogic,
                          final BackgroundModeLogic backgroundModeLogic,
                          final FullscreenModeLogic fullscreenModeLogic) {

        this.bus = bus;

        this.persistentSettings = persistentSettings;

        this.offlineModeLogic = offlineModeLogic;
        this.backgroundModeLogic = backgroundModeLogic;
        this.fullscreenModeLogic = fullscreenModeLogic;
    }

    @Override
    public void initialize(final Dependencies dependencies) {

        // getTyped calls Boolean's String constructor, so "true" (any case) gives true and "yes"
        // gives false. A missing key falls back to false.
        offlineModeEnabled = persistentSettings.getTyped(Boolean.class, "offline_mode", false);
        backgroundModeEnabled = persistentSettings.getTyped(Boolean.class, "background_mode", false);
        fullscreenModeEnabled = persistentSettings.getTyped(Boolean.class, "fullscreen_mode", false);

        // Registration comes after loading because the bus calls the producers when registering,
        // and registering earlier would publish the default false states.
        bus.register(this);
    }

    @Override
    public void shutdown(final Dependencies dependencies) {

        // After this call the producers no longer serve new subscribers, and posts from later mode
        // changes still go out on the bus.
        bus.unregister(this);
    }

    /**
     * The bus calls this when a subscriber for the event registers, so the subscriber learns the
     * current state without waiting for a change.
     */
    @Produce
    public OfflineModeChangedEvent produceOfflineModeEvent() {

        return offlineModeEnabled ? OfflineModeChangedEvent.ENABLED : OfflineModeChangedEvent.DISABLED;
    }

    @Produce
    public BackgroundModeChangedEvent produceBackgroundModeEvent() {

        return backgroundModeEnabled ? BackgroundModeChangedEvent.ENABLED : BackgroundModeChangedEvent.DISABLED;
    }

    @Produce
    public FullscreenModeChangedEvent produceFullscreenModeEvent() {

        return fullscreenModeEnabled ? FullscreenModeChangedEvent.ENABLED : FullscreenModeChangedEvent.DISABLED;
    }

    @Override
    public void activateOfflineMode() {

        // The notification runs before the flag changes, so isOfflineModeActive still returns the
        // old value while it runs.
        offlineModeLogic.notifyOfflineModeEnabled();

        setOfflineMode(true);
    }

    @Override
    public void activateBackgroundMode() {

        backgroundModeLogic.notifyBackgroundModeEnabled();

        setBackgroundMode(true);
    }

    @Override
    public void activateFullscreenMode() {

        fullscreenModeLogic.notifyFullscreenModeEnabled();

        setFullscreenMode(true);
    }

    /**
     * Deactivation only stores, updates and posts; no logic object is notified.
     */
    @Override
    public void deactivateOfflineMode() {

        setOfflineMode(false);
    }

    @Override
    public void deactivateBackgroundMode() {

        setBackgroundMode(false);
    }

    @Override
    public void deactivateFullscreenMode() {

        setFullscreenMode(false);
    }

    private void setOfflineMode(final boolean enabled) {

        // Stored first, then updated in memory, then posted. setTyped stores "true" or "false"
        // through String.valueOf, and posting through the producer sends subscribers the same
        // constant they would get when they register.
        persistentSettings.setTyped(Boolean.class, "offline_mode", enabled);

        offlineModeEnabled = enabled;

        bus.post(produceOfflineModeEvent());
    }

    private void setBackgroundMode(final boolean enabled) {

        persistentSettings.setTyped(Boolean.class, "background_mode", enabled);

        backgroundModeEnabled = enabled;

        bus.post(produceBackgroundModeEvent());
    }

    private void setFullscreenMode(final boolean enabled) {

        persistentSettings.setTyped(Boolean.class, "fullscreen_mode", enabled);

        fullscreenModeEnabled = enabled;

        bus.post(produceFullscreenModeEvent());
    }

    @Override
    public boolean isOfflineModeActive() {
        return offlineModeEnabled;
    }

    @Override
    public boolean isBackgroundModeActive() {
        return backgroundModeEnabled;
    }

    @Override
    public boolean isFullscreenModeActive() {
        return fullscreenModeEnabled;
    }

}
