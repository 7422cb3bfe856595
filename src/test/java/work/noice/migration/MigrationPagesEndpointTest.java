/*
 * Exercises the pages endpoint's four operations. listPages walks the website workspace, discover
 * crawls a live HTTP site, debugNode dumps a node, and snapshot extracts page meta, components and
 * optionally a screenshot. Pages and components are written into the website workspace through
 * TestSupport helpers, and each test uses its own root path. The snapshot test also saves a key
 * through MigrationConfigService and sets the system property migration.browserless.url to the URL
 * that BrowserlessStandIn.start returns before calling snapshot. Responses are read as maps whose
 * "pages" entry is a list of MigrationPageInfo.
 */
package work.noice.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static work.noice.migration.TestSupport.component;
import static work.noice.migration.TestSupport.entity;
import static work.noice.migration.TestSupport.page;

import info.magnolia.context.MgnlContext;
import info.magnolia.standin.BrowserlessStandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.jcr.Node;
import javax.jcr.Session;

import org.junit.jupiter.api.Test;

class MigrationPagesEndpointTest {

    /**
     * The cast is unchecked because the entity is a loosely typed map, so a wrong element type
     * would only fail later, when an element is read.
     */
    @SuppressWarnings("unchecked")
    private static List<MigrationPageInfo> pages(Map<String, Object> payload) {
        return (List<MigrationPageInfo>) payload.get("pages");
    }

    /**
     * Reducing pages to their paths lets order and membership be asserted with one list
     * comparison.
     */
    private static List<String> paths(List<MigrationPageInfo> pages) {
        return pages.stream().map(MigrationPageInfo::getPath).collect(Collectors.toList());
    }

    @Test
    void treeListsPagesInDocumentOrderCutAtMaxDepthAndFilteredBySearch() throws Exception {
        // page() also makes the missing parent /tree as a page with no template, so the root
        // exists before listing.
        page("/tree/a", "mod:pages/home", "title", "Alpha");
        page("/tree/a/b", "mod:pages/content");
        page("/tree/a/b/c", "mod:pages/content");
        page("/tree/d", "mod:pages/content");
        MigrationPagesEndpoint endpoint = TestSupport.create(MigrationPagesEndpoint.class);

        // The root itself is not listed, only its descendants, in depth-first document order: the
        // whole subtree of /tree/a comes before its sibling /tree/d.
        List<MigrationPageInfo> all = pages(entity(endpoint.listPages("/tree", 4, null, null)));
        assertEquals(List.of("/tree/a", "/tree/a/b", "/tree/a/b/c", "/tree/d"), paths(all));
        MigrationPageInfo alpha = all.get(0);
        assertEquals("Alpha", alpha.getTitle());
        assertEquals("mod:pages/home", alpha.getTemplate());
        assertTrue(alpha.isHasChildren());
        // Depth counts levels below the root, so /tree/a/b/c is depth 3 and is still inside
        // maxDepth 4.
        assertEquals(3, all.get(2).getDepth());
        assertFalse(all.get(2).isHasChildren());
        // With no source domain given, no source URL is built.
        assertNull(alpha.getSourceUrl());

        // maxDepth 2 drops /tree/a/b/c at depth 3 and keeps the pages at depths 1 and 2.
        assertEquals(List.of("/tree/a", "/tree/a/b", "/tree/d"), paths(pages(entity(endpoint.listPages("/tree", 2, null, null)))));
        // "ALPHA" matches only /tree/a, whose title is Alpha, so the search ignores case.
        assertEquals(List.of("/tree/a"), paths(pages(entity(endpoint.listPages("/tree", 4, "ALPHA", null)))));

        // With no root path given, the root is taken from the path part of the source domain with
        // its trailing slash dropped. Source URLs are expected as https plus the domain plus the
        // page path.
        Map<String, Object> fromDomain = entity(endpoint.listPages(null, null, null, "example.com/tree/"));
        assertEquals("/tree", fromDomain.get("rootPath"));
        assertEquals("https://example.com/tree/a", pages(fromDomain).get(0).getSourceUrl());
        // A root that does not exist gives an empty list rather than an error status.
        assertEquals(0, pages(entity(endpoint.listPages("/missing-root", 4, null, null))).size());
    }

