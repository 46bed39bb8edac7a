/*
 * Marker interface with no methods; implementations only declare the type.
 */
package misc;

public interface Failures {

}
