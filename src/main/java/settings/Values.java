/*
 * Map-like string store behind AbstractSettings; put and remove return the value that was
 * replaced.
 */
package settings;

interface Values {

    String get(final Object key);
    
    String put(final String key, final String value);

    String remove(final Object key);
}
