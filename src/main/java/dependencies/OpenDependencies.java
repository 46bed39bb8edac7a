/*
 * Implements a reflection-based container that resolves dependencies by type or by name and
 * injects @Inject fields into the objects it builds or is given. Interfaces are served as proxies
 * of per-interface components whose implementations can be registered later, while concrete
 * classes are built on the fly through a constructor whose parameters come from this container,
 * optionally cached when annotated @Singleton. Attaching an object first registers providers from
 * its provider methods and fields, then fills its fields. Every component proxy refuses calls
 * until allowAccess has checked that all components have implementations and has opened the shared
 * release guard, after which it runs initialize on each Dependencies.Component. Most public
 * operations are synchronized on the container.
 */
package dependencies;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

import util.Objects;
import util.TransparentlyWrappedException;

public class OpenDependencies implements Dependencies {
    /**
     * One guard shared by every component this container creates, so a single allowAccess call
     * opens all their proxies at once.
     */
    private final MutableReleaseGuard sharedReleaseGuard = new MutableReleaseGuard();

    private final Providers providers;
    private final Components components;
    private final Singletons singletons;

    public OpenDependencies(Providers providers, Components components, Singletons singletons) {
        this.providers = providers;
        this.components = components;
        this.singletons = singletons;
    }

    public OpenDependencies() {
        // Default setup with the HashMap-backed stores.
        this(new PlainProviders(), new PlainComponents(), new PlainSingletons());
    }

    /**
     * Builds the implementation through constructor injection, then registers it like a ready
     * instance; any failure is rethrown as a RuntimeException naming both classes.
     */
    public synchronized <T> void register(Class<T> componentInterface, Class<? extends T> implementationClass) {
        try {
            T implementation = createImplementation(implementationClass);
            register(componentInterface, implementation);
        } catch (Exception e) {
            throw new RuntimeException("failed creating implementation for " + componentInterface + " using "
                + implementationClass, e);
        }
    }

    private <T> T createImplementation(Class<? extends T> implementationClass) throws InstantiationException, IllegalAccessException, InvocationTargetException {
        T instance;
        // Takes the constructor chosen by Objects.getFirstConstructor and fills its parameters
        // from this container; when that yields null, the no-argument constructor is used instead.
        Constructor<T> constructor = Objects.getFirstConstructor(implementationClass);
        if (constructor == null) { // no constructor!?
            instance = implementationClass.newInstance();
        } else {
            // Allows private or package-private constructors to be called.
            constructor.setAccessible(true);
            Object[] arguments = resolveArguments(constructor);
            instance = constructor.newInstance(arguments);
        }
        return instance;
    }

    private <T> Object[] resolveArguments(Constructor<T> constructor) {
        return resolveArguments(constructor.getParameterTypes(), constructor.getParameterAnnotations());
    }

    /**
     * When __.getNamedAnnotation yields a Named for a parameter, the value is looked up by that
     * name, which throws if no provider has it; otherwise it is resolved by type, through a lazy
     * proxy for interfaces. The two arrays are matched by position, so types and annotations must
     * come from the same constructor or method.
     */
    private Object[] resolveArguments(Class[] types, Annotation[][] annotations) {
        Object[] arguments = new Object[types.length];
        for (int idx = 0; idx < types.length; idx++) {
            Named named = __.getNamedAnnotation(annotations[idx]);
            if (named != null) {
                arguments[idx] = get(named.value()); // supports laziness through provider method
            } else {
                arguments[idx] = getLazyIfPossible(types[idx]);
            }
        }
        return arguments;
    }

    /**
     * Interfaces get a proxy that defers the call to get until one of its methods is first
     * invoked; classes are resolved right away.
     */
    private Object getLazyIfPossible(Class type) {
        return type.isInterface() ? getLazy(type) : get(type);
    }

    /**
     * The first method call on the returned proxy runs get for the interface and later calls reuse
     * that result; when no typed provider exists, that result is the component proxy, so calls
     * still pass through the release guard.
     */
    private synchronized <T> T getLazy(final Class<T> componentInterface) {
        if (!componentInterface.isInterface()) throw new IllegalArgumentException(
            "lazy dependency access requires interface type: " + componentInterface);
        return LazyProxy.createFor(LazyProxy.Mode.CACHED, componentInterface, new Callable<T>() {
            @Override
            public T call() throws Exception {
                return get(componentInterface);
            }
        });
    }

