package work.noice.migration.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Pure-Java serializer: nested {@code Map<String,Object>} → Magnolia System View XML ({@code .mgnl}).
 *
 * <p>No Magnolia classpath dependencies. Callers are responsible for building the node tree
 * with all required JCR attributes ({@code jcr:primaryType}, {@code jcr:uuid},
 * {@code mgnl:template}, etc.) as plain Map values before passing the root map here.
 *
 * <h3>Map value conventions</h3>
 * <ul>
 *   <li>{@code String} → {@code sv:type="String"} property</li>
 *   <li>{@code Number} → {@code sv:type="Long"} or {@code sv:type="Double"}</li>
 *   <li>{@code Boolean} → {@code sv:type="Boolean"} property</li>
 *   <li>{@code List} of primitives → multi-value property</li>
 *   <li>{@code Map} value → child node (recursive)</li>
 * </ul>
 */
public class MagnoliaXmlExporter {

    private MagnoliaXmlExporter() {}

    // ── Public entry points ───────────────────────────────────────────────────

    /**
     * Serializes a fully-built JCR node tree to Magnolia System View XML.
     *
     * @param rootName  value for {@code sv:name} on the outer element (e.g. page slug)
     * @param nodeTree  nested map: non-Map values become properties, Map values become child nodes
     * @return XML string
     */
    public static String exportToSystemViewXml(String rootName, Map<String, Object> nodeTree) {
        // A null or empty tree throws. A null rootName becomes an empty sv:name.
        if (nodeTree == null || nodeTree.isEmpty()) {
            throw new IllegalArgumentException("exportToSystemViewXml expects a non-empty node tree");
        }
        final StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        // Namespace declarations appear only on the root element. Nested nodes rely on them.
        sb.append("<sv:node xmlns:sv=\"http://www.jcp.org/jcr/sv/1.0\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" sv:name=\"")
          .append(escapeXml(rootName))
          .append("\">");
        // Properties first (non-Map values)
        for (final Map.Entry<String, Object> e : nodeTree.entrySet()) {
            // Same ordering as serializeNode: all properties first, then all child nodes, each
            // group in map iteration order.
            if (!(e.getValue() instanceof Map)) {
                sb.append(serializeProperty(e.getKey(), e.getValue()));
            }
        }
        // Child nodes second (Map values)
        for (final Map.Entry<String, Object> e : nodeTree.entrySet()) {
            if (e.getValue() instanceof Map) {
                @SuppressWarnings("unchecked")
                final Map<String, Object> child = (Map<String, Object>) e.getValue();
                sb.append(serializeNode(e.getKey(), child));
            }
        }
        sb.append("</sv:node>");
        return sb.toString();
    }

    /**
     * Builds a complete page JCR node tree from a source snapshot and the IR node list.
     *
     * <p>The returned map contains {@code jcr:primaryType=mgnl:page}, a UUID, template,
     * SEO fields, and one child map per top-level IR component node placed under the target area.
     *
     * <p>When {@code irNodes} is empty or null, the page is still structurally valid but empty.
     * Components are added in list order.
     *
     * @param destinationTemplate Magnolia template for the new page
     * @param title               page title; may be null
     * @param sourceSnapshot      snapshot for SEO fields; may be null
     * @param templateArea        target area name (e.g. {@code main}); defaults to {@code main}
     * @param irNodes             ordered list of IR node maps ({@code componentRef}, {@code fields}, {@code areas})
     */
    public static Map<String, Object> buildPageNodeTree(String destinationTemplate,
                                                         String title,
                                                         Map<String, Object> sourceSnapshot,
                                                         String templateArea,
                                                         List<Map<String, Object>> irNodes) {
        final Map<String, Object> page = new LinkedHashMap<String, Object>();
        // One timestamp is shared by created and lastModified.
        final String now = isoNow();

        page.put("jcr:primaryType", "mgnl:page");
        // A fresh random UUID on every call, so exporting the same page twice yields different
        // identifiers.
        page.put("jcr:uuid", UUID.randomUUID().toString());
        page.put("mgnl:created", now);
        page.put("mgnl:createdBy", "migration-module");
        page.put("mgnl:lastModified", now);
        page.put("mgnl:lastModifiedBy", "migration-module");
        if (destinationTemplate != null && destinationTemplate.length() > 0) {
            page.put("mgnl:template", destinationTemplate);
        }
        // noIndex defaults to false only when there is a title. The snapshot meta applied below
        // runs later and may overwrite browserTitle and noIndex.
        if (title != null && title.trim().length() > 0) {
            page.put("title", title.trim());
            page.put("mgnl:title", title.trim());
            page.put("browserTitle", title.trim());
            page.put("noIndex", false);
        }
        if (sourceSnapshot != null) {
            putIfPresent(page, "migrationSourceDomain", sourceSnapshot.get("sourceDomain"));
            putIfPresent(page, "migrationSourceUrl", sourceSnapshot.get("sourceUrl"));
            putIfPresent(page, "migrationSourceTemplate", sourceSnapshot.get("template"));
            // Export time, stored as a Long, so it serializes as sv:type "Long".
            page.put("migrationCapturedAt", Long.valueOf(System.currentTimeMillis()));
            page.put("migrationSourceMode", "remote");
            applySnapshotMetaToMap(page, sourceSnapshot);
        }

        // The area name is used unchanged as a map key. If it equals a property key set above, it
        // replaces that property with the area node.
        final String area = (templateArea != null && templateArea.length() > 0) ? templateArea : "main";
        page.put(area, buildAreaNodeTree(irNodes));
        return page;
    }

