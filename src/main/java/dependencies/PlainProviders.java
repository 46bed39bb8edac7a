/*
 * Keeps named and typed providers in two separate HashMaps; a lookup that finds nothing returns
 * null, and registering an existing key replaces the earlier provider.
 */
package dependencies;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Provider;

public class PlainProviders implements Providers {
    private final Map<String, Provider> namedProviders = new HashMap<String, Provider>();
    private final Map<Class, Provider> typedProviders = new HashMap<Class, Provider>();

    @Override
    public boolean hasProviderFor(Class type) {
        // Checks only the typed map, so names registered through registerByName don't count.
        return typedProviders.containsKey(type);
    }

    @Override
    public <T> Provider<T> getByName(String name) {
        return namedProviders.get(name);
    }

    @Override
    public <T> Provider<T> getByType(Class<T> componentInterface) {
        return typedProviders.get(componentInterface);
    }

    @Override
    public <T> void registerByName(String name, Provider<T> provider) {
        namedProviders.put(name, provider);
    }

    @Override
    public <T> void registerByType(Class<T> type, Provider<T> provider) {
        typedProviders.put(type, provider);
    }
}
