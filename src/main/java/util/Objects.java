/*
 * Returns the first of a class's declared constructors, or null if there are none; reflection
 * defines no order for that array.
 */
package util;

import java.lang.reflect.Constructor;

public final class Objects {

    private Objects() {
    }

    public static <T> Constructor<T> getFirstConstructor(Class<? extends T> implementationClass) {
        @SuppressWarnings("unchecked")
        Constructor<T>[] constructors = (Constructor<T>[]) implementationClass.getDeclaredConstructors();
        return constructors.length == 0 ? null : constructors[0];
    }
}
