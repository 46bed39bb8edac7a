/*
 * Stores one instance per class in a HashMap; get returns null for an unknown class, and register
 * replaces any earlier instance for that class.
 */
package dependencies;

import java.util.HashMap;
import java.util.Map;

public class PlainSingletons implements Singletons {
    private final Map<Class, Object> implementations = new HashMap<Class, Object>();

    @Override
    public <T> boolean has(Class<T> type) {
        return implementations.containsKey(type);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(Class<T> type) {
        return (T) implementations.get(type);
    }

    @Override
    public <T> void register(Class<T> type, T implementation) {
        implementations.put(type, implementation);
    }
}
