/*
 * Looks up content in Magnolia's JCR workspaces and its template registry. It finds a tag by
 * reference in the tags workspace, a form page with that tag reference in the signs workspace, the
 * main child node of a form, and the main area definition of a template. Every method turns misses
 * and repository errors into null instead of throwing, so callers test for null. getForm calls
 * getTag first and returns null when no tag matches.
 */
package work.noice.migration;

import info.magnolia.context.MgnlContext;
import info.magnolia.objectfactory.Components;
import info.magnolia.registry.RegistrationException;
import info.magnolia.rendering.template.AreaDefinition;
import info.magnolia.rendering.template.TemplateDefinition;
import info.magnolia.rendering.template.registry.TemplateDefinitionRegistry;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;

public class SignsFunctions {

    public Node getForm(String tagReference) {
        try {
            // The tag node is only checked for presence. The form query below matches on the same
            // reference string, not on this node.
            Node tag = getTag(tagReference);
            if(tag == null) {
                return null;
            }
            Session session = MgnlContext.getJCRSession("signs");

            QueryManager qm = session.getWorkspace().getQueryManager();
            // JCR-SQL2 is built by concatenation, with the reference passed through escapeLiteral,
            // so a'b becomes a''b inside the quotes. The LIKE pattern has no wildcards, so it
            // matches only that exact template id.
            String sql2 = "SELECT * FROM [mgnl:page] WHERE [mgnl:template] LIKE 'migration-accelerator-module:pages/form' AND [tag] = '" + escapeLiteral(tagReference) + "'";

            Query query = qm.createQuery(sql2, Query.JCR_SQL2);
            NodeIterator nodeIterator = query.execute().getNodes();
            // Only the first match is returned. If several pages share the tag, the query's result
            // order decides which one that is.
            if (!nodeIterator.hasNext()) {
                return null;
            }
            return nodeIterator.nextNode();
        }
        catch (RepositoryException e) {
            return null;
        }
    }

    public Node getTag(String tagReference){
        try {
            Session session = MgnlContext.getJCRSession("tags");

            QueryManager qm = session.getWorkspace().getQueryManager();
            String sql2 = "SELECT * FROM [mgnl:contentNode] WHERE [reference] = '" + escapeLiteral(tagReference) + "'";

            Query query = qm.createQuery(sql2, Query.JCR_SQL2);
            NodeIterator nodeIterator = query.execute().getNodes();
            if (!nodeIterator.hasNext()) {
                return null;
            }
            return nodeIterator.nextNode();
        }
        catch (RepositoryException e) {
            return null;
        }
    }

    public Node getFormManagedArea(Node formNode) {
        try {
            // A null form and a form without a main child both yield null, as does a repository
            // error.
            if(formNode == null || !formNode.hasNode("main")) {
                return null;
            }
            return formNode.getNode("main");
        } catch (RepositoryException e) {
            return null;
        }
    }

    public AreaDefinition getFormManagedAreaDefinition(String templateId) {
        if(templateId == null) {
            return null;
        }
        try {
            TemplateDefinitionRegistry templateDefinitionRegistry = Components.getComponent(TemplateDefinitionRegistry.class);
            if(templateDefinitionRegistry == null) {
                return null;
            }
            TemplateDefinition templateDefinition = templateDefinitionRegistry.getTemplateDefinition(templateId);
            if(templateDefinition == null) {
                return null;
            }
            if(templateDefinition.getAreas() == null || !templateDefinition.getAreas().containsKey("main")) {
                return null;
            }
            return templateDefinition.getAreas().get("main");
        } catch (RegistrationException | NullPointerException e) {
            // NullPointerException is caught as well, so a null anywhere in the registry lookup
            // also ends as null rather than an error.
            return null;
        }
    }

    // Doubles single quotes so the value stays inside a JCR-SQL2 string literal
    private static String escapeLiteral(String value) {
        return String.valueOf(value).replace("'", "''");
    }
    
}
