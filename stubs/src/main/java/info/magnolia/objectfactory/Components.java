// Stand-in for Magnolia, the host program, not its code (see README).
package info.magnolia.objectfactory;

/**
 * Stands in for Magnolia's static access to the component provider.
 */
public final class Components {

    private static volatile ComponentProvider provider = new ComponentProvider();

    private Components() {
    }

    public static void setComponentProvider(ComponentProvider componentProvider) {
        provider = componentProvider;
    }

    public static ComponentProvider getComponentProvider() {
        return provider;
    }

    public static <T> T getComponent(Class<T> type) {
        return provider.getComponent(type);
    }
}
