/*
 * Declares read access to cache preferences and a way to switch caching off.
 */
package settings;

public interface CacheSettings {

    int getSelectedUsage();
    boolean isCachingEnabled();
    boolean isRadioCachingEnabled();

    void disableCaching();

}