    @Test
    void discoverFollowsSameHostHtmlLinksOncePerPageUpToMaxPages() throws Exception {
        // Home links to /about twice (once with a fragment), to a PNG, to another host and to
        // /contact with a query. The expected result keeps each page once, with the fragment and
        // query gone, and leaves out the PNG and the other host.
        String[] home = {"text/html", "<title>Home</title><a href=\"/about\">About</a><a href='/about#team'>Team</a>"
                + "<a href=\"/logo.png\">Logo</a><a href=\"http://localhost:1/x\">Other</a><a href=\"/contact?x=1\">Contact</a>"};
        // TestSupport.site serves exactly these paths with these content types and answers 404 for
        // any other path.
        String base = TestSupport.site(Map.of(
                "/", home,
                "/about", new String[] {"text/html", "<title> About us </title><a href=\"/\">Home</a><a href=\"/team/people\">People</a>"},
                "/contact", new String[] {"text/html; charset=utf-8", "<p>No title</p>"},
                "/team/people", new String[] {"text/html", "<title>People</title>"},
                "/logo.png", new String[] {"image/png", "png"}));
        MigrationPagesEndpoint endpoint = TestSupport.create(MigrationPagesEndpoint.class);

        List<MigrationPageInfo> found = pages(entity(endpoint.discover(base + "/", null)));
        // Expected order is breadth first: home, then /about and /contact found on home, then
        // /team/people found on /about.
        assertEquals(List.of("/", "/about", "/contact", "/team/people"), paths(found));
        // The title is trimmed.
        assertEquals("About us", found.get(1).getTitle());
        // /contact has no title element, so its last path segment is expected as the title. Its
        // "text/html; charset=utf-8" type still counts as HTML.
        assertEquals("contact", found.get(2).getTitle());
        // /team/people is two link hops from the start page, hence depth 2.
        assertEquals(2, found.get(3).getDepth());
        assertEquals(base + "/about", found.get(1).getSourceUrl());

        // A limit of 2 stops the crawl after two pages; a base URL without a trailing slash is
        // accepted too.
        assertEquals(2, pages(entity(endpoint.discover(base, 2))).size());
        // A blank URL is rejected with 400, while a port nothing listens on yields 500.
        assertEquals(400, endpoint.discover("  ", null).getStatus());
        assertEquals(500, endpoint.discover("http://127.0.0.1:1", null).getStatus());
    }

    @Test
    @SuppressWarnings("unchecked")
    void debugDumpsANodeDownToMaxDepth() throws Exception {
        // tags is multi-valued, which debugNode is expected to report as a list of strings.
        Node debug = page("/debug-page", "mod:pages/home", "tags", new String[] {"a", "b"});
        component(debug, "main", "text", "mod:components/text", "text", "Hello");
        MigrationPagesEndpoint endpoint = TestSupport.create(MigrationPagesEndpoint.class);

        // Depth 0 gives the node's own type and properties with an empty children list.
        Map<String, Object> flat = entity(endpoint.debugNode("/debug-page", 0));
        assertEquals("mgnl:page", flat.get("primaryType"));
        assertEquals(List.of("a", "b"), ((Map<String, Object>) flat.get("properties")).get("tags"));
        assertEquals(List.of(), flat.get("children"));

        // Depth 2 reaches through the area to the component, so depth counts levels below the
        // requested node.
        Map<String, Object> deep = entity(endpoint.debugNode("/debug-page", 2));
        Map<String, Object> area = ((List<Map<String, Object>>) deep.get("children")).get(0);
        Map<String, Object> text = ((List<Map<String, Object>>) area.get("children")).get(0);
        assertEquals("/debug-page/main/text", text.get("path"));
        assertEquals("Hello", ((Map<String, Object>) text.get("properties")).get("text"));

        // An unknown path gives 404; a blank path gives 400.
        assertEquals(404, endpoint.debugNode("/no-such-page", 1).getStatus());
        assertEquals(400, endpoint.debugNode(" ", 1).getStatus());
    }

