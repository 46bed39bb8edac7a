/*
 * Creates a JDK dynamic proxy for one interface that gets its target from a Callable and forwards
 * every method call to it. In CACHED mode the first non-null result is kept and reused, while in
 * UNCACHED mode the Callable runs again on every call.
 */
package dependencies;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.Callable;

public class LazyProxy<T> implements InvocationHandler {
    public static enum Mode {
        CACHED, UNCACHED;
    }

    public static <T> T createFor(Mode mode, Class<T> componentInterface, Callable<T> callable) {
        LazyProxy<T> lazyProxy = new LazyProxy<T>(callable, mode);
        return componentInterface.cast(
            Proxy.newProxyInstance(componentInterface.getClassLoader(), new Class[]{componentInterface},
                lazyProxy
            ));
    }

    private T cachedImplementation;

    private final Callable<T> callable;
    private final Mode mode;

    private LazyProxy(Callable<T> callable, Mode mode) {
        this.callable = callable;
        this.mode = mode;
    }


    @Override
    public Object invoke(Object proxy, Method method, Object[] arguments) throws Throwable {
        try {
            T component = getProxiedImplementation();
            return method.invoke(component, arguments);
        } catch (InvocationTargetException e) {
            // Rethrows the target's own exception so callers of the proxy see it instead of the
            // reflection wrapper.
            throw e.getCause();
        }
    }

    private T getProxiedImplementation() throws Exception {
        T cachedImplementation;
        if (mode == Mode.CACHED) {
            // A null result leaves the cache empty, so the Callable runs again on the next call.
            if (this.cachedImplementation == null) {
                this.cachedImplementation = callable.call();
            }
            cachedImplementation = this.cachedImplementation;
        } else {
            cachedImplementation = callable.call();
        }
        return cachedImplementation;
    }
}
