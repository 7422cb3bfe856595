// Stand-in for Magnolia, the host program, not its code (see README).
package info.magnolia.ui.api.view;

import com.vaadin.ui.Component;

/**
 * Stands in for Magnolia's view: something shown as a Vaadin component.
 */
public interface View {

    Component asVaadinComponent();
}
