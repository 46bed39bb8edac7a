/*
 * Marker for settings kept in persistent storage; it adds no operations to Settings.
 */
package settings;

public interface PersistentSettings extends Settings {}
