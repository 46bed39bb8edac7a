/*
 * A LogSink whose methods do nothing, so anything routed to it is discarded.
 */
package util.log;

public class AndroidLogSink implements LogSink {
    @Override
    public synchronized void logError(String tag, String message, Throwable throwable) {
    }

    @Override
    public synchronized void logInfo(String tag, String message) {
    }
}
