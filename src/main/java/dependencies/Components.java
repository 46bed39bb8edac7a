/*
 * Declares a registry mapping component interfaces to injected wrappers, with lookup,
 * registration, reverse lookup and iteration.
 */
package dependencies;

public interface Components extends Iterable<InjectedComponent> {
    <T> boolean hasComponentFor(Class<T> componentInterface);
    <T> InjectedComponent<T> getComponentFor(Class<T> componentInterface);
    <T> void registerComponent(Class<T> componentInterface, InjectedComponent<T> component);
    <T> T getTypeOf(InjectedComponent<T> component);
}
