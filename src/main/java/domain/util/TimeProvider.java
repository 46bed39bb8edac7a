/*
 * Supplies the current time as a Joda DateTime through a single method.
 */
package domain.util;

import org.joda.time.DateTime;

public interface TimeProvider {

    DateTime getTime();

}
