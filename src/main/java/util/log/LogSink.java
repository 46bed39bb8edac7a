/*
 * Receiver of tagged info and error messages from LOG and the wrapping sinks.
 */
package util.log;

public interface LogSink {
    void logError(String tag, String message, Throwable throwable);

    void logInfo(String tag, String message);
}
