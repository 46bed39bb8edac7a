/*
 * Declares a store holding one instance per class.
 */
package dependencies;

public interface Singletons {
    <T> T get(Class<T> type);
    <T> boolean has(Class<T> type);
    <T> void register(Class<T> type, T implementation);
}
