// Stand-in for Magnolia, the host program, not its code (see README).
package info.magnolia.jcr.util;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;

/**
 * Stands in for Magnolia's NodeUtil.
 */
public final class NodeUtil {

    private NodeUtil() {
    }

    /**
     * The child nodes of the given node type, in document order.
     */
    public static Iterable<Node> getNodes(Node parent, String nodeType) throws RepositoryException {
        List<Node> nodes = new ArrayList<>();
        NodeIterator children = parent.getNodes();
        while (children.hasNext()) {
            Node child = children.nextNode();
            if (child.isNodeType(nodeType)) {
                nodes.add(child);
            }
        }
        return nodes;
    }
}
