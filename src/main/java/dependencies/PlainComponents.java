/*
 * Keeps components in a HashMap keyed by interface, so iteration order is unspecified and
 * registering an interface again replaces its component.
 */
package dependencies;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PlainComponents implements Components {
    private final Map<Class, InjectedComponent> components = new HashMap<Class, InjectedComponent>();

    @Override
    public <T> boolean hasComponentFor(Class<T> componentInterface) {
        return components.containsKey(componentInterface);
    }

    @Override
    public <T> InjectedComponent<T> getComponentFor(Class<T> componentInterface) {
        return components.get(componentInterface);
    }

    @Override
    public <T> void registerComponent(Class<T> componentInterface, InjectedComponent<T> component) {
        components.put(componentInterface, component);
    }

    @Override
    public <T> T getTypeOf(InjectedComponent<T> component) {
        // Reverse lookup by reference identity scans every entry, so its cost grows with the
        // number of components; it returns null when the component is not registered.
        for (Map.Entry<Class, InjectedComponent> entry : components.entrySet()) {
            if (entry.getValue() == component) return (T) entry.getKey();
        }
        return null;
    }

    @Override
    public Iterator<InjectedComponent> iterator() {
        return components.values().iterator();
    }
}