    /**
     * Builds the Map representation of a {@code mgnl:area} node containing ordered component nodes.
     *
     * <p>IR matching strategy:
     * <ul>
     *   <li>{@code componentRef} — normalized to node name by taking the node segment after the last {@code /}
     *       and appending a sequential suffix so multiple instances of the same component are all stored.</li>
     *   <li>{@code fields} — converted to properties on the component node.</li>
     *   <li>{@code areas} (nested) — added as nested {@code mgnl:area} children.</li>
     * </ul>
     */
    public static Map<String, Object> buildAreaNodeTree(List<Map<String, Object>> irNodes) {
        final Map<String, Object> areaNode = new LinkedHashMap<String, Object>();
        final String now = isoNow();
        areaNode.put("jcr:primaryType", "mgnl:area");
        areaNode.put("jcr:uuid", UUID.randomUUID().toString());
        areaNode.put("mgnl:created", now);
        areaNode.put("mgnl:createdBy", "migration-module");
        areaNode.put("mgnl:lastModified", now);
        areaNode.put("mgnl:lastModifiedBy", "migration-module");

        if (irNodes == null) {
            return areaNode;
        }

        // The suffix counter is shared by all component types and only advances for emitted nodes.
        // Refs a/teaser, (skipped), b/teaser, c/text give teaser-1, teaser-2, text-3.
        int seq = 0;
        for (final Map<String, Object> irNode : irNodes) {
            if (irNode == null) {
                continue;
            }
            final String componentRef = resolveComponentRef(irNode);
            if (componentRef == null || componentRef.length() == 0) {
                continue;
            }
            final String baseNodeName = safeNodeName(componentRef);
            // The suffix keeps keys distinct, so same-named components do not overwrite each other
            // in the map.
            final String nodeName = baseNodeName + "-" + (seq + 1);
            areaNode.put(nodeName, buildComponentNodeTree(irNode, componentRef));
            seq++;
        }
        return areaNode;
    }

    // ── Internal serialization helpers ────────────────────────────────────────

