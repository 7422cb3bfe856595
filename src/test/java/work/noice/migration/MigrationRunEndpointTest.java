/*
 * Drives MigrationRunEndpoint.run and checks the returned MigrationRunSummary along with what
 * lands in the website and dam workspaces. Source pages are built in the website workspace with
 * TestSupport. The destination root is prefixed to each full source path, so /run-src/one under
 * /run-dest becomes /run-dest/run-src/one. The tests cover writing and then skipping on a rerun,
 * XML output that writes nothing, copying images found in a request snapshot, and including
 * subpages. Each test uses its own source and destination roots.
 */
package work.noice.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static work.noice.migration.TestSupport.component;
import static work.noice.migration.TestSupport.entity;
import static work.noice.migration.TestSupport.page;

import info.magnolia.context.MgnlContext;

import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.Session;

import org.junit.jupiter.api.Test;

class MigrationRunEndpointTest {

    /**
     * A fresh endpoint is made per call, and the summary is read from the response map's "summary"
     * key.
     */
    private static MigrationRunSummary run(MigrationRunRequest request) throws Exception {
        return (MigrationRunSummary) entity(TestSupport.create(MigrationRunEndpoint.class).run(request)).get("summary");
    }

    /**
     * Only the destination and the source paths are set; every other request field keeps its
     * default.
     */
    private static MigrationRunRequest request(String destination, String... paths) {
        MigrationRunRequest request = new MigrationRunRequest();
        request.setDestinationRootPath(destination);
        request.setSourcePagePaths(List.of(paths));
        return request;
    }

    @Test
    void runWritesPagesUnderTheDestinationAndSkipsThemWithoutOverwrite() throws Exception {
        component(page("/run-src/one", "mod:pages/home", "title", "One"), "main", "text", "mod:components/text", "text", "First");
        component(page("/run-src/two", "mod:pages/home"), "content", "teaser", "mod:components/teaser", "headline", "Second");

        MigrationRunSummary summary = run(request("/run-dest", "/run-src/one", "/run-src/two"));
        assertEquals(2, summary.getMigratedCount());
        // Migrated paths are the destination plus the full source path, in request order.
        assertEquals(List.of("/run-dest/run-src/one", "/run-dest/run-src/two"), summary.getMigratedPages());
        Session website = MgnlContext.getJCRSession("website");
        Node one = website.getNode("/run-dest/run-src/one");
        assertEquals("mod:pages/home", one.getProperty("mgnl:template").getString());
        assertEquals("One", one.getProperty("title").getString());
        // The "text" component is renamed inside the target, appearing as main/text-1.
        assertEquals("First", one.getNode("main/text-1").getProperty("text").getString());
        // The teaser came from area "content" but lands in "main", so with no template area given
        // the components are gathered into main.
        assertEquals("Second", website.getNode("/run-dest/run-src/two/main/teaser-1").getProperty("headline").getString());
        List<MigrationPageInfo> listed = (List<MigrationPageInfo>) entity(TestSupport.create(MigrationPagesEndpoint.class)
                .listPages("/run-dest", 4, null, null)).get("pages");
        // Three pages are listed: the intermediate /run-dest/run-src plus the two migrated pages.
        assertEquals(3, listed.size());

        MigrationRunRequest again = request("/run-dest", "/run-src/one", "/run-src/two");
        // With overwriteExisting false, both targets that now exist are counted as skipped and
        // none as migrated.
        again.setOverwriteExisting(false);
        MigrationRunSummary skipped = run(again);
        assertEquals(2, skipped.getSkippedCount());
        assertEquals(0, skipped.getMigratedCount());
    }

