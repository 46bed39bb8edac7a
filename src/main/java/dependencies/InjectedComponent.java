/*
 * Declares a per-interface wrapper holding a proxy, its settable implementation and lifecycle
 * callbacks.
 */
package dependencies;

public interface InjectedComponent<T> {
    T getComponentProxy();
    void setImplementation(T implementation);
    boolean isImplementationSet();
    void initializeIfMarkedAsComponent(Dependencies dependencies);
    void shutdownIfMarkedAsComponent(Dependencies dependencies);
}
