/*
 * Reflection helpers that collect annotated methods or fields across a class hierarchy and derive
 * the name under which each member provides a value. getDeclaredMethodsRecursively and
 * getDeclaredFieldsRecursively share one hierarchy walk and differ only in the function that lists
 * a single class's members. Callers narrow the results with predicates such as
 * HAS_PROVIDES_ANNOTATION. determineProvidedName then takes the name from a non-empty Named
 * annotation, or else from the member's own name. All state is immutable static constants, so the
 * calls need no particular order.
 */
package dependencies;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;

import dagger.Provides;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.LinkedList;

import javax.inject.Named;

/*
 * Utilities to make life easier.
 */
class __ {
    /**
     * Shared predicate that passes any element carrying Provides, for use as a filter in the
     * recursive lookups.
     */
    public static final Predicate<AnnotatedElement> HAS_PROVIDES_ANNOTATION = new HasAnnotation(Provides.class);
    /**
     * Lists only the members declared on the given class itself, private ones included. The
     * hierarchy walk supplies the inherited ones.
     */
    private static final Function<Class, AnnotatedElement[]> DECLARED_METHODS = new Function<Class, AnnotatedElement[]>() {
        @Override
        public AnnotatedElement[] apply(Class someClass) {
            return someClass.getDeclaredMethods();
        }
    };
    /**
     * Field counterpart of DECLARED_METHODS, passed to the same walk.
     */
    private static final Function<Class, AnnotatedElement[]> DECLARED_FIELDS = new Function<Class, AnnotatedElement[]>() {
        @Override
        public AnnotatedElement[] apply(Class someClass) {
            return someClass.getDeclaredFields();
        }
    };

    /**
     * Returns the first Named found in the array, or null when there is none. An empty array gives
     * null.
     */
    public static Named getNamedAnnotation(Annotation[] annotations) {
        for (Annotation annotation : annotations) {
            if (annotation instanceof Named) {
                return (Named) annotation;
            }
        }
        return null;
    }

    public static String determineProvidedName(Method method) {
        String providedName;
        Named named = method.getAnnotation(Named.class);
        if (named != null) {
            // An explicit but empty name is rejected rather than falling back to the method name.
            if (named.value() == null || named.value().length() <= 0) {
                throw new IllegalArgumentException("invalid named annotation on: " + method);
            }
            providedName = named.value();
        } else {
            String name = method.getName();
            final int getLength = "get".length();
            // The name must be longer than the prefix, so a method called just get fails here and
            // falls through. Example: getTrack becomes Track.
            if (name.startsWith("get") && name.length() > getLength) {
                providedName = name.substring(getLength, getLength + 1).toUpperCase() + name.substring(getLength + 1);
            } else {
                final int providesLength = "provides".length();
                // provides must be checked before provide, because every name starting with
                // provides also starts with provide. In the other order, providesTrack would
                // become STrack instead of Track.
                if (name.startsWith("provides") && name.length() > providesLength) {
                    providedName = name.substring(providesLength, providesLength + 1).toUpperCase() + name.substring(providesLength + 1);
                } else {
                    final int provideLength = "provide".length();
                    if (name.startsWith("provide") && name.length() > provideLength) {
                        providedName = name.substring(provideLength, provideLength + 1).toUpperCase() + name.substring(provideLength + 1);
                    } else {
                        throw new IllegalArgumentException("invalid method for provides annotation: " + method);
                    }
                }
            }
        }
        return providedName;
    }

    /**
     * Without Named, the field name is used with its first letter upper-cased. Example: track
     * becomes Track.
     */
    public static String determineProvidedName(Field field) {
        String providedName;
        Named named = field.getAnnotation(Named.class);
        if (named != null) {
            if (named.value() == null || named.value().length() <= 0) {
                throw new IllegalArgumentException("invalid named annotation on: " + field);
            }
            providedName = named.value();
        } else {
            String name = field.getName();
            providedName = name.substring(0, 1).toUpperCase() + name.substring(1);
        }
        return providedName;
    }

    /**
     * The double cast is valid only because DECLARED_METHODS puts nothing but Method objects in
     * the list.
     */
    @SuppressWarnings("unchecked")
    public static Collection<Method> getDeclaredMethodsRecursively(Object implementation, Predicate<AnnotatedElement>... predicates) {
        return (Collection<Method>) (Collection<?>) getDeclaredElementsRecursively(implementation, DECLARED_METHODS, predicates);
    }

    @SuppressWarnings("unchecked")
    public static Collection<Field> getDeclaredFieldsRecursively(Object implementation, Predicate<AnnotatedElement>... predicates) {
        return (Collection<Field>) (Collection<?>) getDeclaredElementsRecursively(implementation, DECLARED_FIELDS, predicates);
    }

    /**
     * Walks from the runtime class up to Object and collects the declared members that pass all
     * predicates. Subclass members come first, and a method overridden in a superclass appears
     * once per declaring class. Guava's Predicates.and with no predicates accepts everything.
     */
    private static Collection<AnnotatedElement> getDeclaredElementsRecursively(Object implementation, Function<Class, AnnotatedElement[]> function, Predicate<AnnotatedElement>... predicates) {
        Predicate<AnnotatedElement> combinedPredicate = Predicates.and(predicates);
        Collection<AnnotatedElement> filteredElements = new LinkedList<AnnotatedElement>();
        Class currentClass = implementation.getClass();
        while (currentClass != null) {
            AnnotatedElement[] elements = function.apply(currentClass);
            for (AnnotatedElement element : elements) {
                if (combinedPredicate.apply(element)) {
                    filteredElements.add(element);
                }
            }
            currentClass = currentClass.getSuperclass();
        }
        return filteredElements;
    }

    /**
     * Matches elements on which the given annotation type is visible through reflection.
     */
    static class HasAnnotation implements Predicate<AnnotatedElement> {
        private final Class<? extends Annotation> annotationType;

        public HasAnnotation(Class<? extends Annotation> annotationType) {
            this.annotationType = annotationType;
        }

        @Override
        public boolean apply(AnnotatedElement annotatedElement) {
            return annotatedElement.isAnnotationPresent(annotationType);

        }
    }
}
