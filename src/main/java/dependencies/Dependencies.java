/*
 * Declares dependency lookup by type or name, plus initialize and shutdown callbacks that
 * components may implement.
 */
package dependencies;

public interface Dependencies {
    <T> T get(Class<T> componentInterface);
    @Deprecated
    <T> T get(String name);

    @Deprecated
    void attach(Object implementation);


    public static interface Component {
        void initialize(Dependencies dependencies);
        void shutdown(Dependencies dependencies);
    }
}
