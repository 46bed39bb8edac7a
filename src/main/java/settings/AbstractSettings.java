/*
 * Implements the settings operations over a string store given by the subclass, with typed access
 * built on top of the string access. A typed read passes the stored string to the type's public
 * one-String constructor. A typed write stores String.valueOf of the value. Writing null deletes
 * the key. Subclasses create named sub-scopes, and a class scope uses the class's simple name.
 */
package settings;

import java.lang.reflect.Constructor;

public abstract class AbstractSettings implements Settings {

    private final Values values;

    protected AbstractSettings(final Values values) {

        this.values = values;
    }

    public String get(final String key) {

        return get(key, null);
    }

    @Override
    public String get(final String key, final String defaultValue) {

        String value = values.get(key);
        if (value == null) {
            value = defaultValue;
        }

        return value;
    }

    @Override
    public void set(final String key, final String value) {

        // A null value deletes the key, so a stored value is never null and a later get returns
        // its default.
        if (value != null) {
            values.put(key, value);
        } else {
            values.remove(key);
        }
    }

    @Override
    public void remove(final String key) {

        values.remove(key);
    }

    public <T> T getTyped(Class<T> type, final String key) {

        try {
            String mayBeNullValue = get(key);
            Object o;
            if (mayBeNullValue == null) {
                o = null;
            } else {
                // A missing constructor and an exception thrown inside the constructor both become
                // an IllegalArgumentException. For example, Boolean.class with "true" gives true,
                // and Integer.class with "abc" throws.
                final Constructor<T> constructor = type.getConstructor(String.class);
                o = constructor.newInstance(mayBeNullValue);
            }
            return (T) o;
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public <T> T getTyped(final Class<T> type, final String key, final T defaultValue) {

        T mayBeNullValue = getTyped(type, key);
        if (mayBeNullValue == null) {
            mayBeNullValue = defaultValue;
        }

        return mayBeNullValue;
    }
    @Override
    public <T> void setTyped(final Class<T> type, final String key, final T typedValue) {

        set(key, typedValue != null ? String.valueOf(typedValue) : null);
    }

    @Override
    public Settings forSubScope(final Class classAsScope) {

        // The scope uses only the simple name, so same-named classes in different packages share
        // one scope.
        return forSubScope(classAsScope.getSimpleName());
    }

    public abstract Settings forSubScope(String scope);
}
