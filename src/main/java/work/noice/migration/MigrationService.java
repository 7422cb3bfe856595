/*
 * Lists the website workspace's page tree, crawls a source site's same-host links, snapshots a
 * page's meta and nested components into plain maps, and migrates pages by turning those maps into
 * System View XML. runMigration drives a migration: it expands the requested paths, takes a
 * caller-supplied snapshot or builds one with snapshotPage, filters components, can copy
 * referenced images into the dam workspace and rewrite their URLs, then returns the XML in the
 * summary or imports it under the destination path. One HttpClient serves the crawl, the
 * screenshot call and image downloads. Within a run, a map from source URL to dam path is shared
 * by all pages, so an image copied once is not fetched again.
 */
package work.noice.migration;

import com.fasterxml.jackson.databind.ObjectMapper;

import info.magnolia.context.MgnlContext;
import info.magnolia.jcr.util.NodeUtil;
import info.magnolia.objectfactory.Components;

import jakarta.inject.Inject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jcr.ImportUUIDBehavior;
import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import work.noice.migration.util.ImageUrlUtil;
import work.noice.migration.util.MagnoliaXmlExporter;
import work.noice.migration.util.MigrationPathUtil;

/**
 * Reads source pages from the website workspace or a source web site and migrates them under a
 * destination path, as JCR pages or as System View XML.
 */
public class MigrationService {

    private static final Logger log = LoggerFactory.getLogger(MigrationService.class);

    private static final String WEBSITE = "website";
    private static final String DAM = "dam";
    private static final String PAGE_TYPE = "mgnl:page";
    private static final String TEMPLATE_PROPERTY = "mgnl:template";
    private static final String DEFAULT_AREA = "main";
    /**
     * Used by discoverSourceDomainPages when maxPages is null, zero or negative.
     */
    private static final int DEFAULT_MAX_PAGES = 50;
    /**
     * System property that overrides the screenshot service's base URL; addScreenshot appends
     * /screenshot and the token to it.
     */
    private static final String BROWSERLESS_URL_PROPERTY = "migration.browserless.url";
    private static final String DEFAULT_BROWSERLESS_URL = "https://production-sfo.browserless.io";
    /**
     * Page properties copied into a snapshot's meta map, each one only when the page has it.
     */
    private static final String[] META_PROPERTIES = {"title", "browserTitle", "description", "keywords", "canonicalUrl", "noIndex"};

    /**
     * Captures the quoted href value of an anchor tag, case-insensitively; an href without single
     * or double quotes is not matched.
     */
    private static final Pattern LINK_PATTERN = Pattern.compile("(?i)<a\\s[^>]*?href\\s*=\\s*[\"']([^\"']+)[\"']");
    /**
     * The s flag lets a title span lines, and the lazy group stops at the first closing title tag.
     */
    private static final Pattern TITLE_PATTERN = Pattern.compile("(?is)<title[^>]*>(.*?)</title>");
    private static final ObjectMapper JSON_OBJECT_MAPPER = new ObjectMapper();

    private final MigrationConfigService configService;
    /**
     * NORMAL follows redirects except from https to http; the connect timeout is shared, while
     * each request sets its own overall timeout.
     */
    private final HttpClient httpClient = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    /**
     * For callers that build the service directly: the config service comes from Magnolia's
     * component provider.
     */
    public MigrationService() {
        this(Components.getComponent(MigrationConfigService.class));
    }

    @Inject
    public MigrationService(MigrationConfigService configService) {
        if (configService == null) {
            throw new IllegalArgumentException("MigrationConfigService is required");
        }
        this.configService = configService;
    }

