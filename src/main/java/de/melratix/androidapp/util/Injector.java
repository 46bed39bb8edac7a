/*
 * Injects dependencies into an already constructed object; the type and its method are both marked
 * deprecated.
 */
package de.melratix.androidapp.util;

@Deprecated
public interface Injector {
    @Deprecated
    void inject(Object object);
}
