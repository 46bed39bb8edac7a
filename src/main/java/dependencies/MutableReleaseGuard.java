/*
 * ReleaseGuard backed by a public flag that callers set directly.
 */
package dependencies;

class MutableReleaseGuard implements ReleaseGuard {
    public boolean released;

    @Override
    public boolean isReleased() {
        return released;
    }
}
