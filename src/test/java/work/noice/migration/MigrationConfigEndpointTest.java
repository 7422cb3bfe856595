/*
 * Checks that the config endpoint's getConfig and saveConfig round-trip module settings held in
 * the migrations workspace under /module-settings, returned as a map keyed by upper-case setting
 * names. Each test builds the endpoint through TestSupport.create and reads the response entity as
 * a map. All three tests share that one node, so each clears or overwrites it before relying on
 * what it holds. The tests pin the defaults for a missing node, list reading of a single-valued
 * property, normalising on save, and the 400 answer for a null body.
 */
package work.noice.migration;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static work.noice.migration.TestSupport.entity;

import info.magnolia.context.MgnlContext;

import java.util.Arrays;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.Session;

import org.junit.jupiter.api.Test;

class MigrationConfigEndpointTest {

    @Test
    void loadGivesDefaultsWhenNothingWasSaved() throws Exception {
        // Built through TestSupport.create, so the endpoint is made the way the host makes it
        // rather than by calling its constructor.
        MigrationConfigEndpoint endpoint = TestSupport.create(MigrationConfigEndpoint.class);
        Session session = MgnlContext.getJCRSession("migrations");
        // Removing any earlier /module-settings node and saving leaves nothing stored, so every
        // value asserted below must come from getConfig's defaults.
        if (session.nodeExists("/module-settings")) {
            session.getNode("/module-settings").remove();
            session.save();
        }

        Map<String, Object> config = entity(endpoint.getConfig());
        assertEquals("/migrations", config.get("DESTINATION_PATH"));
        assertEquals("", config.get("BROWSERLESS_API_KEY"));
        assertEquals(3, config.get("CONCURRENCY"));
        assertEquals(true, config.get("INCLUDE_SUBPAGES"));
        assertEquals(false, config.get("USE_XML_EXPORT"));
        // An absent list setting is expected as an empty String array, not null, and the area
        // setting as an empty map.
        assertArrayEquals(new String[0], (String[]) config.get("SELECTED_TEMPLATE_IDS"));
        assertEquals(Map.of(), config.get("SELECTED_TEMPLATE_AREAS"));
    }

    @Test
    void loadGivesASingleValuedListSettingAsAOneItemList() throws Exception {
        MigrationConfigEndpoint endpoint = TestSupport.create(MigrationConfigEndpoint.class);
        Session session = MgnlContext.getJCRSession("migrations");
        if (session.nodeExists("/module-settings")) {
            session.getNode("/module-settings").remove();
        }
        // The property is written as one plain string rather than a multi-valued property, and
        // getConfig is expected to widen it into a one-item array.
        Node settings = session.getRootNode().addNode("module-settings");
        settings.setProperty("SELECTED_TEMPLATE_IDS", "acme:pages/home");
        session.save();

        Map<String, Object> config = entity(endpoint.getConfig());
        // The node is removed right after reading and before the assertion, so later tests start
        // without this setting even if the assertion fails.
        settings.remove();
        session.save();
        assertArrayEquals(new String[] {"acme:pages/home"}, (String[]) config.get("SELECTED_TEMPLATE_IDS"));
    }

    @Test
    void saveThenLoadGivesBackEveryFieldAndBlankKeysKeepTheStoredOnes() throws Exception {
        MigrationConfigEndpoint endpoint = TestSupport.create(MigrationConfigEndpoint.class);
        MigrationSetupConfig config = new MigrationSetupConfig();
        // The padding is expected to be trimmed away, since the load below gives the key back
        // without spaces.
        config.setBROWSERLESS_API_KEY(" browserless ");
        config.setOpenAiApiKey("openai");
        // "imported//site/" is expected back as "/imported/site": a leading slash added, the
        // doubled slash collapsed and the trailing slash dropped.
        config.setDestinationPath("imported//site/");
        config.setSourceDomain(" https://example.com ");
        // Four ids go in and two come out on load: the padded copy of mod:pages/a is trimmed and
        // then dropped as a duplicate, the empty string is dropped, and first-seen order is kept.
        config.setSelectedTemplateIds(Arrays.asList("mod:pages/a", " mod:pages/a", "", "mod:pages/b"));
        config.setSelectedTemplateAreas(Map.of("mod:pages/a", "content"));
        config.setSelectedComponentIds(Arrays.asList("mod:components/text", "mod:components/text"));
        config.setIncludeSubpages(false);
        config.setMigrateImages(false);
        config.setOverwriteExisting(false);
        config.setConcurrency(5);
        config.setSiteGuidance("Keep headings");
        config.setLlmModel("gpt");
        config.setUseXmlExport(true);
        assertEquals("saved", entity(endpoint.saveConfig(config)).get("status"));

        // This second save has a blank key and leaves most fields unset, yet the load still gives
        // the first save's key, path, flags and concurrency. Guidance and model are repeated with
        // the first save's values.
        MigrationSetupConfig blankKeys = new MigrationSetupConfig();
        blankKeys.setBrowserlessApiKey("  ");
        blankKeys.setSiteGuidance("Keep headings");
        blankKeys.setLlmModel("gpt");
        endpoint.saveConfig(blankKeys);

        Map<String, Object> loaded = entity(endpoint.getConfig());
        assertEquals("browserless", loaded.get("BROWSERLESS_API_KEY"));
        assertEquals("openai", loaded.get("OPENAI_API_KEY"));
        assertEquals("/imported/site", loaded.get("DESTINATION_PATH"));
        assertEquals("https://example.com", loaded.get("SOURCE_DOMAIN"));
        assertArrayEquals(new String[] {"mod:pages/a", "mod:pages/b"}, (String[]) loaded.get("SELECTED_TEMPLATE_IDS"));
        assertEquals(Map.of("mod:pages/a", "content"), loaded.get("SELECTED_TEMPLATE_AREAS"));
        assertArrayEquals(new String[] {"mod:components/text"}, (String[]) loaded.get("SELECTED_COMPONENT_IDS"));
        assertEquals(false, loaded.get("INCLUDE_SUBPAGES"));
        assertEquals(false, loaded.get("MIGRATE_IMAGES"));
        assertEquals(false, loaded.get("OVERWRITE_EXISTING"));
        assertEquals(5, loaded.get("CONCURRENCY"));
        assertEquals("Keep headings", loaded.get("SITE_GUIDANCE"));
        assertEquals("gpt", loaded.get("LLM_MODEL"));
        assertEquals(true, loaded.get("USE_XML_EXPORT"));

        // A null body is answered with 400 rather than being saved as all defaults.
        assertEquals(400, endpoint.saveConfig(null).getStatus());
    }
}