    /**
     * Builds the Map for a {@code mgnl:component} node from an IR node.
     *
     * <p>Processed keys (not written as properties):
     * {@code componentRef}, {@code template}, {@code targetComponent},
     * {@code areas}, {@code fields}, {@code dialog}, {@code templateScript}.
     * Any key starting with {@code $} or {@code jcr:} is also skipped.
     */
    static Map<String, Object> buildComponentNodeTree(Map<String, Object> irNode, String componentRef) {
        final Map<String, Object> component = new LinkedHashMap<String, Object>();
        final String now = isoNow();

        component.put("jcr:primaryType", "mgnl:component");
        component.put("jcr:uuid", UUID.randomUUID().toString());
        // The full reference is stored here, while the node name keeps only its last segment.
        component.put("mgnl:template", componentRef);
        component.put("mgnl:created", now);
        component.put("mgnl:createdBy", "migration-module");
        component.put("mgnl:lastModified", now);
        component.put("mgnl:lastModifiedBy", "migration-module");

        // Promote field map entries as top-level properties
        final Map<String, Object> fields = collectFields(irNode);
        // Keys taken from a fields or dialog map are not filtered, so they can replace the system
        // properties set above. Only the fallback path in collectFields drops technical keys.
        for (final Map.Entry<String, Object> fe : fields.entrySet()) {
            // Null and blank values are dropped. Map values arrive here as strings, never as child
            // nodes.
            final Object v = sanitizeFieldValue(fe.getValue());
            if (v != null) {
                component.put(fe.getKey(), v);
            }
        }

        // Nested areas
        final Object rawAreas = irNode.get("areas");
        // "areas" must map area names to lists of node maps. Any other area value yields an empty
        // area node.
        if (rawAreas instanceof Map) {
            for (final Map.Entry<?, ?> ae : ((Map<?, ?>) rawAreas).entrySet()) {
                final String areaName = String.valueOf(ae.getKey());
                if (areaName == null || areaName.length() == 0) {
                    continue;
                }
                final List<Map<String, Object>> areaNodes = toNodeList(ae.getValue());
                // Area nodes are added after fields, so an area sharing a field's name replaces
                // that field.
                component.put(areaName, buildAreaNodeTree(areaNodes));
            }
        }

        return component;
    }

    /**
     * Extracts the Magnolia component template reference from an IR node.
     * Priority: componentRef → template → targetComponent.
     */
    static String resolveComponentRef(Map<String, Object> irNode) {
        // Blank values count as missing, because safeStr trims them to null.
        String ref = safeStr(irNode.get("componentRef"));
        if (ref == null || ref.length() == 0) {
            ref = safeStr(irNode.get("template"));
        }
        if (ref == null || ref.length() == 0) {
            ref = safeStr(irNode.get("targetComponent"));
        }
        return ref;
    }

    /**
     * Returns the field map for a component IR node.
     * Uses a non-empty {@code fields} Map, then a non-empty {@code dialog} Map; if neither is present,
     * treats all non-technical keys as fields.
     */
    static Map<String, Object> collectFields(Map<String, Object> irNode) {
        final Map<String, Object> fields = new LinkedHashMap<String, Object>();

        final Object rawFields = irNode.get("fields");
        if (rawFields instanceof Map) {
            final Map<String, Object> fm = toStringKeyMap((Map<?, ?>) rawFields);
            // An empty fields map falls through to dialog. A non-empty one is used alone, with
            // nothing merged from dialog.
            if (!fm.isEmpty()) {
                fields.putAll(fm);
                return fields;
            }
        }

        final Object rawDialog = irNode.get("dialog");
        if (rawDialog instanceof Map) {
            final Map<String, Object> dm = toStringKeyMap((Map<?, ?>) rawDialog);
            if (!dm.isEmpty()) {
                fields.putAll(dm);
                return fields;
            }
        }

        // Fallback: all keys that aren't structural/technical are treated as fields
        for (final Map.Entry<String, Object> e : irNode.entrySet()) {
            final String k = e.getKey();
            if (k == null || isTechnicalField(k)) {
                continue;
            }
            fields.put(k, e.getValue());
        }
        return fields;
    }

    static boolean isTechnicalField(String key) {
        return key.startsWith("$")
                || key.startsWith("jcr:")
                || "componentRef".equals(key)
                || "template".equals(key)
                || "targetComponent".equals(key)
                || "areas".equals(key)
                || "fields".equals(key)
                || "dialog".equals(key)
                || "templateScript".equals(key);
    }

    /**
     * Converts field values to JCR-compatible types for the XML exporter.
     * Returns null to skip null/empty values.
     */
    static Object sanitizeFieldValue(Object value) {
        // Strings are trimmed. Lists are returned as they are, so their elements are not
        // sanitized.
        if (value == null) {
            return null;
        }
        if (value instanceof String) {
            final String s = ((String) value).trim();
            return s.length() == 0 ? null : s;
        }
        if (value instanceof Number || value instanceof Boolean) {
            return value;
        }
        if (value instanceof List) {
            // Keep raw list — serializeProperty handles multi-value
            return value;
        }
        // Any other type → stringify
        return String.valueOf(value);
    }

