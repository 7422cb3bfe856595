// Stand-in for Magnolia, the host program, not its code (see README).
package info.magnolia.ui.api.app.registry;

import info.magnolia.ui.api.app.SubApp;
import info.magnolia.ui.api.app.SubAppDescriptor;

/**
 * Stands in for Magnolia's configured sub-app descriptor, filled from an app definition.
 */
public class ConfiguredSubAppDescriptor implements SubAppDescriptor {

    private String label;
    private boolean closable = true;
    private Class<? extends SubApp> subAppClass;

    @Override
    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public boolean isClosable() {
        return closable;
    }

    public void setClosable(boolean closable) {
        this.closable = closable;
    }

    @Override
    public Class<? extends SubApp> getSubAppClass() {
        return subAppClass;
    }

    public void setSubAppClass(Class<? extends SubApp> subAppClass) {
        this.subAppClass = subAppClass;
    }
}
