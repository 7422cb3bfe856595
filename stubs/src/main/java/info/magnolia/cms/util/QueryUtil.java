// Stand-in for Magnolia, the host program, not its code (see README).
package info.magnolia.cms.util;

import info.magnolia.context.MgnlContext;

import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.query.Query;

/**
 * Stands in for Magnolia's QueryUtil: runs a JCR-SQL2 statement on a workspace.
 */
public final class QueryUtil {

    private QueryUtil() {
    }

    public static NodeIterator search(String workspace, String statement) throws RepositoryException {
        return MgnlContext.getJCRSession(workspace).getWorkspace().getQueryManager()
                .createQuery(statement, Query.JCR_SQL2).execute().getNodes();
    }
}