    /**
     * Binds an instance to an interface, creating the component on first use; proxies already
     * handed out for that interface keep working and now forward to this instance.
     */
    public synchronized <T> void register(Class<T> componentInterface, T implementation) {
        createComponentIfNecessary(componentInterface);
        InjectedComponent<T> injectedComponent = getFromTypeMap(componentInterface);

        // After release, the replaced implementation is shut down first and the new one
        // initialized only after attaching, so runtime swaps keep the lifecycle paired; before
        // release both steps are left to allowAccess.
        if (sharedReleaseGuard.released) injectedComponent.shutdownIfMarkedAsComponent(this);
        injectedComponent.setImplementation(implementation);
        // Attaching registers the instance's providers and injects its fields before it can be
        // initialized.
        attach(implementation);
        if (sharedReleaseGuard.released) injectedComponent.initializeIfMarkedAsComponent(this);
    }

    /**
     * Passes the container's release guard to the new component, so its proxy stays closed until
     * allowAccess.
     */
    private <T> void createComponentIfNecessary(Class<T> componentInterface) {
        if (!components.hasComponentFor(componentInterface)) {
            InjectedComponent<T> injectedComponent = new PlainInjectedComponent<T>(componentInterface,
                sharedReleaseGuard);
            components.registerComponent(componentInterface, injectedComponent);
        }
    }

    private <T> InjectedComponent<T> getFromTypeMap(Class<T> componentInterface) {
        return components.getComponentFor(componentInterface);
    }

    /**
     * Opens access once and ignores later calls. Any interface that was only requested through
     * get, without being registered, has an empty component and so makes ensureAllComponentsSet
     * throw, leaving the guard closed. The guard is set before the initialize loop so components
     * may call each other from initialize.
     */
    public synchronized void allowAccess() {
        if (!sharedReleaseGuard.released) { // refuse double allowance
            ensureAllComponentsSet();
            sharedReleaseGuard.released = true;
            for (InjectedComponent injectedComponent : components) {
                injectedComponent.initializeIfMarkedAsComponent(this);
            }
        }
    }

    private void ensureAllComponentsSet() {
        for (InjectedComponent component : components) {
            if (!component.isImplementationSet()) {
                throw new IllegalStateException("missing implementation for component " + components.getTypeOf
                    (component));
            }
        }
    }

    @Override
    public synchronized <T> T get(Class<T> componentInterface) {
        T implementation;

        // a) an explicit provider is given via attach or register
        Provider typedProvider = providers.getByType(componentInterface);
        if (typedProvider != null) {
            //noinspection unchecked
            implementation = (T) typedProvider.get();
        }
        // b) lets handle interfaces
        else if (componentInterface.isInterface()) {
            // The proxy is returned even when no implementation is registered yet; calls on it
            // fail until one is set and access is allowed.
            createComponentIfNecessary(componentInterface);
            InjectedComponent<T> injectedComponent = getFromTypeMap(componentInterface);
            implementation = injectedComponent.getComponentProxy();
        }
        // c) well, lets try to construct an implementation on the fly
        else {
            try {
                // Only the annotation on the requested class itself decides caching, and the
                // singleton is keyed by that class.
                boolean isSingleton = componentInterface.isAnnotationPresent(Singleton.class);
                if (isSingleton) {
                    // create an attach a singleton if it has not already been created
                    if (!singletons.has(componentInterface)) {
                        // note that the attaching/instantiation order and the initialization order are not the same!
                        T singletonImplementation = createImplementation(componentInterface);
                        attach(singletonImplementation);

                        singletons.register(componentInterface, singletonImplementation);
                    }
                    implementation = singletons.get(componentInterface);
                } else {
                    implementation = createImplementation(componentInterface);
                    attach(implementation);
                }
            } catch (Exception e) {
                // Wraps construction and injection failures, naming the class that could not be
                // built.
                throw new RuntimeException("failed creating implicit dependency " + componentInterface,
                    e);
            }
        }

        return implementation;
    }

    @Override
    public synchronized <T> T get(String name) {
        Provider<T> provider = providers.getByName(name);
        if (provider == null) throw new IllegalStateException("missing provider for " + name);
        return provider.get();
    }

    @Override
    public synchronized void attach(Object implementation) {
        createProviders(implementation);
        injectDependencies(implementation);
    }