    /** Normalises an area value to a list of node maps. */
    static List<Map<String, Object>> toNodeList(Object value) {
        final List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        if (value instanceof List) {
            for (final Object item : (List<?>) value) {
                if (item instanceof Map) {
                    result.add(toStringKeyMap((Map<?, ?>) item));
                }
            }
        }
        return result;
    }

    /**
     * Null and empty keys are dropped. Values are not converted, so nested maps keep their
     * original key types.
     */
    static Map<String, Object> toStringKeyMap(Map<?, ?> raw) {
        final Map<String, Object> out = new LinkedHashMap<String, Object>();
        for (final Map.Entry<?, ?> e : raw.entrySet()) {
            final String k = e.getKey() == null ? null : String.valueOf(e.getKey());
            if (k == null || k.length() <= 0) {
                continue;
            }
            out.put(k, e.getValue());
        }
        return out;
    }

    /**
     * Builds a safe JCR node name from a component reference.
     * Takes the last {@code /} segment, then strips characters invalid in JCR names.
     */
    static String safeNodeName(String componentRef) {
        if (componentRef == null || componentRef.length() == 0) {
            return "component";
        }
        // Take the last path segment (stuff after the last /)
        final int lastSlash = componentRef.lastIndexOf('/');
        // Example: "Hero Banner!" becomes "Hero-Banner", and "mod:components/teaser" becomes
        // "teaser".
        String name = lastSlash >= 0 ? componentRef.substring(lastSlash + 1) : componentRef;
        // Take everything after the first : (workspace:name → name)
        final int firstColon = name.indexOf(':');
        if (firstColon >= 0) {
            name = name.substring(firstColon + 1);
        }
        // Strip characters that are illegal in JCR names
        name = name.replaceAll("[^a-zA-Z0-9_-]", "-");
        // Collapse consecutive dashes and strip leading/trailing dashes
        name = name.replaceAll("-+", "-");
        if (name.startsWith("-")) {
            name = name.substring(1);
        }
        if (name.endsWith("-")) {
            name = name.substring(0, name.length() - 1);
        }
        return name.length() == 0 ? "component" : name;
    }

    // ── XML serialization primitives ──────────────────────────────────────────

    static String inferSvType(String key, Object value) {
        // jcr:primaryType is typed Name whatever its value type.
        if ("jcr:primaryType".equals(key)) {
            return "Name";
        }
        if (value instanceof Boolean) {
            return "Boolean";
        }
        // Other Number types, such as Short or BigDecimal, fall through to String.
        if (value instanceof Integer || value instanceof Long) {
            return "Long";
        }
        if (value instanceof Float || value instanceof Double) {
            return "Double";
        }
        return "String";
    }

    static String serializeProperty(String key, Object value) {
        if (value instanceof List) {
            final List<?> list = (List<?>) value;
            // The type comes from the first element only. An empty list is typed String and
            // produces an element with no values.
            final String svType = list.isEmpty() ? "String" : inferSvType(key, list.get(0));
            final StringBuilder sb = new StringBuilder();
            sb.append("<sv:property sv:name=\"").append(escapeXml(key))
              .append("\" sv:type=\"").append(svType).append("\" sv:multiple=\"true\">");
            for (final Object item : list) {
                sb.append("<sv:value>").append(escapeXml(String.valueOf(item))).append("</sv:value>");
            }
            sb.append("</sv:property>");
            return sb.toString();
        }

        final String svType = inferSvType(key, value);
        // Null and "" produce an empty sv:value element instead of skipping the property.
        if (value == null || "".equals(value)) {
            return "<sv:property sv:name=\"" + escapeXml(key) + "\" sv:type=\"" + svType + "\"><sv:value/></sv:property>";
        }
        return "<sv:property sv:name=\"" + escapeXml(key)
                + "\" sv:type=\"" + svType + "\"><sv:value>"
                + escapeXml(String.valueOf(value))
                + "</sv:value></sv:property>";
    }

