/*
 * Marker contract for cache handling; it declares no operations.
 */
package logic;

public interface CacheLogic {
}