    /**
     * The pages below rootPath down to maxDepth levels, in document order. A repository error is
     * logged and the pages collected so far are returned.
     */
    public List<MigrationPageInfo> listPages(String rootPath, int maxDepth, String search, String sourceDomain) {
        List<MigrationPageInfo> pages = new ArrayList<>();
        // A null or blank search turns filtering off; otherwise matching is a lower-cased
        // substring test.
        String needle = search == null || search.trim().length() == 0 ? null : search.trim().toLowerCase();
        try {
            Session session = MgnlContext.getJCRSession(WEBSITE);
            String root = MigrationPathUtil.normalizePath(rootPath);
            // A missing root gives an empty list, not an error.
            if (session.nodeExists(root)) {
                // Children of the root are depth 1. The base URL is worked out once, and each
                // page's sourceUrl is that base plus the page path.
                collectPages(session.getNode(root), 1, maxDepth, needle, baseUrl(sourceDomain), pages);
            }
        } catch (RepositoryException e) {
            log.error("Failed to list pages below {}", rootPath, e);
        }
        return pages;
    }

    /**
     * Depth-first and pre-order, so each page comes before its subtree. The search only decides
     * whether a page is added; descent goes on below pages that don't match, so matching
     * descendants still appear. With maxDepth 2, the root's children (depth 1) and grandchildren
     * (depth 2) are visited and nothing deeper.
     */
    private void collectPages(Node parent, int depth, int maxDepth, String needle, String baseUrl,
                              List<MigrationPageInfo> pages) throws RepositoryException {
        for (Node page : NodeUtil.getNodes(parent, PAGE_TYPE)) {
            // The title falls back to the node name, so the search always has a non-null title to
            // test.
            String title = stringProperty(page, "title", page.getName());
            if (needle == null || page.getPath().toLowerCase().contains(needle)
                    || page.getName().toLowerCase().contains(needle) || title.toLowerCase().contains(needle)) {
                // hasChildren looks at the real child pages, even at maxDepth where they are not
                // listed.
                boolean hasChildren = NodeUtil.getNodes(page, PAGE_TYPE).iterator().hasNext();
                pages.add(new MigrationPageInfo(page.getPath(), page.getName(), title,
                        stringProperty(page, TEMPLATE_PROPERTY, null), depth, hasChildren,
                        baseUrl == null ? null : baseUrl + page.getPath()));
            }
            if (depth < maxDepth) {
                collectPages(page, depth + 1, maxDepth, needle, baseUrl, pages);
            }
        }
    }

    /**
     * Follows the links of a source site breadth-first from its home page, staying on its host,
     * until maxPages HTML pages were fetched. Throws when the home page cannot be fetched.
     */
    public List<MigrationPageInfo> discoverSourceDomainPages(String sourceDomain, Integer maxPages) throws IOException, InterruptedException {
        int limit = maxPages == null || maxPages.intValue() < 1 ? DEFAULT_MAX_PAGES : maxPages.intValue();
        // The start URI is the exact object queued, so the url == start identity check below
        // recognises the home page.
        URI start = pageUri(URI.create(withScheme(sourceDomain)));
        Deque<URI> queue = new ArrayDeque<>();
        // Holds normalised URIs, so the same page reached with different queries or fragments is
        // queued once.
        Set<URI> seen = new HashSet<>();
        queue.add(start);
        seen.add(start);
        List<MigrationPageInfo> pages = new ArrayList<>();
        // The limit counts pages added, not requests; failed and non-HTML responses don't count,
        // so more than limit requests can be sent.
        while (!queue.isEmpty() && pages.size() < limit) {
            URI url = queue.poll();
            HttpResponse<String> response;
            try {
                response = httpClient.send(HttpRequest.newBuilder(url).timeout(Duration.ofSeconds(20)).GET().build(),
                        HttpResponse.BodyHandlers.ofString());
                // Error statuses become IOExceptions so they take the same path as network
                // failures.
                if (response.statusCode() >= 400) {
                    throw new IOException("HTTP " + response.statusCode() + " for " + url);
                }
            } catch (IOException e) {
                // Only a failing home page aborts the crawl; any other failing URL is logged and
                // skipped.
                if (url == start) {
                    throw e;
                }
                log.warn("Skipping {}: {}", url, e.getMessage());
                continue;
            }
            // A missing Content-Type reads as empty and is treated as non-HTML; links of skipped
            // responses are not followed.
            String contentType = response.headers().firstValue("Content-Type").orElse("").toLowerCase();
            if (!contentType.contains("html")) {
                continue;
            }
            String html = response.body();
            String path = MigrationPathUtil.normalizePath(url.getPath());
            // The root page is named after the host, any other page after its last path segment,
            // e.g. /about/team gives team.
            String name = "/".equals(path) ? url.getHost() : path.substring(path.lastIndexOf('/') + 1);
            Matcher title = TITLE_PATTERN.matcher(html);
            // "/about/team".split("/") yields "", "about" and "team", so depth is 3 - 1 = 2; the
            // root is 0.
            int depth = "/".equals(path) ? 0 : path.split("/").length - 1;
            // Discovered pages have no template, and hasChildren is false because children are not
            // known.
            pages.add(new MigrationPageInfo(path, name, title.find() ? title.group(1).trim() : name, null, depth, false, url.toString()));

            Matcher link = LINK_PATTERN.matcher(html);
            while (link.find()) {
                try {
                    // Relative hrefs resolve against the current page; malformed ones throw
                    // IllegalArgumentException and are ignored.
                    URI target = url.resolve(link.group(1).trim());
                    // Only http or https targets on the start host (case-insensitive) are
                    // followed; subdomains and other schemes such as mailto are left out.
                    if (target.getScheme() != null && target.getScheme().startsWith("http")
                            && start.getHost().equalsIgnoreCase(target.getHost())) {
                        URI page = pageUri(target);
                        // Set.add returns false for a page already seen, so each page is queued at
                        // most once.
                        if (seen.add(page)) {
                            queue.add(page);
                        }
                    }
                } catch (IllegalArgumentException invalidLink) {
                    log.debug("Ignoring link {}", link.group(1));
                }
            }
        }
        return pages;
    }