    /**
     * Methods are registered before fields, so when both provide the same name or type the
     * field-based provider replaces the method-based one.
     */
    private void createProviders(Object implementation) {
        for (Method method : getProviderMethods(implementation)) {
            addMethodBasedProvider(implementation, method);
        }

        for (Field field : getProviderFields(implementation)) {
            addFieldBasedProvider(implementation, field);
        }
    }

    private Collection<Method> getProviderMethods(Object implementation) {
        return __.getDeclaredMethodsRecursively(implementation, __.HAS_PROVIDES_ANNOTATION);
    }

    private Collection<Field> getProviderFields(Object implementation) {
        return __.getDeclaredFieldsRecursively(implementation, __.HAS_PROVIDES_ANNOTATION);
    }

    private void addMethodBasedProvider(Object implementation, Method method) {
        // Lets private provider methods be invoked.
        method.setAccessible(true);
        String providedName = __.determineProvidedName(method);
        boolean isSingleton = method.isAnnotationPresent(Singleton.class);
        Provider provider = new MethodBasedProvider(isSingleton, method, implementation);
        providers.registerByName(providedName, provider);
        if (!method.isAnnotationPresent(Named.class)) {
            Class<?> type = method.getReturnType();
            providers.registerByType(type, provider);
        }
    }

    /**
     * Mirrors addMethodBasedProvider for fields, using the field's declared type as the typed key.
     */
    private void addFieldBasedProvider(Object implementation, Field field) {
        field.setAccessible(true);
        String providedName = __.determineProvidedName(field);
        boolean isSingleton = field.isAnnotationPresent(Singleton.class);
        Provider provider = new FieldBasedProvider(isSingleton, field, implementation);
        providers.registerByName(providedName, provider);
        if (!field.isAnnotationPresent(Named.class)) {
            Class<?> type = field.getType();
            providers.registerByType(type, provider);
        }
    }

    @SuppressWarnings("unchecked")
    private <T> void injectDependencies(T component) {
        injectDependencies(component, component.getClass());
    }

    /**
     * inject all @Inject-annotated fields
     */
    @SuppressWarnings("unchecked")
    private <T> void injectDependencies(T component, Class componentClass) {
        try {
            Field[] fields = componentClass.getDeclaredFields();
            for (Field field : fields) {
                // Made accessible before the annotation check, so private fields can be written.
                field.setAccessible(true);
                if (field.isAnnotationPresent(Inject.class)) {
                    // A provider found under the field's provided name takes precedence over any
                    // typed lookup.
                    final String name = __.determineProvidedName(field);
                    Provider provider = providers.getByName(name);
                    if (provider != null) {
                        if (field.getType().equals(Provider.class)) { // we support laziness through provided named instances

                            // Looks the provider up again on each get instead of capturing the one
                            // found now, so a provider later registered under the same name is
                            // used.
                            field.set(component, new Provider() {
                                @Override
                                public Object get() {
                                    return providers.getByName(name).get();
                                }
                            });
                        } else {
                            Class<?> targetType = field.getType();
                            // Interface fields get a cached proxy that calls get(name) on first
                            // use; other types are filled at once from the provider found now.
                            if (targetType.isInterface()) {
                                field.set(component, LazyProxy.createFor(LazyProxy.Mode.CACHED, (Class) targetType, new Callable() {
                                    @Override
                                    public Object call() throws Exception {
                                        return OpenDependencies.this.get(name);
                                    }
                                }));
                            } else {
                                field.set(component, provider.get());
                            }
                        }
                    } else { // if no named instance was found, search for a typed instance
                        // 1. is there a direct provider for this type?
                        Class type = field.getType();
                        // Without a named provider, a typed provider comes next; interface fields
                        // then receive a lazy proxy from getLazy, whose first call goes through
                        // get and so reaches that same typed provider.
                        Provider typedProvider = providers.getByType(type);
                        if (typedProvider != null) {
                            if (type.isInterface()) {
                                field.set(component, getLazy(type));
                            } else {
                                field.set(component, typedProvider.get());
                            }
                        }
                        // 2. support lazyness out of the box for Provider<T>
                        else if (type == Provider.class) {
                            // The field must declare a type argument, as in Provider<Service>; a
                            // raw Provider field fails this cast with ClassCastException, which is
                            // wrapped below. Each later get resolves Service through get again,
                            // with no caching.
                            final Type targetType = ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
                            field.set(component, new Provider() {
                                @Override
                                public Object get() {
                                    return OpenDependencies.this.get((Class) targetType);
                                }
                            });
                        }
                        // 3. finally try to get/create a dependency
                        else {
                            Class dependencyType = field.getType();
                            findAvailableSuperClassInjections(new LinkedList<Class>(), dependencyType);
                            try {
                                // Interfaces get a lazy proxy; classes are fetched or built
                                // through get, which injects them in turn.
                                Object dependencyImplementation = getLazyIfPossible(dependencyType);
                                field.set(component, dependencyImplementation);
                            } catch (Exception e) {
                                throw new TransparentlyWrappedException(e); // for readable error messages
                            }
                        }
                    }
                }
            }

            // inherit superclass dependencies
            Class superclass = componentClass.getSuperclass();
            // Walks up the class hierarchy with the same instance so @Inject fields declared in
            // superclasses are filled too; the walk stops at Object.
            if (superclass != Object.class && superclass != Class.class) injectDependencies(component, superclass);
        } catch (Exception e) {
            throw new TransparentlyWrappedException(e); // for readable error messages
        }
    }

