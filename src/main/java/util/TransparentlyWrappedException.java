/*
 * An unchecked wrapper that passes itself off as the wrapped throwable: message, string form,
 * cause and stack trace reads and writes all go to the wrapped object.
 */
package util;

import java.io.PrintStream;
import java.io.PrintWriter;

public class TransparentlyWrappedException extends RuntimeException {

    private final Throwable throwable;

    public TransparentlyWrappedException(Throwable throwable) {
        super(throwable);
        // Null is checked only after super(throwable), because the super call must come first.
        if (throwable == null) {
            throw new IllegalArgumentException();
        }
        this.throwable = throwable;
        // Also copies the wrapped trace into this object's own field, which the overridden
        // getStackTrace bypasses.
        super.setStackTrace(throwable.getStackTrace());
    }

    @Override
    public String getMessage() {
        return throwable.getMessage();
    }

    @Override
    public String getLocalizedMessage() {
        return throwable.getLocalizedMessage();
    }

    @Override
    public StackTraceElement[] getStackTrace() {
        return throwable.getStackTrace();
    }

    @Override
    public void setStackTrace(StackTraceElement[] trace) {
        throwable.setStackTrace(trace);
    }

    @Override
    public void printStackTrace() {
        throwable.printStackTrace();
    }

    @Override
    public void printStackTrace(PrintStream err) {
        throwable.printStackTrace(err);
    }

    @Override
    public void printStackTrace(PrintWriter err) {
        throwable.printStackTrace(err);
    }

    @Override
    public String toString() {
        return throwable.toString();
    }

    @Override
    public Throwable initCause(Throwable cause) {
        // Sets the wrapped throwable's cause, which Throwable allows only once and otherwise
        // rejects with IllegalStateException.
        return throwable.initCause(cause);
    }

    @Override
    public Throwable getCause() {
        return throwable.getCause();
    }
}
