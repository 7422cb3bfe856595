/*
 * Both public methods open a JCR session on the "migrations" workspace and reach the settings node
 * through getOrCreateConfigNode, which adds any missing path segment. loadConfig reads each known
 * key through typed readers that fall back to defaults for absent, blank or unreadable values, so
 * it always returns the same fourteen keys. saveConfig writes only what the request supplies, and
 * null usually means "leave as is". The model and guidance fields are the exception: null or blank
 * input removes them. All changes are persisted by the single session.save at its end. Lists are
 * stored as multi-valued string properties, and the template-area map is stored as one JSON
 * string.
 */
package work.noice.migration;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import info.magnolia.context.MgnlContext;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.ValueFormatException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import work.noice.migration.util.MigrationPathUtil;

/**
 * Loads and persists migration setup defaults on the module settings node of the migrations workspace.
 */
public class MigrationConfigService {

    private static final Logger log = LoggerFactory.getLogger(MigrationConfigService.class);

    /**
     * Every read and write targets the single node at this path inside this workspace.
     */
    private static final String WORKSPACE = "migrations";
    private static final String CONFIG_NODE_PATH = "/module-settings";

    private static final String KEY_BROWSERLESS = "BROWSERLESS_API_KEY";
    private static final String KEY_OPENAI = "OPENAI_API_KEY";
    private static final String KEY_DESTINATION_PATH = "DESTINATION_PATH";
    private static final String KEY_SOURCE_DOMAIN = "SOURCE_DOMAIN";
    private static final String KEY_SELECTED_TEMPLATE_IDS = "SELECTED_TEMPLATE_IDS";
    private static final String KEY_SELECTED_TEMPLATE_AREAS = "SELECTED_TEMPLATE_AREAS";
    private static final String KEY_SELECTED_COMPONENT_IDS = "SELECTED_COMPONENT_IDS";
    private static final String KEY_INCLUDE_SUBPAGES = "INCLUDE_SUBPAGES";
    private static final String KEY_MIGRATE_IMAGES = "MIGRATE_IMAGES";
    private static final String KEY_OVERWRITE_EXISTING = "OVERWRITE_EXISTING";

    /**
     * These older camelCase names are read only as fallbacks for the two API keys, and saveConfig
     * never writes them.
     */
    private static final String LEGACY_KEY_BROWSERLESS = "browserlessApiKey";
    private static final String KEY_LLM_MODEL = "LLM_MODEL";
    private static final String KEY_USE_XML_EXPORT = "USE_XML_EXPORT";
    private static final String KEY_CONCURRENCY = "CONCURRENCY";
    private static final String KEY_SITE_GUIDANCE = "SITE_GUIDANCE";
    private static final String LEGACY_KEY_OPENAI = "openAiApiKey";

    /**
     * Shared mapper used both to parse and to write the JSON text of the template-area map.
     */
    private static final ObjectMapper JSON_OBJECT_MAPPER = new ObjectMapper();
    /**
     * On an empty node the result is: "" for keys, model, guidance and source domain;
     * "/migrations" for the destination; empty arrays for the ID lists; an empty map for areas;
     * CONCURRENCY 3; USE_XML_EXPORT false; and the other three flags true.
     */
    public Map<String, Object> loadConfig() throws RepositoryException {
        Session session = MgnlContext.getJCRSession(WORKSPACE);
        Node configNode = getOrCreateConfigNode(session);
        Map<String, Object> result = new HashMap<>();
        // Each API key is read from the upper-case property first and then from its legacy
        // camelCase name.
        result.put(KEY_BROWSERLESS, readStringProperty(configNode, KEY_BROWSERLESS, LEGACY_KEY_BROWSERLESS, ""));
        result.put(KEY_OPENAI, readStringProperty(configNode, KEY_OPENAI, LEGACY_KEY_OPENAI, ""));
        result.put(KEY_DESTINATION_PATH, readStringProperty(configNode, KEY_DESTINATION_PATH, "/migrations"));
        // The two-argument overload passes the property's own name as the fallback, so this
        // returns the stored value or "".
        result.put(KEY_SOURCE_DOMAIN, readStringProperty(configNode, KEY_SOURCE_DOMAIN));
        result.put(KEY_SELECTED_TEMPLATE_IDS, readStringListProperty(configNode, KEY_SELECTED_TEMPLATE_IDS));
        result.put(KEY_SELECTED_TEMPLATE_AREAS, readStringMapProperty(configNode, KEY_SELECTED_TEMPLATE_AREAS));
        result.put(KEY_SELECTED_COMPONENT_IDS, readStringListProperty(configNode, KEY_SELECTED_COMPONENT_IDS));
        result.put(KEY_LLM_MODEL, readStringProperty(configNode, KEY_LLM_MODEL, ""));
        result.put(KEY_USE_XML_EXPORT, readBooleanProperty(configNode, KEY_USE_XML_EXPORT, false));
        result.put(KEY_CONCURRENCY, readIntProperty(configNode, KEY_CONCURRENCY, 3));
        result.put(KEY_SITE_GUIDANCE, readStringProperty(configNode, KEY_SITE_GUIDANCE, ""));
        result.put(KEY_INCLUDE_SUBPAGES, readBooleanProperty(configNode, KEY_INCLUDE_SUBPAGES, true));
        result.put(KEY_MIGRATE_IMAGES, readBooleanProperty(configNode, KEY_MIGRATE_IMAGES, true));
        result.put(KEY_OVERWRITE_EXISTING, readBooleanProperty(configNode, KEY_OVERWRITE_EXISTING, true));
        return result;
    }

