/*
 * Answers whether guarded component access has been released.
 */
package dependencies;

interface ReleaseGuard {
    boolean isReleased();
}
