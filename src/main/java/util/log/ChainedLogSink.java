/*
 * Passes each log call to every added sink in insertion order; add returns this so several sinks
 * can be chained in one expression.
 */
package util.log;

import java.util.ArrayList;
import java.util.List;

public class ChainedLogSink implements LogSink {
    private List<LogSink> logSinks = new ArrayList<>();

    public ChainedLogSink add(LogSink logSink) {
        logSinks.add(logSink);
        return this;
    }

    @Override
    public synchronized void logError(String tag, String message, Throwable throwable) {
        // An exception from one sink stops the remaining sinks from receiving the call.
        for (LogSink logSink : logSinks) {
            logSink.logError(tag, message, throwable);
        }
    }

    @Override
    public synchronized void logInfo(String tag, String message) {
        for (LogSink logSink : logSinks) {
            logSink.logInfo(tag, message);
        }
    }
}