    /**
     * The website node at path with its properties and children down to maxDepth levels.
     */
    public Map<String, Object> getNodeForDebug(String path, int maxDepth) throws RepositoryException {
        Session session = MgnlContext.getJCRSession(WEBSITE);
        // The path is used as given, without normalising, and a missing node is an error rather
        // than an empty map.
        if (!session.nodeExists(path)) {
            throw new RepositoryException("Path not found: " + path);
        }
        return describeNode(session.getNode(path), maxDepth);
    }

    /**
     * Multi-valued properties become lists of strings, single ones strings whatever their type.
     * Children of every node type are included; each level lowers maxDepth by one, so 0 returns
     * the node with an empty children list.
     */
    private Map<String, Object> describeNode(Node node, int maxDepth) throws RepositoryException {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("path", node.getPath());
        result.put("name", node.getName());
        result.put("primaryType", node.getPrimaryNodeType().getName());
        Map<String, Object> properties = new LinkedHashMap<>();
        PropertyIterator propertyIterator = node.getProperties();
        while (propertyIterator.hasNext()) {
            Property property = propertyIterator.nextProperty();
            properties.put(property.getName(), property.isMultiple() ? propertyValue(property) : property.getString());
        }
        result.put("properties", properties);
        List<Map<String, Object>> children = new ArrayList<>();
        if (maxDepth > 0) {
            for (Node child : NodeUtil.getNodes(node, "nt:base")) {
                children.add(describeNode(child, maxDepth - 1));
            }
        }
        result.put("children", children);
        return result;
    }

