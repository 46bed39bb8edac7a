/*
 * Declares a store of Provider objects keyed by name and by type, with lookup and registration.
 */
package dependencies;

import javax.inject.Provider;

public interface Providers {
    <T> Provider<T> getByName(String name);
    <T> Provider<T> getByType(Class<T> componentInterface);
    boolean hasProviderFor(Class type);
    <T> void registerByName(String name, Provider<T> provider);
    <T> void registerByType(Class<T> type, Provider<T> provider);
}