    @Test
    void xmlOutputHoldsTheFilteredComponentsInTheTemplatesAreaAndWritesNothing() throws Exception {
        Node source = page("/run-xml/page", "mod:pages/home");
        component(source, "main", "keep", "mod:components/text", "text", "Kept");
        component(source, "main", "drop", "mod:components/teaser", "headline", "Dropped");
        MigrationRunRequest request = request("/run-xml-dest", "/run-xml/page");
        // XML mode puts system-view XML into the summary keyed by target path, and the last
        // assertion checks that the destination is never written.
        request.setOutputMode("XML");
        // The template id replaces the source template in the output, and
        // templateAreasByTemplateId names "content" as the area that holds the components.
        request.setTemplateIds(List.of("mod:pages/landing"));
        request.setTemplateAreasByTemplateId(Map.of("mod:pages/landing", "content"));
        // The teaser is named in componentIds while only the text component is in
        // allowedComponentIds; the assertions expect the text kept and the teaser gone.
        request.setComponentIds(List.of("mod:components/teaser"));
        request.setAllowedComponentIds(List.of("mod:components/text"));

        MigrationRunSummary summary = run(request);
        String xml = summary.getXmlOutputByPage().get("/run-xml-dest/run-xml/page");
        assertTrue(xml.contains("<sv:value>mod:pages/landing</sv:value>"));
        assertTrue(xml.contains("sv:name=\"content\""));
        assertTrue(xml.contains("Kept"));
        assertFalse(xml.contains("Dropped"));
        // The page still counts as migrated even though nothing is written.
        assertEquals(1, summary.getMigratedCount());
        assertFalse(MgnlContext.getJCRSession("website").nodeExists("/run-xml-dest"));
    }

    @Test
    void imagesOfARequestSnapshotAreCopiedIntoDamAndMissingOnesReported() throws Exception {
        // The served site holds only logo.png, so a request for gone.png gets a 404.
        String site = TestSupport.site(Map.of("/img/logo.png", new String[] {"image/png", "PNG-BYTES"}));
        // The snapshot supplies the page content directly, and its sourceUrl is the only place the
        // served site's address appears.
        Map<String, Object> snapshot = Map.of("path", "/news", "title", "News", "sourceUrl", site + "/news",
                "components", List.of(Map.of("componentRef", "mod:components/text",
                        "fields", Map.of("text", "<img src=\"/img/logo.png\"><img src=\"/img/gone.png\">",
                                "style", "background:url(/img/logo.png)"))));
        // /news is built from its snapshot. /not-there has neither a snapshot nor a website node,
        // so it yields a page-not-found error.
        MigrationRunRequest request = request("/run-img", "/news", "/not-there");
        request.setSourcePageSnapshots(List.of(snapshot));

        MigrationRunSummary summary = run(request);
        // logo.png is referenced twice, in an img tag and in a CSS url, but is copied only once,
        // into dam under the destination root's name.
        assertEquals(1, summary.getCopiedImageCount());
        Node asset = MgnlContext.getJCRSession("dam").getNode("/run-img/logo.png");
        assertEquals("image/png", asset.getProperty("jcr:content/jcr:mimeType").getString());
        assertEquals("PNG-BYTES", asset.getProperty("jcr:content/jcr:data").getString());
        String text = MgnlContext.getJCRSession("website").getNode("/run-img/news/main/text-1").getProperty("text").getString();
        // Both references to the logo are rewritten to the dam path, while the missing image's src
        // is left unchanged.
        assertEquals("<img src=\"/dam/run-img/logo.png\"><img src=\"/img/gone.png\">", text);
        assertEquals("background:url(/dam/run-img/logo.png)", MgnlContext.getJCRSession("website")
                .getNode("/run-img/news/main/text-1").getProperty("style").getString());
        // The missing image and the missing page give one error each, in request order, each
        // prefixed with its source path.
        assertEquals(2, summary.getErrors().size());
        assertTrue(summary.getErrors().get(0).startsWith("/news: image /img/gone.png"));
        assertEquals("/not-there: Page not found", summary.getErrors().get(1));
    }

    @Test
    void includeSubpagesMigratesDescendantsAndAMissingBodyIsRejected() throws Exception {
        // page() makes parent and child as template-less pages too, so all three levels exist
        // before the run.
        page("/run-sub/parent/child/grandchild", "mod:pages/content");
        MigrationRunRequest request = request("/run-sub-dest", "/run-sub/parent");
        request.setIncludeSubpages(true);

        // Descendants follow their parent, shallowest first.
        assertEquals(List.of("/run-sub-dest/run-sub/parent", "/run-sub-dest/run-sub/parent/child",
                "/run-sub-dest/run-sub/parent/child/grandchild"), run(request).getMigratedPages());
        assertTrue(MgnlContext.getJCRSession("website").nodeExists("/run-sub-dest/run-sub/parent/child/grandchild"));
        // A request with no source paths is rejected with 400.
        assertEquals(400, TestSupport.create(MigrationRunEndpoint.class).run(request("/x")).getStatus());
    }
}