    /**
     * Each setter works on the session's copy of the node; nothing persists until session.save, so
     * an exception on the way leaves every change from this call unsaved.
     */
    public void saveConfig(MigrationSetupConfig config) throws RepositoryException {
        Session session = MgnlContext.getJCRSession(WORKSPACE);
        Node configNode = getOrCreateConfigNode(session);

        // Blank input becomes null and is skipped, so an empty string cannot clear a stored API
        // key.
        String browserlessApiKey = normalizeConfigString(config.getBrowserlessApiKey());
        if (browserlessApiKey != null) {
            configNode.setProperty(KEY_BROWSERLESS, browserlessApiKey);
        }

        String openAiApiKey = normalizeConfigString(config.getOpenAiApiKey());
        if (openAiApiKey != null) {
            configNode.setProperty(KEY_OPENAI, openAiApiKey);
        }

        // A blank destination keeps the stored one; otherwise the trimmed value is stored in the
        // form produced by MigrationPathUtil.normalizePath.
        if (config.getDestinationPath() != null && config.getDestinationPath().trim().length() > 0) {
            configNode.setProperty(KEY_DESTINATION_PATH, MigrationPathUtil.normalizePath(config.getDestinationPath().trim()));
        }

        // Unlike the other string fields, the source domain is stored even when it trims to "",
        // which clears it.
        if (config.getSourceDomain() != null) {
            configNode.setProperty(KEY_SOURCE_DOMAIN, config.getSourceDomain().trim());
        }

        // For lists and the map, null leaves the property unchanged and an empty collection
        // removes it.
        saveStringList(configNode, KEY_SELECTED_TEMPLATE_IDS, config.getSelectedTemplateIds());
        saveStringMap(configNode, KEY_SELECTED_TEMPLATE_AREAS, config.getSelectedTemplateAreas());
        saveStringList(configNode, KEY_SELECTED_COMPONENT_IDS, config.getSelectedComponentIds());

        // Null and blank both remove the property, so a request that omits the model clears it and
        // loadConfig then returns "".
        String llmModel = normalizeConfigString(config.getLlmModel());
        if (llmModel != null) {
            configNode.setProperty(KEY_LLM_MODEL, llmModel);
        } else if (configNode.hasProperty(KEY_LLM_MODEL)) {
            configNode.getProperty(KEY_LLM_MODEL).remove();
        }

        if (config.getUseXmlExport() != null) {
            configNode.setProperty(KEY_USE_XML_EXPORT, config.getUseXmlExport().booleanValue());
        }

        if (config.getConcurrency() != null) {
            // Stored as a JCR long; readIntProperty casts it back to int.
            configNode.setProperty(KEY_CONCURRENCY, config.getConcurrency().longValue());
        }

        // Same rule as the model: a missing or blank guidance removes the stored text.
        String siteGuidance = normalizeConfigString(config.getSiteGuidance());
        if (siteGuidance != null) {
            configNode.setProperty(KEY_SITE_GUIDANCE, siteGuidance);
        } else if (configNode.hasProperty(KEY_SITE_GUIDANCE)) {
            configNode.getProperty(KEY_SITE_GUIDANCE).remove();
        }

        if (config.getIncludeSubpages() != null) {
            configNode.setProperty(KEY_INCLUDE_SUBPAGES, config.getIncludeSubpages().booleanValue());
        }

        if (config.getMigrateImages() != null) {
            configNode.setProperty(KEY_MIGRATE_IMAGES, config.getMigrateImages().booleanValue());
        }

        if (config.getOverwriteExisting() != null) {
            configNode.setProperty(KEY_OVERWRITE_EXISTING, config.getOverwriteExisting().booleanValue());
        }

        // Persists every property change made above in one save.
        session.save();
        log.info("Saved migration setup configuration");
    }