    /**
     * Collects the interfaces directly implemented by the type and by each of its superclasses
     * that have a component or a typed provider, appending them to outputList and returning it.
     * Superinterfaces of those interfaces are not checked.
     */
    private <T> List<Class> findAvailableSuperClassInjections(List<Class> outputList, Class<T> componentInterface) {
        Class<?>[] interfaces = componentInterface.getInterfaces();
        for (Class interfaceClass : interfaces) {
            if (components.hasComponentFor(interfaceClass) || providers.hasProviderFor(interfaceClass)) {
                outputList.add(interfaceClass);
            }
        }

        Class<Object> c = Object.class;
        Class<? super T> superclass = componentInterface.getSuperclass();
        // Recursion ends at Object, at Class, or when there is no superclass, as for interfaces.
        boolean isBaseClass = c.equals(superclass) || Class.class.equals(superclass) || (superclass == null);
        return isBaseClass ? outputList : findAvailableSuperClassInjections(outputList, superclass);
    }

    /**
     * Registers a provider directly; a second registration under the same name replaces the first.
     */
    public <T> void register(String name, Provider<T> namedProvider) {
        providers.registerByName(name, namedProvider);
    }

    public <T> void register(Class<T> type, Provider<T> typedProvider) {
        providers.registerByType(type, typedProvider);
    }

    private static class FieldBasedProvider implements Provider {
        private Object singletonValue;
        private final boolean isSingleton;
        private final Field field;
        private final Object implementation;

        public FieldBasedProvider(boolean isSingleton, Field field, Object implementation) {
            this.isSingleton = isSingleton;
            this.field = field;
            this.implementation = implementation;
        }

        @Override
        public synchronized Object get() {
            try {
                if (isSingleton) {
                    if (singletonValue == null) singletonValue = field.get(implementation);
                    return singletonValue;
                } else {
                    return field.get(implementation);
                }
            } catch (Exception e) {
                throw new TransparentlyWrappedException(e); // for readable error messages
            }
        }
    }

    /**
     * Non-static so it can call the container's resolveArguments, which fills the provider
     * method's parameters by name or type on every get.
     */
    private class MethodBasedProvider implements Provider {

        private Object singletonValue;
        private final boolean isSingleton;
        private final Method method;
        private final Object implementation;

        public MethodBasedProvider(boolean isSingleton, Method method, Object implementation) {
            this.isSingleton = isSingleton;
            this.method = method;
            this.implementation = implementation;
        }

        @Override
        public synchronized Object get() {
            try {
                // Arguments are resolved only once for @Singleton methods; otherwise each get
                // resolves them again, which may build new argument instances.
                if (isSingleton) {
                    if (singletonValue == null) {
                        Object[] arguments = resolveArguments(method.getParameterTypes(), method
                            .getParameterAnnotations());
                        this.singletonValue = method.invoke(implementation, arguments);
                    }
                    return this.singletonValue;
                } else {
                    Object[] arguments = resolveArguments(method.getParameterTypes(), method.getParameterAnnotations());
                    return method.invoke(implementation, arguments);
                }
            } catch (InvocationTargetException e) {
                // get rid of overheads that makes debugging hard
                throw new RuntimeException(String.format("failed invoking %s on %s", method, implementation),
                    e.getCause());
            } catch (Exception e) {
                // Other failures, such as errors while resolving arguments, keep the original
                // exception as cause, and both messages name the method and the target object.
                throw new RuntimeException(String.format("failed invoking %s on %s", method, implementation),
                    e);
            }
        }

    }
}
