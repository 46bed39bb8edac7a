/*
 * Declares switching the offline, background and fullscreen modes on and off and querying whether
 * each is active.
 */
package settings;

public interface UiSettings {

    void activateOfflineMode();

    void activateBackgroundMode();

    void activateFullscreenMode();

    void deactivateOfflineMode();

    void deactivateBackgroundMode();

    void deactivateFullscreenMode();

    boolean isOfflineModeActive();

    boolean isBackgroundModeActive();

    boolean isFullscreenModeActive();
}
