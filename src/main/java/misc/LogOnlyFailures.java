/*
 * Implements Failures, which declares no methods, so this class adds no behavior.
 */
package misc;

public class LogOnlyFailures implements Failures {

}
