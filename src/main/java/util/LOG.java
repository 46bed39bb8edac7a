package util;

import util.log.LogSink;
import util.log.SystemOutLogSink;

/**
 * Simple logger delegate with String.format style parameterized logging.
 * Then, it delegates to the configured {@link #logSink}.
 * <p/>
 * It allows you to write something like <code>LOG.info("i %s", 1);</code>. It then prints something like:
 * <pre>
 * <code>
 * i 1&nbsp;[SuperResultLoader:getResults:62] Thread[ResultLoaderTask #1,5,main]
 * </code>
 * </pre>
 * i.e. the message followed by the calling class, method, line number and the current thread.
 */
public class LOG {

    /**
     * Public and mutable, so any code can swap the sink. Messages go to stdout/stderr until then.
     */
    public static LogSink logSink = new SystemOutLogSink();

    /**
     * When true, both error and info are dropped before formatting.
     */
    public static boolean silent;

    /**
     * Returned when every stack frame belongs to LOG.
     */
    private static final StackTraceElement NOT_FOUND = new StackTraceElement("", "", "", 0);

    private LOG() {
    }

    public static void error(Throwable throwable, String message, Object... parameters) {
        if (!silent) {
            // The message is formatted before the caller lookup, so a bad format throws before
            // anything is logged.
            logSink.logError("MELRATIX", enhanced(formatted(message, parameters)), throwable);
            if (throwable != null) {
                logRootCause(throwable);
            }
        }
    }

    public static void info(String message, Object... parameters) {
        if (!silent) {
            logSink.logInfo("MELRATIX", enhanced(formatted(message, parameters)));
        }
    }

    /**
     * Emits a second entry only when the chain is deeper than one. The literal "root cause" is
     * matched by HockeyAppLogSink to skip it.
     */
    private static void logRootCause(Throwable throwable) {
        if (Exceptions.getRootCause(throwable) != throwable) {
            logSink.logError("MELRATIX", "root cause", Exceptions.getRootCause(throwable));
        }
    }

    private static final String enhanced(String message) {
        StackTraceElement caller = determineCaller();
        String classNameOnly = getClassNameOnly(caller.getClassName());

        String methodName = caller.getMethodName();
        int lineNumber = caller.getLineNumber();

        Thread thread = Thread.currentThread();
        return String.format("%s [%s:%s:%s] %s", message, classNameOnly, methodName, lineNumber, thread);
    }

    /**
     * The new exception's trace begins inside LOG. The first frame of another class is the code
     * that called error or info.
     */
    private static StackTraceElement determineCaller() {
        StackTraceElement[] stackTrace = new RuntimeException().getStackTrace();
        for (StackTraceElement element : stackTrace) {
            if (!element.getClassName().equals(LOG.class.getName())) {
                return element;
            }
        }

        return NOT_FOUND;
    }

    /**
     * Turns "a.b.C" into "C". A nested class keeps its "$" suffix.
     */
    private static String getClassNameOnly(String classNameWithPackage) {
        int lastDotPos = classNameWithPackage.lastIndexOf('.');
        return lastDotPos != -1 ? classNameWithPackage.substring(lastDotPos + 1) : classNameWithPackage;
    }

    /**
     * With no parameters the message is used as is, so a bare '%' is safe. With parameters,
     * String.format may throw IllegalFormatException.
     */
    private static String formatted(String message, Object... parameters) {
        if (parameters.length != 0) {
            return String.format(message, parameters);
        } else {
            return message;
        }
    }
}
