/*
 * Exercises ComponentsEndpoint against the repository prepared by TestSupport: YAML import into
 * the config workspace and its input checks, dialog lookup by module and name or by definition id,
 * and the combined listing of page components and YAML definition files. Each test creates its own
 * endpoint through TestSupport.create, and the dialog test reads back what importYaml wrote.
 */
package work.noice.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static work.noice.migration.TestSupport.component;
import static work.noice.migration.TestSupport.entity;
import static work.noice.migration.TestSupport.page;

import info.magnolia.context.MgnlContext;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.Node;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ComponentsEndpointTest {

    /**
     * A map root whose form entry has a $type, a label and a fields list mixing a map item and a
     * plain string. The assertions expect $type stored as mgnl:template, a map item as a child
     * node named by its index, and a plain item as a property named by its index.
     */
    private static final String DIALOG_YAML = "form:\n  $type: imp:components/form\n  label: Contact\n"
            + "  fields:\n    - name: email\n      type: text\n    - plain\n";

    private Map<String, Object> importRequest(String yaml, String targetPath) {
        Map<String, Object> request = new HashMap<>();
        request.put("yamlContent", yaml);
        request.put("targetPath", targetPath);
        return request;
    }

    @Test
    void importYamlWritesNodesAndPropertiesAndRejectsBadInput() throws Exception {
        ComponentsEndpoint endpoint = TestSupport.create(ComponentsEndpoint.class);

        assertEquals(200, endpoint.importYaml(importRequest(DIALOG_YAML, "/modules/imp/dialogs/contact")).getStatus());
        Node form = MgnlContext.getJCRSession("config").getNode("/modules/imp/dialogs/contact/form");
        assertEquals("imp:components/form", form.getProperty("mgnl:template").getString());
        assertEquals("Contact", form.getProperty("label").getString());
        assertEquals("email", form.getNode("fields/0").getProperty("name").getString());
        assertEquals("plain", form.getNode("fields").getProperty("1").getString());

        // Blank YAML and a blank target path are both rejected with 400.
        assertEquals(400, endpoint.importYaml(importRequest("", "/modules/imp/dialogs/x")).getStatus());
        assertEquals(400, endpoint.importYaml(importRequest(DIALOG_YAML, "")).getStatus());
        // A list root is rejected, and the error text is checked exactly.
        Map<String, Object> notMap = entity(endpoint.importYaml(importRequest("- a\n- b\n", "/modules/imp/dialogs/x")));
        assertEquals("Invalid YAML content. Root element must be a map.", notMap.get("error"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void exploreDialogsFindsAnImportedDialogByModuleOrDefinitionId() throws Exception {
        ComponentsEndpoint endpoint = TestSupport.create(ComponentsEndpoint.class);
        endpoint.importYaml(importRequest(DIALOG_YAML, "/modules/exp/dialogs/contact"));

        // Module plus name and the module:name definition id must both resolve to the same
        // imported dialog.
        for (Map<String, Object> found : List.of(entity(endpoint.exploreDialogs("exp", "contact", null)),
                entity(endpoint.exploreDialogs(null, null, "exp:contact")))) {
            assertEquals("/modules/exp/dialogs/contact", found.get("dialogPath"));
            Map<String, Object> form = (Map<String, Object>) ((Map<String, Object>) found.get("childNodes")).get("form");
            assertEquals("Contact", ((Map<String, Object>) form.get("properties")).get("label"));
            assertTrue(((Map<String, Object>) form.get("childNodes")).containsKey("fields"));
        }
        // A name without a module is a bad request, while an unknown dialog is 404.
        assertEquals(400, endpoint.exploreDialogs(null, "contact", null).getStatus());
        assertEquals(404, endpoint.exploreDialogs("exp", "missing", null).getStatus());
    }

    @Test
    @SuppressWarnings("unchecked")
    void allListsPageComponentsOncePerTemplateAndYamlDefinitionsInNestedFolders(@TempDir Path resources) throws Exception {
        // The text template is used twice on one page and teaser on another, so the listing must
        // report text only once.
        Node first = page("/comp-a", "mod:pages/home");
        component(first, "main", "t1", "all:components/text", "title", "One");
        component(first, "main", "t2", "all:components/text");
        component(page("/comp-b", "mod:pages/home"), "main", "t1", "all:components/teaser");
        // The expected set shows that files below templates/components (subfolders included),
        // dialogs and components are listed, while the one under other is not.
        for (String file : List.of("mod/templates/components/sub/deep.yaml", "mod/dialogs/dialog.yml",
                "mod/components/box.yaml", "mod/other/ignored.yaml")) {
            Files.createDirectories(resources.resolve(file).getParent());
            Files.writeString(resources.resolve(file), "label: " + file + "\n");
        }
        // Points the endpoint at the temporary resource folder for the listing below.
        System.setProperty("magnolia.resources.dir", resources.toString());

        Map<String, Object> all = entity(TestSupport.create(ComponentsEndpoint.class).getAllComponents());
        Set<String> templates = new HashSet<>();
        Set<String> yamlFiles = new HashSet<>();
        int textCount = 0;
        for (Map<String, Object> component : (List<Map<String, Object>>) all.get("components")) {
            if ("jcr".equals(component.get("source"))) {
                templates.add((String) component.get("template"));
                textCount += "all:components/text".equals(component.get("template")) ? 1 : 0;
            } else {
                yamlFiles.add((String) component.get("relativePath"));
            }
        }
        assertTrue(templates.containsAll(List.of("all:components/text", "all:components/teaser")));
        assertEquals(1, textCount);
        assertEquals(Set.of("mod/templates/components/sub/deep.yaml", "mod/dialogs/dialog.yml", "mod/components/box.yaml"), yamlFiles);

        // With a resource folder that doesn't exist, YAML definitions must come from the class
        // path, which includes the module's bundled form page template.
        System.setProperty("magnolia.resources.dir", resources.resolve("missing").toString());
        List<Map<String, Object>> fromClassPath = (List<Map<String, Object>>) entity(
                TestSupport.create(ComponentsEndpoint.class).getAllComponents()).get("components");
        assertTrue(fromClassPath.stream().anyMatch(component -> "yaml".equals(component.get("source"))
                && ((String) component.get("path")).endsWith("migration-accelerator-module/templates/pages/form.yaml")));
    }
}
