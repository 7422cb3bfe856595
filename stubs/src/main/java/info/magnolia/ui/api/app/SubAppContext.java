// Stand-in for Magnolia, the host program, not its code (see README).
package info.magnolia.ui.api.app;

/**
 * Stands in for Magnolia's sub-app context: what a running sub-app knows of itself.
 */
public interface SubAppContext {

    SubAppDescriptor getSubAppDescriptor();

    String getSubAppId();
}