    static String serializeNode(String name, Map<String, Object> map) {
        // Only keys are collected for properties. Values are read again from the map when written.
        final List<String[]> properties = new ArrayList<String[]>();
        final List<Object[]> children = new ArrayList<Object[]>();

        for (final Map.Entry<String, Object> e : map.entrySet()) {
            if (e.getValue() instanceof Map) {
                children.add(new Object[]{e.getKey(), e.getValue()});
            } else {
                properties.add(new String[]{e.getKey(), null});
            }
        }

        final StringBuilder sb = new StringBuilder();
        sb.append("<sv:node sv:name=\"").append(escapeXml(name)).append("\">");

        for (final String[] prop : properties) {
            sb.append(serializeProperty(prop[0], map.get(prop[0])));
        }

        for (final Object[] child : children) {
            final String childName = (String) child[0];
            @SuppressWarnings("unchecked")
            final Map<String, Object> childMap = (Map<String, Object>) child[1];
            sb.append(serializeNode(childName, childMap));
        }

        sb.append("</sv:node>");
        return sb.toString();
    }

    /**
     * "&" is replaced first so the entities added after it are not escaped twice. Apostrophes stay
     * as-is, since attributes use double quotes.
     */
    public static String escapeXml(String s) {
        if (s == null) {
            return "";
        }
        return s
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    // ── Page meta helpers ─────────────────────────────────────────────────────

    private static void applySnapshotMetaToMap(Map<String, Object> page, Map<String, Object> snapshot) {
        final Object rawMeta = snapshot.get("meta");
        if (!(rawMeta instanceof Map)) {
            return;
        }
        final Map<?, ?> meta = (Map<?, ?>) rawMeta;

        // Meta browserTitle wins over meta title, and either replaces the value derived from the
        // page title.
        String browserTitle = safeStr(meta.get("browserTitle"));
        if (browserTitle == null || browserTitle.length() == 0) {
            browserTitle = safeStr(meta.get("title"));
        }
        if (browserTitle != null && browserTitle.length() > 0) {
            page.put("browserTitle", browserTitle);
        }

        final String description = safeStr(meta.get("description"));
        if (description != null && description.length() > 0) {
            page.put("description", description);
        }

        final String canonicalUrl = safeStr(meta.get("canonicalUrl"));
        if (canonicalUrl != null && canonicalUrl.length() > 0) {
            page.put("canonicalUrl", canonicalUrl);
        }

        final Object rawNoIndex = meta.get("noIndex");
        if (rawNoIndex instanceof Boolean) {
            page.put("noIndex", rawNoIndex);
        } else if (rawNoIndex instanceof String) {
            // Only "true" or "false" (trimmed, any case) are accepted. Anything else leaves the
            // earlier noIndex.
            final String s = ((String) rawNoIndex).trim().toLowerCase();
            if ("true".equals(s) || "false".equals(s)) {
                page.put("noIndex", Boolean.parseBoolean(s));
            }
        }

        final Object keywords = meta.get("keywords");
        if (keywords instanceof Iterable) {
            final List<String> kws = new ArrayList<String>();
            for (final Object kw : (Iterable<?>) keywords) {
                final String k = safeStr(kw);
                if (k != null && k.length() > 0) {
                    kws.add(k);
                }
            }
            if (!kws.isEmpty()) {
                // Blank entries are skipped, e.g. ["a", " ", "b"] gives "a, b".
                page.put("keywords", String.join(", ", kws));
            }
        } else {
            final String kw = safeStr(keywords);
            if (kw != null && kw.length() > 0) {
                page.put("keywords", kw);
            }
        }
    }

    private static void putIfPresent(Map<String, Object> map, String key, Object value) {
        final String s = safeStr(value);
        if (s != null && s.length() > 0) {
            map.put(key, s);
        }
    }

    /**
     * Converts any object with String.valueOf and trims it. A blank result is returned as null.
     */
    private static String safeStr(Object value) {
        if (value == null) {
            return null;
        }
        final String s = String.valueOf(value).trim();
        return s.length() == 0 ? null : s;
    }

    private static String isoNow() {
        // A new formatter on every call, because SimpleDateFormat is not thread-safe. Time is UTC
        // with a literal Z.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date());
    }
}