    @Test
    @SuppressWarnings("unchecked")
    void snapshotGivesMetaNestedComponentsAndAScreenshotWhenAKeyIsSet() throws Exception {
        // noIndex is stored as a boolean and keywords as a multi-valued property, and the meta map
        // must keep both types.
        Node snap = page("/snap", "mod:pages/home", "title", "Snap", "description", "About snap",
                "keywords", new String[] {"one", "two"}, "noIndex", true);
        Node teaser = component(snap, "main", "teaser", "mod:components/teaser", "headline", "Hi");
        component(teaser, "inner", "text", "mod:components/text", "text", "Nested");
        MigrationPagesEndpoint endpoint = TestSupport.create(MigrationPagesEndpoint.class);
        // The property is set before any snapshot call; the key saved just below goes into the
        // migrations workspace that the endpoint reads.
        System.setProperty("migration.browserless.url", BrowserlessStandIn.start());
        Session migrations = MgnlContext.getJCRSession("migrations");
        MigrationSetupConfig config = new MigrationSetupConfig();
        config.setBrowserlessApiKey("token");
        TestSupport.create(MigrationConfigService.class).saveConfig(config);

        Map<String, Object> snapshot = entity(endpoint.snapshot("/snap", null, "example.com", true));
        assertEquals(true, snapshot.get("ok"));
        assertEquals("https://example.com/snap", snapshot.get("sourceUrl"));
        assertEquals(Map.of("title", "Snap", "description", "About snap", "keywords", List.of("one", "two"), "noIndex", true),
                snapshot.get("meta"));
        Map<String, Object> first = ((List<Map<String, Object>>) snapshot.get("components")).get(0);
        assertEquals("mod:components/teaser", first.get("componentRef"));
        // fields hold only the component's own properties; its template appears as componentRef,
        // not among the fields.
        assertEquals(Map.of("headline", "Hi"), first.get("fields"));
        // Components inside a component's area are nested under areas, keyed by area name.
        Map<String, Object> nested = ((List<Map<String, Object>>) ((Map<String, Object>) first.get("areas")).get("inner")).get(0);
        assertEquals(Map.of("text", "Nested"), nested.get("fields"));
        // With a key stored and screenshots requested, the screenshot comes back as a base64 PNG
        // data URL.
        assertTrue(((String) snapshot.get("screenshot")).startsWith("data:image/png;base64,"));

        // A depth of 1 keeps the top-level component but gives it an empty areas map.
        Map<String, Object> shallow = entity(endpoint.snapshot("/snap", 1, "example.com", false));
        assertEquals(Map.of(), ((List<Map<String, Object>>) shallow.get("components")).get(0).get("areas"));

        // Only the key property is removed. Snapshot still succeeds and reports the missing key in
        // screenshotError instead of failing.
        migrations.getProperty("/module-settings/BROWSERLESS_API_KEY").remove();
        migrations.save();
        Map<String, Object> withoutKey = entity(endpoint.snapshot("/snap", null, "example.com", true));
        assertEquals(true, withoutKey.get("ok"));
        assertEquals("BROWSERLESS_API_KEY is not configured", withoutKey.get("screenshotError"));

        // An unknown page gives 404; a null path gives 400.
        assertEquals(404, endpoint.snapshot("/no-such-page", null, null, false).getStatus());
        assertEquals(400, endpoint.snapshot(null, null, null, false).getStatus());
    }
}
