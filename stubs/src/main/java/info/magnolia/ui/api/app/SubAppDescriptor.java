// Stand-in for Magnolia, the host program, not its code (see README).
package info.magnolia.ui.api.app;

/**
 * Stands in for Magnolia's sub-app descriptor: a sub-app as an app definition configures it.
 */
public interface SubAppDescriptor {

    String getLabel();

    boolean isClosable();

    Class<? extends SubApp> getSubAppClass();
}
