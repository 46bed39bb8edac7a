/*
 * Declares settings access as strings or typed values, plus child settings scoped by a class.
 */
package settings;

public interface Settings {

    String get(final String key, final String defaultValue);

    void set(final String key, final String value);

    void remove(final String key);

    <T> T getTyped(final Class<T> type, final String key, final T defaultValue);

    <T> void setTyped(final Class<T> type, final String key, final T typedValue);

    <T extends Settings> T forSubScope(final Class scopeClass);
}