    /**
     * A page's meta and components in the shape MagnoliaXmlExporter reads, ok false when the page
     * is missing. A screenshot that cannot be taken leaves screenshotError and the snapshot ok.
     */
    public Map<String, Object> snapshotPage(String path, int maxDepth, String sourceDomain, boolean screenshot) {
        Map<String, Object> snapshot = new LinkedHashMap<>();
        // The normalised path is stored so that findSnapshot can match this snapshot to a
        // requested path.
        String pagePath = MigrationPathUtil.normalizePath(path);
        snapshot.put("path", pagePath);
        try {
            Session session = MgnlContext.getJCRSession(WEBSITE);
            // A node that exists but is not a page counts as not found.
            if (!session.nodeExists(pagePath) || !session.getNode(pagePath).isNodeType(PAGE_TYPE)) {
                snapshot.put("ok", false);
                snapshot.put("error", "Page not found: " + pagePath);
                return snapshot;
            }
            Node page = session.getNode(pagePath);
            String baseUrl = baseUrl(sourceDomain);
            // Without a usable source domain sourceUrl is null, which later stops screenshots and
            // changes how image URLs resolve.
            String sourceUrl = baseUrl == null ? null : baseUrl + pagePath;
            snapshot.put("ok", true);
            snapshot.put("title", stringProperty(page, "title", page.getName()));
            snapshot.put("template", stringProperty(page, TEMPLATE_PROPERTY, null));
            snapshot.put("sourceDomain", sourceDomain);
            snapshot.put("sourceUrl", sourceUrl);
            Map<String, Object> meta = new LinkedHashMap<>();
            for (String name : META_PROPERTIES) {
                if (page.hasProperty(name)) {
                    meta.put(name, propertyValue(page.getProperty(name)));
                }
            }
            snapshot.put("meta", meta);
            // Top-level components are level 1, so maxDepth 0 gives an empty components list.
            snapshot.put("components", componentNodes(page, 1, maxDepth));
            if (screenshot) {
                // Screenshot problems go into screenshotError and never change ok.
                addScreenshot(snapshot, sourceUrl);
            }
        } catch (RepositoryException e) {
            log.error("Failed to snapshot page {}", pagePath, e);
            snapshot.put("ok", false);
            snapshot.put("error", e.getMessage());
        }
        return snapshot;
    }

    /**
     * Components of every area directly under the container, in one list in area order; at this
     * top level the area names are dropped, and the page's area is chosen later from the template.
     */
    private List<Map<String, Object>> componentNodes(Node container, int level, int maxDepth) throws RepositoryException {
        List<Map<String, Object>> components = new ArrayList<>();
        if (level > maxDepth) {
            return components;
        }
        for (Node area : NodeUtil.getNodes(container, "mgnl:area")) {
            for (Node component : NodeUtil.getNodes(area, "mgnl:component")) {
                components.add(componentNode(component, level, maxDepth));
            }
        }
        return components;
    }

    /**
     * Builds the component map that selectComponents, migrateImages and MagnoliaXmlExporter read:
     * componentRef from the template, fields from every property not starting with jcr: or mgnl:,
     * and nested areas keyed by area name. Nested components are read only while level < maxDepth,
     * so with maxDepth 1 every top-level component has empty areas.
     */
    private Map<String, Object> componentNode(Node component, int level, int maxDepth) throws RepositoryException {
        Map<String, Object> irNode = new LinkedHashMap<>();
        irNode.put("componentRef", stringProperty(component, TEMPLATE_PROPERTY, null));
        Map<String, Object> fields = new LinkedHashMap<>();
        PropertyIterator properties = component.getProperties();
        while (properties.hasNext()) {
            Property property = properties.nextProperty();
            if (!property.getName().startsWith("jcr:") && !property.getName().startsWith("mgnl:")) {
                fields.put(property.getName(), propertyValue(property));
            }
        }
        irNode.put("fields", fields);
        Map<String, Object> areas = new LinkedHashMap<>();
        if (level < maxDepth) {
            for (Node area : NodeUtil.getNodes(component, "mgnl:area")) {
                List<Map<String, Object>> children = new ArrayList<>();
                for (Node child : NodeUtil.getNodes(area, "mgnl:component")) {
                    children.add(componentNode(child, level + 1, maxDepth));
                }
                areas.put(area.getName(), children);
            }
        }
        irNode.put("areas", areas);
        return irNode;
    }

