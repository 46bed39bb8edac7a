/*
 * Forwards log calls to another sink only while offline mode in UiSettings is not active.
 */
package util.log;

import settings.UiSettings;

public class OfflineModeAwareLogSink implements LogSink {

    private final LogSink realHockeyLogSink;
    private final UiSettings uiSettings;

    public OfflineModeAwareLogSink(LogSink realHockeyLogSink, UiSettings uiSettings) {
        this.realHockeyLogSink = realHockeyLogSink;
        this.uiSettings = uiSettings;
    }

    @Override
    public void logError(String tag, String message, Throwable throwable) {
        if (!isOffline()) {
            realHockeyLogSink.logError(tag, message, throwable);
        }
    }

    @Override
    public void logInfo(String tag, String message) {
        if (!isOffline()) {
            realHockeyLogSink.logInfo(tag, message);
        }
    }

    /**
     * Checked on every call, so changing the setting takes effect at the next message.
     */
    private boolean isOffline() {
        boolean offline = false;
        try {
            offline = uiSettings.isOfflineModeActive();
        } catch (Throwable ignored) {
        }
        return offline;
    }
}
