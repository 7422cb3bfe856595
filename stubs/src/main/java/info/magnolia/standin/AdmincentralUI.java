// Stand-in for Magnolia, the host program, not its code (see README).
package info.magnolia.standin;

import com.vaadin.annotations.Theme;
import com.vaadin.server.VaadinRequest;
import com.vaadin.ui.Component;
import com.vaadin.ui.UI;

import info.magnolia.ui.api.app.SubApp;
import info.magnolia.ui.api.location.Location;

/**
 * Stands in for Magnolia's admincentral: opens the module's sub-app full size, its caption as the
 * page title.
 */
@Theme("valo")
public class AdmincentralUI extends UI {

    @Override
    protected void init(VaadinRequest request) {
        try {
            SubApp subApp = MagnoliaStandIn.createSubApp();
            Component view = subApp.start(new Location() {
            }).asVaadinComponent();
            view.setSizeFull();
            setContent(view);
            getPage().setTitle(subApp.getCaption());
        } catch (Exception e) {
            throw new IllegalStateException("Could not open the sub-app", e);
        }
    }
}
