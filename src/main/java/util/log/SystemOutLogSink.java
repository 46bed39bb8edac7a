/*
 * Prints info lines to standard output and errors, with any stack trace, to standard error, each
 * prefixed with its level and tag.
 */
package util.log;

public class SystemOutLogSink implements LogSink {
    @Override
    public synchronized void logError(String tag, String message, Throwable throwable) {
        // Flushing stdout first keeps pending info lines ahead of the error on a shared console.
        System.out.flush();
        System.err.println(String.format("ERROR [%s] %s", tag, message));
        if (throwable != null) {
            throwable.printStackTrace(System.err);
        }
        System.err.flush();
    }

    @Override
    public synchronized void logInfo(String tag, String message) {
        System.out.println(String.format("INFO [%s] %s", tag, message));
        System.out.flush();
    }
}
