// Stand-in for Magnolia, the host program, not its code (see README).
package info.magnolia.jcr.util;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

/**
 * Stands in for Magnolia's PropertyUtil.
 */
public final class PropertyUtil {

    private PropertyUtil() {
    }

    /**
     * Sets the value's text; null removes the property.
     */
    public static void setProperty(Node node, String name, Object value) throws RepositoryException {
        node.setProperty(name, value == null ? null : value.toString());
    }
}