    /**
     * Returns the trimmed value, or null for null or whitespace-only input, so "  " and "" count
     * as unset.
     */
    private String normalizeConfigString(String value) {
        if (value == null) return null;
        String normalized = value.trim();
        return normalized.length() == 0 ? null : normalized;
    }

    /**
     * CONFIG_NODE_PATH splits into "" and "module-settings"; the empty segment is skipped, and
     * each missing segment is added as an mgnl:content node. Only saveConfig later calls
     * session.save.
     */
    private Node getOrCreateConfigNode(Session session) throws RepositoryException {
        Node currentNode = session.getRootNode();
        String path = CONFIG_NODE_PATH;
        if (!path.startsWith("/")) {
            path = "/" + path;
        }

        for (String part : path.split("/")) {
            if (part == null || part.length() == 0) {
                continue;
            }
            if (!currentNode.hasNode(part)) {
                currentNode = currentNode.addNode(part, "mgnl:content");
            } else {
                currentNode = currentNode.getNode(part);
            }
        }
        return currentNode;
    }

    private String readStringProperty(Node node, String propertyName) throws RepositoryException {
        return readStringProperty(node, propertyName, propertyName, "");
    }

    private String readStringProperty(Node node, String propertyName, String defaultValue) throws RepositoryException {
        return readStringProperty(node, propertyName, null, defaultValue);
    }

    /**
     * Only a non-empty trimmed value wins. Example: BROWSERLESS_API_KEY "  " trims to "", so
     * browserlessApiKey "abc" is returned; if neither has text, the default is returned.
     */
    private String readStringProperty(Node node, String primaryPropertyName, String fallbackPropertyName, String defaultValue) throws RepositoryException {
        String primary = readNodeStringProperty(node, primaryPropertyName);
        if (primary != null && primary.length() > 0) {
            return primary;
        }

        if (fallbackPropertyName != null && fallbackPropertyName.length() > 0) {
            String fallback = readNodeStringProperty(node, fallbackPropertyName);
            if (fallback != null && fallback.length() > 0) {
                return fallback;
            }
        }

        return defaultValue;
    }

    /**
     * Returns null when the property is absent, otherwise its string form trimmed.
     */
    private String readNodeStringProperty(Node node, String propertyName) throws RepositoryException {
        if (!node.hasProperty(propertyName)) {
            return null;
        }
        return String.valueOf(node.getProperty(propertyName).getString()).trim();
    }

    /**
     * A multi-valued property gives a trimmed array. A single-valued one makes getValues throw
     * ValueFormatException, and its text is returned as a one-element array, or an empty array if
     * blank. Example: a single "tpl-a" gives ["tpl-a"].
     */
    private String[] readStringListProperty(Node node, String propertyName) throws RepositoryException {
        if (!node.hasProperty(propertyName)) {
            return new String[0];
        }
        try {
            Value[] values = node.getProperty(propertyName).getValues();
            String[] valuesAsStrings = new String[values.length];
            for (int i = 0; i < values.length; i++) {
                valuesAsStrings[i] = String.valueOf(values[i].getString()).trim();
            }
            return valuesAsStrings;
        } catch (ValueFormatException valueFormatException) {
            String raw = readStringProperty(node, propertyName, "").trim();
            if (raw.length() == 0) {
                return new String[0];
            }
            return new String[]{raw};
        }
    }

