// Stand-in for Magnolia, the host program, not its code (see README).
package info.magnolia.ui.api.app;

import info.magnolia.ui.api.location.Location;
import info.magnolia.ui.api.view.View;

/**
 * Stands in for Magnolia's sub-app: one tab of an app in admincentral.
 */
public interface SubApp {

    View start(Location location);

    String getCaption();

    void locationChanged(Location location);

    String getSubAppId();

    boolean supportsLocation(Location location);

    boolean isCloseable();

    void stop();

    View getView();
}
