/*
 * Wraps one interface in a JDK dynamic proxy whose calls go to a replaceable implementation, so
 * dependents can hold the proxy before any implementation exists. The proxy is built once in the
 * constructor and handed out unchanged, while setImplementation swaps the target beneath it. Calls
 * fail until the shared release guard reports released and an implementation is set. Lifecycle
 * callbacks run only when the implementation implements Dependencies.Component.
 */
package dependencies;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class PlainInjectedComponent<T> implements InjectedComponent<T>, InvocationHandler {
    private T implementation;
    private String name;

    private final Class<T> componentInterface;
    private final ReleaseGuard releaseGuard;

    /**
     * Created once, so every dependent shares the same proxy instance across implementation swaps.
     */
    private final T proxy;

    public PlainInjectedComponent(Class<T> componentInterface, ReleaseGuard releaseGuard) {
        this.componentInterface = componentInterface;
        this.releaseGuard = releaseGuard;
        this.proxy = componentInterface
            .cast(Proxy.newProxyInstance(componentInterface.getClassLoader(), new Class[]{componentInterface}, this));
    }

    @Override
    public T getComponentProxy() {
        return proxy;
    }

    @Override
    public void setImplementation(T implementation) {
        // Uses the implementation's simple class name as the name; a null implementation throws
        // NullPointerException here.
        setImplementation(implementation.getClass().getSimpleName(), implementation);
    }

    public void setImplementation(String name, T implementation) {
        this.name = name;
        this.implementation = implementation;
    }

    @Override
    public boolean isImplementationSet() {
        return implementation != null;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] arguments) throws Throwable {
        // Any call made before the guard is released fails, which stops use of components during
        // construction.
        if (!releaseGuard.isReleased())
            throw new IllegalStateException("Component not released, yet!\n" +
                "1. In test context make sure that you call TestDependencies.releaseComponentsAndAllowAccess after you have setup the dependencies.\n" +
                "1a. For an intergration test you should probably call TestDependencies.useProductionSetupWithoutNetwork(Robolectric.application) first.\n" +
                "1b. Or you may get away with registering only the required dependencies using TestDependencies.register/spyOn/mockOut/etc.\n" +
                "2. In production context make sure you don't use components during construction.\n" +
                "2a. Early application logic should go into the initialize method of the Dependencies.Component interface instead.\n" +
                "2b. Have your classes implement Dependencies.Component for this to work.\n");
        if (implementation == null) throw new IllegalStateException("no implementation set for " + componentInterface.getSimpleName());
        try {
            if(!method.isAccessible()) method.setAccessible(true);
            return method.invoke(implementation, arguments);
        } catch (InvocationTargetException e) {
            // Unwraps the reflection wrapper so callers of the proxy see the implementation's own
            // exception.
            throw e.getCause();
        }
    }

    @Override
    public void initializeIfMarkedAsComponent(Dependencies dependencies) {
        // Implementations that don't implement Dependencies.Component, and a null implementation,
        // are skipped without error.
        if(implementation instanceof Dependencies.Component) {
            Dependencies.Component component = (Dependencies.Component) implementation;
            component.initialize(dependencies);
        }
    }

    @Override
    public void shutdownIfMarkedAsComponent(Dependencies dependencies) {
        if(implementation instanceof Dependencies.Component) {
            Dependencies.Component component = (Dependencies.Component) implementation;
            component.shutdown(dependencies);
        }
    }
}