    /**
     * Trims the values, drops blank and null entries, and removes duplicates while keeping
     * first-seen order. Example: [" a","a","",null,"b"] stores ["a","b"]. A list of only blanks
     * stores an empty multi-valued property rather than removing it.
     */
    private void saveStringList(Node node, String propertyName, List<String> values) throws RepositoryException {
        if (values == null) {
            return;
        }
        if (values.isEmpty()) {
            if (node.hasProperty(propertyName)) {
                node.getProperty(propertyName).remove();
            }
            return;
        }

        LinkedHashSet<String> uniqueValues = new LinkedHashSet<>(values.size());
        for (String rawValue : values) {
            String value = rawValue == null ? "" : rawValue.trim();
            if (value.length() == 0) {
                continue;
            }
            uniqueValues.add(value);
        }

        String[] normalizedValues = uniqueValues.toArray(new String[uniqueValues.size()]);
        node.setProperty(propertyName, normalizedValues);
    }

    /**
     * Expects a JSON object. Non-string values are turned into text, so {"main":5} gives
     * "main"->"5". Entries whose key or value is blank after trimming are dropped. Parse errors
     * are logged and give an empty map instead of failing loadConfig.
     */
    private Map<String, String> readStringMapProperty(Node node, String propertyName) throws RepositoryException {
        Map<String, String> values = new LinkedHashMap<>();
        if (!node.hasProperty(propertyName)) {
            return values;
        }
        String raw = readStringProperty(node, propertyName, "").trim();
        if (raw.length() == 0) {
            return values;
        }

        try {
            Map<String, Object> parsed = JSON_OBJECT_MAPPER.readValue(raw, new TypeReference<Map<String, Object>>() {});
            if (parsed == null || parsed.isEmpty()) {
                return values;
            }
            for (Map.Entry<String, Object> entry : parsed.entrySet()) {
                if (entry == null || entry.getKey() == null) {
                    continue;
                }
                String key = entry.getKey().trim();
                String value = entry.getValue() == null ? "" : String.valueOf(entry.getValue()).trim();
                if (key.length() == 0 || value.length() == 0) {
                    continue;
                }
                values.put(key, value);
            }
        } catch (Exception error) {
            log.warn("Unable to parse map property '{}' from module settings", propertyName, error);
        }

        return values;
    }

    /**
     * Keeps entries whose key and value are both non-blank after trimming, in input order. If none
     * remain, the property is removed. A serialization failure is rethrown as RepositoryException,
     * so saveConfig stops before session.save.
     */
    private void saveStringMap(Node node, String propertyName, Map<String, String> values) throws RepositoryException {
        if (values == null) {
            return;
        }
        if (values.isEmpty()) {
            if (node.hasProperty(propertyName)) {
                node.getProperty(propertyName).remove();
            }
            return;
        }

        Map<String, String> normalizedValues = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            if (entry == null || entry.getKey() == null) {
                continue;
            }
            String key = entry.getKey().trim();
            String value = entry.getValue() == null ? "" : entry.getValue().trim();
            if (key.length() == 0 || value.length() == 0) {
                continue;
            }
            normalizedValues.put(key, value);
        }

        if (normalizedValues.isEmpty()) {
            if (node.hasProperty(propertyName)) {
                node.getProperty(propertyName).remove();
            }
            return;
        }

        try {
            node.setProperty(propertyName, JSON_OBJECT_MAPPER.writeValueAsString(normalizedValues));
        } catch (Exception error) {
            throw new RepositoryException("Unable to serialize map property '" + propertyName + "'", error);
        }
    }

    /**
     * A value getLong cannot convert, such as the text "abc", returns the default; a stored long
     * beyond int range is narrowed by the cast.
     */
    private int readIntProperty(Node node, String propertyName, int defaultValue) throws RepositoryException {
        if (!node.hasProperty(propertyName)) {
            return defaultValue;
        }
        try {
            return (int) node.getProperty(propertyName).getLong();
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Only an absent or blank value gives the default; any other text that is not "true" in any
     * letter case parses as false. Example: "yes" gives false even where the default is true.
     */
    private boolean readBooleanProperty(Node node, String propertyName, boolean defaultValue) throws RepositoryException {
        if (!node.hasProperty(propertyName)) {
            return defaultValue;
        }
        String rawValue = String.valueOf(node.getProperty(propertyName).getString()).trim();
        if (rawValue.length() == 0) {
            return defaultValue;
        }
        return Boolean.parseBoolean(rawValue);
    }
}
