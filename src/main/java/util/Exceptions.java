/*
 * Follows getCause links recursively to the innermost throwable; null returns null and a throwable
 * without a cause returns itself.
 */
package util;

public class Exceptions {

    public static Throwable getRootCause(Throwable throwable) {
        if (throwable == null) {
            throwable = null;
        } else {
            Throwable causeOrNull = throwable.getCause();
            if (causeOrNull != null) {
                throwable = getRootCause(causeOrNull);
            }
        }
        return throwable;
    }

    private Exceptions() {
    }
}