    private void addScreenshot(Map<String, Object> snapshot, String sourceUrl) {
        try {
            String apiKey = String.valueOf(configService.loadConfig().get("BROWSERLESS_API_KEY")).trim();
            if (apiKey.length() == 0) {
                snapshot.put("screenshotError", "BROWSERLESS_API_KEY is not configured");
                return;
            }
            // The screenshot is taken of the source site's page, so a source domain is required.
            if (sourceUrl == null) {
                snapshot.put("screenshotError", "sourceDomain is required for a screenshot");
                return;
            }
            String base = System.getProperty(BROWSERLESS_URL_PROPERTY, DEFAULT_BROWSERLESS_URL);
            String body = JSON_OBJECT_MAPPER.writeValueAsString(Collections.singletonMap("url", sourceUrl));
            // The key travels as a URL-encoded token query parameter.
            HttpRequest request = HttpRequest.newBuilder(URI.create(base + "/screenshot?token=" + URLEncoder.encode(apiKey, StandardCharsets.UTF_8)))
                    .timeout(Duration.ofSeconds(60))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body))
                    .build();
            HttpResponse<byte[]> response = httpClient.send(request, HttpResponse.BodyHandlers.ofByteArray());
            if (response.statusCode() != 200) {
                snapshot.put("screenshotError", "Screenshot service answered HTTP " + response.statusCode());
                return;
            }
            // Builds a data URI from the response bytes, assuming image/png when no Content-Type
            // is sent.
            String contentType = response.headers().firstValue("Content-Type").orElse("image/png");
            snapshot.put("screenshot", "data:" + contentType + ";base64," + Base64.getEncoder().encodeToString(response.body()));
        } catch (Exception e) {
            log.warn("Screenshot of {} failed", sourceUrl, e);
            snapshot.put("screenshotError", "Screenshot failed: " + e.getMessage());
        }
    }

    /**
     * Migrates each requested page, and with includeSubpages its descendant pages, under the
     * destination root. A page that fails adds an error and the run goes on.
     */
    public MigrationRunSummary runMigration(MigrationRunRequest request) throws Exception {
        MigrationRunSummary summary = new MigrationRunSummary();
        summary.setMigrationId(UUID.randomUUID().toString());
        // Counts the entries in the request, before subpage expansion and de-duplication.
        summary.setRequestedCount(request.getSourcePagePaths().size());
        String destinationRoot = MigrationPathUtil.normalizePath(request.getDestinationRootPath());
        summary.setDestinationRootPath(destinationRoot);
        summary.setSourceDomain(request.getSourceDomain());

        Session website = MgnlContext.getJCRSession(WEBSITE);
        // Insertion order keeps request order with each page before its descendants; the set drops
        // duplicates, so a page both listed and reached as a descendant migrates once.
        Set<String> paths = new LinkedHashSet<>();
        for (String sourcePath : request.getSourcePagePaths()) {
            String path = MigrationPathUtil.normalizePath(sourcePath);
            paths.add(path);
            // Subpages are expanded only for paths that exist in the website workspace.
            if (request.isIncludeSubpages() && website.nodeExists(path)) {
                addDescendantPages(website.getNode(path), paths);
            }
        }

        // Shared by all pages of the run so an image used on several pages is copied once.
        Map<String, String> copiedImages = new HashMap<>();
        for (String path : paths) {
            try {
                migratePage(request, path, destinationRoot, website, copiedImages, summary);
            } catch (Exception e) {
                log.error("Failed to migrate page {}", path, e);
                // Drops unsaved changes left by the failed page, so the next page's save doesn't
                // persist them.
                website.refresh(false);
                summary.addError(path + ": " + e.getMessage());
            }
        }
        return summary;
    }

    /**
     * Pre-order walk adding every descendant page path, each parent before its children.
     */
    private void addDescendantPages(Node page, Set<String> paths) throws RepositoryException {
        for (Node child : NodeUtil.getNodes(page, PAGE_TYPE)) {
            paths.add(child.getPath());
            addDescendantPages(child, paths);
        }
    }

    private void migratePage(MigrationRunRequest request, String path, String destinationRoot, Session website,
                             Map<String, String> copiedImages, MigrationRunSummary summary) throws Exception {
        // A snapshot sent by the caller takes precedence; otherwise one is read from the
        // repository at full depth without a screenshot.
        Map<String, Object> snapshot = findSnapshot(request.getSourcePageSnapshots(), path);
        if (snapshot == null) {
            snapshot = snapshotPage(path, Integer.MAX_VALUE, request.getSourceDomain(), false);
            // Any snapshot that isn't ok, including one that failed on a repository error, is
            // reported as page not found.
            if (!Boolean.TRUE.equals(snapshot.get("ok"))) {
                summary.addError(path + ": Page not found");
                return;
            }
        }

        String joined = MigrationPathUtil.joinPaths(destinationRoot, path);
        // Splits at the last slash: for /a/b/c the parent is /a/b and the leaf c is sanitised; for
        // /c the parent is / and the destination is / plus the name.
        int lastSlash = joined.lastIndexOf('/');
        String parentPath = lastSlash == 0 ? "/" : joined.substring(0, lastSlash);
        String nodeName = MigrationPathUtil.safeNodeName(joined.substring(lastSlash + 1));
        String destination = ("/".equals(parentPath) ? "" : parentPath) + "/" + nodeName;
        // Only xml, in any case, returns XML; any other mode imports into the repository.
        boolean xmlOutput = "xml".equalsIgnoreCase(request.getOutputMode());
        // The existence check applies in xml mode as well, and the skip is counted.
        if (website.nodeExists(destination) && !request.isOverwriteExisting()) {
            summary.addSkippedPage(destination);
            summary.setSkippedCount(summary.getSkippedCount() + 1);
            return;
        }

        // When template ids are given, the first one is used for every page; otherwise the page
        // keeps its own template.
        String template = request.getTemplateIds() != null && !request.getTemplateIds().isEmpty()
                ? request.getTemplateIds().get(0) : stringValue(snapshot.get("template"));
        // The area comes from the per-template map; a missing or blank entry falls back to main.
        String area = request.getTemplateAreasByTemplateId() == null ? null : request.getTemplateAreasByTemplateId().get(template);
        if (area == null || area.trim().length() == 0) {
            area = DEFAULT_AREA;
        }
        // allowedComponentIds wins over componentIds; when both are empty every component is kept.
        // Only the top-level list is filtered here.
        List<String> allowed = request.getAllowedComponentIds() != null && !request.getAllowedComponentIds().isEmpty()
                ? request.getAllowedComponentIds() : request.getComponentIds();
        List<Map<String, Object>> components = selectComponents(snapshot.get("components"), allowed);
        // Images are copied only when writing to the repository, not for XML output.
        if (request.isMigrateImages() && !xmlOutput) {
            // Relative image URLs resolve against the page's source URL, or else the raw source
            // domain.
            String imageBase = snapshot.get("sourceUrl") != null ? stringValue(snapshot.get("sourceUrl")) : request.getSourceDomain();
            components = migrateImages(components, imageBase, destinationRoot, path, copiedImages, summary);
        }

        Map<String, Object> pageTree = MagnoliaXmlExporter.buildPageNodeTree(template, stringValue(snapshot.get("title")),
                snapshot, area, components);
        String xml = MagnoliaXmlExporter.exportToSystemViewXml(nodeName, pageTree);
        if (xmlOutput) {
            summary.addXmlOutput(destination, xml);
        } else {
            // Missing ancestors of the destination are created as pages.
            Node parent = getOrCreatePath(website, parentPath, PAGE_TYPE);
            // Reached only when the node is absent or overwriting is allowed; removing the old
            // node lets the import place the new one under the same name.
            if (parent.hasNode(nodeName)) {
                parent.getNode(nodeName).remove();
            }
            // CREATE_NEW gives imported nodes fresh identifiers, so they cannot clash with
            // identifiers already in the workspace.
            website.importXML(parent.getPath(), new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)),
                    ImportUUIDBehavior.IMPORT_UUID_CREATE_NEW);
            // Saving per page keeps earlier pages when a later one fails.
            website.save();
        }
        // Counted as migrated in xml mode too, though nothing was written.
        summary.addMigratedPage(destination);
        summary.setMigratedCount(summary.getMigratedCount() + 1);
    }

    /**
     * The first snapshot whose normalised path equals the requested path wins; null lists, null
     * entries and entries without a path are skipped.
     */
    private Map<String, Object> findSnapshot(List<Map<String, Object>> snapshots, String path) {
        if (snapshots != null) {
            for (Map<String, Object> snapshot : snapshots) {
                if (snapshot != null && snapshot.get("path") != null
                        && path.equals(MigrationPathUtil.normalizePath(String.valueOf(snapshot.get("path"))))) {
                    return snapshot;
                }
            }
        }
        return null;
    }

    /**
     * The component maps of a list whose componentRef is allowed; all of them when allowed is null
     * or empty.
     */
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> selectComponents(Object rawComponents, List<String> allowed) {
        List<Map<String, Object>> components = new ArrayList<>();
        // Anything other than a list yields an empty list, and non-map entries are dropped.
        if (rawComponents instanceof List) {
            for (Object component : (List<Object>) rawComponents) {
                if (component instanceof Map && (allowed == null || allowed.isEmpty()
                        || allowed.contains(stringValue(((Map<String, Object>) component).get("componentRef"))))) {
                    components.add((Map<String, Object>) component);
                }
            }
        }
        return components;
    }

    /**
     * Copies the images named in string fields into the dam workspace and points the fields at
     * the copies. Nested areas are walked too.
     */
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> migrateImages(List<Map<String, Object>> components, String imageBase, String destinationRoot,
                                                    String pagePath, Map<String, String> copiedImages, MigrationRunSummary summary) {
        // Works on shallow copies of each component and of its fields and areas maps, so the
        // snapshot's own maps keep their original values.
        List<Map<String, Object>> migrated = new ArrayList<>();
        for (Map<String, Object> component : components) {
            Map<String, Object> copy = new LinkedHashMap<>(component);
            if (component.get("fields") instanceof Map) {
                Map<String, Object> fields = new LinkedHashMap<>((Map<String, Object>) component.get("fields"));
                for (Map.Entry<String, Object> field : fields.entrySet()) {
                    if (!(field.getValue() instanceof String)) {
                        continue;
                    }
                    String text = (String) field.getValue();
                    for (String url : ImageUrlUtil.extractImageUrls(text)) {
                        // A URL whose copy failed is not stored, so a later occurrence tries
                        // again.
                        if (!copiedImages.containsKey(url)) {
                            try {
                                // The dam path gets a /dam prefix to form the link written into
                                // the field.
                                copiedImages.put(url, "/dam" + copyImage(url, imageBase, destinationRoot));
                                summary.setCopiedImageCount(summary.getCopiedImageCount() + 1);
                            } catch (Exception e) {
                                log.warn("Failed to copy image {}", url, e);
                                summary.addError(pagePath + ": image " + url + ": " + e.getMessage());
                            }
                        }
                    }
                    // Rewrites the text with every mapping known so far, including images copied
                    // for earlier pages.
                    field.setValue(ImageUrlUtil.replaceImageUrls(text, copiedImages));
                }
                copy.put("fields", fields);
            }
            if (component.get("areas") instanceof Map) {
                Map<String, Object> areas = new LinkedHashMap<>();
                for (Map.Entry<String, Object> area : ((Map<String, Object>) component.get("areas")).entrySet()) {
                    // Nested lists first go through selectComponents with no filter, which keeps
                    // only map entries, then recurse; other values are kept unchanged.
                    areas.put(area.getKey(), area.getValue() instanceof List
                            ? migrateImages(selectComponents(area.getValue(), null), imageBase, destinationRoot, pagePath, copiedImages, summary)
                            : area.getValue());
                }
                copy.put("areas", areas);
            }
            migrated.add(copy);
        }
        return migrated;
    }

    /**
     * Absolute URLs are fetched as they are; relative ones resolve against imageBase, given https
     * when it has no scheme. The bytes are stored as an mgnl:asset with a jcr:content resource in
     * a folder at destinationRoot in dam, replacing any asset with the same file name, and the
     * asset path is returned.
     */
    private String copyImage(String url, String imageBase, String destinationRoot) throws Exception {
        URI source = URI.create(url);
        if (!source.isAbsolute()) {
            if (imageBase == null || imageBase.trim().length() == 0) {
                throw new IOException("No source URL to resolve " + url + " against");
            }
            source = URI.create(withScheme(imageBase)).resolve(source);
        }
        HttpResponse<byte[]> response = httpClient.send(HttpRequest.newBuilder(source).timeout(Duration.ofSeconds(30)).GET().build(),
                HttpResponse.BodyHandlers.ofByteArray());
        // Any status other than 200, including other 2xx codes, fails the copy.
        if (response.statusCode() != 200) {
            throw new IOException("HTTP " + response.statusCode() + " for " + source);
        }
        Session dam = MgnlContext.getJCRSession(DAM);
        try {
            // Folders missing on the way to destinationRoot are created as mgnl:content.
            Node folder = getOrCreatePath(dam, destinationRoot, "mgnl:content");
            String fileName = ImageUrlUtil.deriveFileName(url);
            if (folder.hasNode(fileName)) {
                folder.getNode(fileName).remove();
            }
            Node asset = folder.addNode(fileName, "mgnl:asset");
            asset.setProperty("name", fileName);
            Node resource = asset.addNode("jcr:content", "mgnl:resource");
            resource.setProperty("jcr:data", dam.getValueFactory().createBinary(new ByteArrayInputStream(response.body())));
            resource.setProperty("jcr:mimeType", response.headers().firstValue("Content-Type").orElse("application/octet-stream"));
            resource.setProperty("fileName", fileName);
            dam.save();
            return asset.getPath();
        } catch (RepositoryException e) {
            // Discards the half-built asset before rethrowing, so later saves on this session
            // don't persist it.
            dam.refresh(false);
            throw e;
        }
    }

    /**
     * Walks from the root node: empty segments from leading or doubled slashes are skipped, so "/"
     * returns the root. Missing segments are created with nodeType, and existing ones are reused
     * whatever their type. Nothing is saved here; the caller's save persists the new nodes.
     */
    private Node getOrCreatePath(Session session, String path, String nodeType) throws RepositoryException {
        Node node = session.getRootNode();
        for (String segment : path.split("/")) {
            if (segment.length() > 0) {
                node = node.hasNode(segment) ? node.getNode(segment) : node.addNode(segment, nodeType);
            }
        }
        return node;
    }

    /**
     * Multi-valued properties become lists of strings; booleans, longs and doubles keep their Java
     * types; every other type, such as dates or references, is returned as its string form.
     */
    private Object propertyValue(Property property) throws RepositoryException {
        if (property.isMultiple()) {
            List<Object> values = new ArrayList<>();
            for (Value value : property.getValues()) {
                values.add(value.getString());
            }
            return values;
        }
        switch (property.getType()) {
            case PropertyType.BOOLEAN:
                return property.getBoolean();
            case PropertyType.LONG:
                return property.getLong();
            case PropertyType.DOUBLE:
                return property.getDouble();
            default:
                return property.getString();
        }
    }

    private String stringProperty(Node node, String name, String defaultValue) throws RepositoryException {
        return node.hasProperty(name) ? node.getProperty(name).getString() : defaultValue;
    }

    private static String stringValue(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    private static String withScheme(String domain) {
        String value = domain.trim();
        return value.contains("://") ? value : "https://" + value;
    }

    /**
     * The URL's scheme and host, port included, or null without a source domain.
     */
    private static String baseUrl(String sourceDomain) {
        // A null or blank domain means no source, and callers then leave sourceUrl null.
        if (sourceDomain == null || sourceDomain.trim().length() == 0) {
            return null;
        }
        try {
            URI uri = URI.create(withScheme(sourceDomain));
            return uri.getScheme() + "://" + uri.getRawAuthority();
        } catch (IllegalArgumentException e) {
            log.warn("Invalid source domain {}", sourceDomain);
            return null;
        }
    }

    /**
     * The page address of a URL: fragment and query dropped, an empty path made "/".
     */
    private static URI pageUri(URI uri) {
        // The raw path stays percent-encoded, so /a?x=1#top and /a give the same URI and count as
        // one page in the crawl.
        String path = uri.getRawPath() == null || uri.getRawPath().length() == 0 ? "/" : uri.getRawPath();
        return URI.create(uri.getScheme() + "://" + uri.getRawAuthority() + path);
    }
}
