/*
 * Checks SignsFunctions lookups against the tags and signs workspaces: a tag by its reference, a
 * form page by its tag, a form's main area node, and the form template's main area definition. Tag
 * nodes carry a reference property, and form pages carry a tag property and a main area. Unknown
 * inputs and a null node are expected to give null.
 */
package work.noice.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import info.magnolia.context.MgnlContext;
import info.magnolia.standin.MagnoliaStandIn;

import javax.jcr.Node;
import javax.jcr.Session;

import org.junit.jupiter.api.Test;

class SignsFunctionsTest {

    /**
     * Form pages use this template, whose area definition named "main" the test expects to find.
     */
    private static final String FORM_TEMPLATE = "migration-accelerator-module:pages/form";

    private static Node form(Session signs, String name, String tag) throws Exception {
        Node form = signs.getRootNode().addNode(name, "mgnl:page");
        form.setProperty("mgnl:template", FORM_TEMPLATE);
        form.setProperty("tag", tag);
        form.addNode("main", "mgnl:area");
        return form;
    }

    @Test
    void formsAreFoundByTagWithTheirMainAreaAndTemplateArea() throws Exception {
        // boot() runs first so MgnlContext and the template definitions are ready before
        // SignsFunctions is used.
        MagnoliaStandIn.boot();
        Session tags = MgnlContext.getJCRSession("tags");
        tags.getRootNode().addNode("news", "mgnl:contentNode").setProperty("reference", "tag-news");
        // A name and reference holding an apostrophe check that a quote in the value does not
        // break the lookup, since getForm("o'brien") must still find /contact.
        tags.getRootNode().addNode("o'brien", "mgnl:contentNode").setProperty("reference", "o'brien");
        tags.save();
        Session signs = MgnlContext.getJCRSession("signs");
        form(signs, "contact", "o'brien");
        Node newsForm = form(signs, "news-form", "tag-news");
        signs.save();
        // Built directly with new, not through the component provider.
        SignsFunctions functions = new SignsFunctions();

        assertEquals("/news", functions.getTag("tag-news").getPath());
        assertEquals("/news-form", functions.getForm("tag-news").getPath());
        assertEquals("/contact", functions.getForm("o'brien").getPath());
        assertEquals("/news-form/main", functions.getFormManagedArea(newsForm).getPath());
        assertEquals("main", functions.getFormManagedAreaDefinition(FORM_TEMPLATE).getName());

        // An unknown reference, tag or template and a null node each give null rather than an
        // exception.
        assertNull(functions.getTag("unknown"));
        assertNull(functions.getForm("unknown"));
        assertNull(functions.getFormManagedArea(null));
        assertNull(functions.getFormManagedAreaDefinition("mod:pages/unknown"));
    }
}
