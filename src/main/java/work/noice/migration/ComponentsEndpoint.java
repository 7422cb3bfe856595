package work.noice.migration;

import info.magnolia.cms.util.QueryUtil;
import info.magnolia.context.MgnlContext;
import info.magnolia.jcr.util.NodeUtil;
import info.magnolia.jcr.util.PropertyUtil;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

@Path("/components")
public class ComponentsEndpoint {
    private static final Logger log = LoggerFactory.getLogger(ComponentsEndpoint.class);

    // Static initializer to log when the endpoint is loaded
    static {
        log.info("**********************************************************************");
        log.info("**** ComponentsEndpoint CLASS LOADED - This will show up in catalina.out ****");
        log.info("**********************************************************************");
    }

    // Default constructor to log when the endpoint is instantiated
    public ComponentsEndpoint() {
        log.info("==================================================================");
        log.info("==== ComponentsEndpoint INSTANCE CREATED - Endpoint should be ready ====");
        log.info("==================================================================");
    }

    @GET
    @Path("/all")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAllComponents() {
        log.info(">>>>> ComponentsEndpoint.getAllComponents() CALLED - PROCESSING REQUEST <<<<<");

        try {
            Map<String, Object> response = new HashMap<>();
            List<Map<String, Object>> allComponents = new ArrayList<>();

            // Scan for JCR components
            try {
                Session websiteSession = MgnlContext.getJCRSession("website");
                Node rootNode = websiteSession.getNode("/");

                List<Map<String, Object>> jcrComponents = new ArrayList<>();
                collectComponents(rootNode, jcrComponents);

                // Group by template ID to avoid duplicates
                Map<String, Map<String, Object>> uniqueComponents = new HashMap<>();
                for (Map<String, Object> component : jcrComponents) {
                    String templateId = (String)component.get("template");
                    if (templateId != null && !uniqueComponents.containsKey(templateId)) {
                        // Add source information to identify JCR components
                        Map<String, Object> dedupedComponent = new HashMap<>(component);
                        dedupedComponent.put("source", "jcr");
                        uniqueComponents.put(templateId, dedupedComponent);
                    }
                }

                // Add unique JCR components to the list
                allComponents.addAll(uniqueComponents.values());
                response.put("jcrComponentsCount", uniqueComponents.size());
            } catch (Exception e) {
                log.error("Error getting JCR components", e);
                response.put("jcrError", e.getMessage());
            }

            // Scan for YAML components
            try {
                // Base path for Magnolia resources
                String magnoliaResourcesDir = System.getProperty("magnolia.resources.dir");
                if (magnoliaResourcesDir == null) {
                    magnoliaResourcesDir = System.getProperty("catalina.base") + "/webapps/magnoliaAuthor/WEB-INF/classes";
                }

                // Scan for YAML components in multiple patterns
                List<String> patterns = new ArrayList<>();
                patterns.add("*/components/**/*.yaml");
                patterns.add("*/components/**/*.yml");
                patterns.add("*/templates/**/*.yaml");
                patterns.add("*/templates/**/*.yml");
                patterns.add("*/dialogs/**/*.yaml");
                patterns.add("*/dialogs/**/*.yml");

                Map<String, Map<String, Object>> yamlComponents = new HashMap<>();

                for (String scanPattern : patterns) {
                    List<Map<String, Object>> patternComponents = scanForDialogFiles(magnoliaResourcesDir, scanPattern);

                    // Add each component to our map using path as a key to avoid duplicates
                    for (Map<String, Object> component : patternComponents) {
                        String path = (String)component.get("path");
                        if (!yamlComponents.containsKey(path)) {
                            component.put("source", "yaml");
                            yamlComponents.put(path, component);
                        }
                    }
                }

                // Add unique YAML components to the list
                allComponents.addAll(yamlComponents.values());
                response.put("yamlComponentsCount", yamlComponents.size());
            } catch (Exception e) {
                log.error("Error getting YAML components", e);
                response.put("yamlError", e.getMessage());
            }

            // Add all components to the response
            response.put("components", allComponents);
            response.put("totalComponents", allComponents.size());
            response.put("timestamp", System.currentTimeMillis());

            return Response.ok(response).build();
        } catch (Exception e) {
            log.error("Error getting all components", e);
            Map<String, Object> error = new HashMap<>();
            error.put("error", "Failed to get all components");
            error.put("message", e.getMessage());
            error.put("stackTrace", getStackTraceAsString(e));
            return Response.serverError().entity(error).build();
        }
    }

    private void collectComponents(Node node, List<Map<String, Object>> result) throws RepositoryException {
        if (node.hasProperty("mgnl:template") && node.isNodeType("mgnl:page")) {
            String path = node.getPath();

            // Find all components in this page
            NodeIterator componentsIterator = QueryUtil.search("website",
                    "select * from [mgnl:component] where ISDESCENDANTNODE([" + path + "])");

            while (componentsIterator.hasNext()) {
                Node component = componentsIterator.nextNode();
                Map<String, Object> componentInfo = new HashMap<>();
                componentInfo.put("path", component.getPath());

                // Always add template information, even if it's missing
                String templateId = "unknown";
                if (component.hasProperty("mgnl:template")) {
                    templateId = component.getProperty("mgnl:template").getString();
                    componentInfo.put("template", templateId);
                } else {
                    componentInfo.put("template", "unknown");
                }

                componentInfo.put("parentPage", path);

                // If there's a title property, add it for easier identification
                if (component.hasProperty("title")) {
                    componentInfo.put("title", component.getProperty("title").getString());
                }

                result.add(componentInfo);
            }
        }

        // Recursively check children
        for (Node childPage : NodeUtil.getNodes(node, "mgnl:page")) {
            collectComponents(childPage, result);
        }

        // Also check areas and components directly under this node
        for (Node area : NodeUtil.getNodes(node, "mgnl:area")) {
            for (Node component : NodeUtil.getNodes(area, "mgnl:component")) {
                Map<String, Object> componentInfo = new HashMap<>();
                componentInfo.put("path", component.getPath());

                // Always add template information, even if it's missing
                String templateId = "unknown";
                if (component.hasProperty("mgnl:template")) {
                    templateId = component.getProperty("mgnl:template").getString();
                    componentInfo.put("template", templateId);
                } else {
                    componentInfo.put("template", "unknown");
                }

                componentInfo.put("area", area.getName());
                componentInfo.put("parentPath", area.getParent().getPath());

                // If there's a title property, add it for easier identification
                if (component.hasProperty("title")) {
                    componentInfo.put("title", component.getProperty("title").getString());
                }

                result.add(componentInfo);
            }
        }
    }

    private List<Map<String, Object>> scanForDialogFiles(String basePath, String pattern) {
        List<Map<String, Object>> results = new ArrayList<>();
        try {
            log.debug("Scanning for dialogs with pattern: {} in base path: {}", pattern, basePath);

            // Get the base path
            java.nio.file.Path base = Paths.get(basePath);
            if (!Files.exists(base)) {
                log.warn("Base path does not exist: {}", basePath);

                // Try using the module class loader
                log.info("Trying to find resources using module class loader");
                List<java.nio.file.Path> modulePaths = findModuleResourcePaths(pattern);
                for (java.nio.file.Path path : modulePaths) {
                    try {
                        // Process as if it were a regular file
                        Map<String, Object> fileInfo = processModuleResourceFile(path);
                        if (fileInfo != null) {
                            results.add(fileInfo);
                        }
                    } catch (Exception e) {
                        log.warn("Error processing module resource file: " + path.toString() + " - " + e.getMessage());
                        // Add error information to the result
                        Map<String, Object> errorInfo = new HashMap<>();
                        errorInfo.put("path", path.toString());
                        errorInfo.put("error", e.getMessage());
                        results.add(errorInfo);
                    }
                }

                return results;
            }

            // Use Files.walk to find matching files
            try (Stream<java.nio.file.Path> pathStream = Files.walk(base)) {
                List<java.nio.file.Path> matchingPaths = pathStream
                    .filter(Files::isRegularFile)
                    .filter(path -> {
                        String relativePath = base.relativize(path).toString();
                        return matchesGlobPattern(relativePath, pattern);
                    })
                    .collect(Collectors.toList());

                log.debug("Found {} matching dialog files", matchingPaths.size());

                for (java.nio.file.Path path : matchingPaths) {
                    try {
                        Map<String, Object> fileInfo = new HashMap<>();
                        String relativePath = base.relativize(path).toString();
                        String absolutePath = path.toString();

                        // Extract module name from path (assuming pattern like "module/components/...")
                        String module = "unknown";
                        String name = path.getFileName().toString();
                        String[] pathParts = relativePath.split("/");

                        if (pathParts.length >= 2) {
                            module = pathParts[0];
                        }

                        // Read file content as YAML
                        String yamlContent = new String(Files.readAllBytes(path));

                        // Parse YAML to JSON-compatible Map with base path for include resolution
                        Map<String, Object> parsedContent = parseYamlContent(yamlContent, absolutePath);

                        // Build file information
                        fileInfo.put("path", absolutePath);
                        fileInfo.put("relativePath", relativePath);
                        fileInfo.put("module", module);
                        fileInfo.put("name", name);
                        fileInfo.put("size", Files.size(path));
                        fileInfo.put("lastModified", Files.getLastModifiedTime(path).toMillis());

                        // Include the parsed content if available
                        if (parsedContent != null && !parsedContent.containsKey("parseError")) {
                            fileInfo.put("content", parsedContent);
                        } else {
                            // If there was an error parsing, include a flag but don't include the raw content
                            fileInfo.put("contentAvailable", false);
                            if (parsedContent != null && parsedContent.containsKey("parseError")) {
                                fileInfo.put("parseError", parsedContent.get("parseError"));
                            }
                        }

                        results.add(fileInfo);
                    } catch (Exception e) {
                        log.warn("Error processing file: " + path.toString() + " - " + e.getMessage());
                        // Add error information to the result
                        Map<String, Object> errorInfo = new HashMap<>();
                        errorInfo.put("path", path.toString());
                        errorInfo.put("error", e.getMessage());
                        results.add(errorInfo);
                    }
                }
            }
        } catch (Exception e) {
            log.error("Error scanning for files", e);
            throw new IllegalStateException(e.getMessage(), e);
        }

        return results;
    }

    private List<java.nio.file.Path> findModuleResourcePaths(String pattern) {
        List<java.nio.file.Path> results = new ArrayList<>();
        try {
            // Strip the wildcard parts of the pattern (only used for logging)
            String fixedPattern = pattern.replace("*/", "");
            String resourcePattern = fixedPattern.replace("**", "");

            log.debug("Searching for resources with pattern: {}", resourcePattern);

            // Module whose resources are searched
            String moduleName = "migration-accelerator-module";

            // Get class loader
            ClassLoader classLoader = getClass().getClassLoader();

            String resourceBase = moduleName + "/";  // Use relative path without leading slash

            // Try to find the resources
            if (pattern.contains("components/")) {
                String componentPath = resourceBase + "templates/components/";
                URL url = classLoader.getResource(componentPath);

                if (url != null) {
                    log.debug("Found resource directory: {}", url.getPath());
                    // If we found a directory, we need to list files in it
                    java.nio.file.Path path = Paths.get(url.toURI());
                    try (Stream<java.nio.file.Path> dirStream = Files.list(path)) {
                        List<java.nio.file.Path> yamlFiles = dirStream
                                .filter(Files::isRegularFile)
                                .filter(p -> p.toString().endsWith(".yaml") || p.toString().endsWith(".yml"))
                                .collect(Collectors.toList());

                        results.addAll(yamlFiles);
                    }
                } else {
                    log.debug("No resource directory found for: {}", componentPath);
                }
            }

            if (pattern.contains("templates/")) {
                String pagesPath = resourceBase + "templates/pages/";
                URL url = classLoader.getResource(pagesPath);

                if (url != null) {
                    log.debug("Found resource directory: {}", url.getPath());
                    // If we found a directory, we need to list files in it
                    java.nio.file.Path path = Paths.get(url.toURI());
                    try (Stream<java.nio.file.Path> dirStream = Files.list(path)) {
                        List<java.nio.file.Path> yamlFiles = dirStream
                                .filter(Files::isRegularFile)
                                .filter(p -> p.toString().endsWith(".yaml") || p.toString().endsWith(".yml"))
                                .collect(Collectors.toList());

                        results.addAll(yamlFiles);
                    }
                } else {
                    log.debug("No resource directory found for: {}", pagesPath);
                }
            }

            log.debug("Found {} resources using class loader", results.size());
        } catch (Exception e) {
            log.error("Error finding module resources", e);
        }

        return results;
    }

    private Map<String, Object> processModuleResourceFile(java.nio.file.Path path) {
        try {
            Map<String, Object> fileInfo = new HashMap<>();
            String absolutePath = path.toString();
            String name = path.getFileName().toString();
            String module = "unknown";

            // Extract module name if possible
            String pathString = path.toString();
            if (pathString.contains("migration-accelerator-module")) {
                module = "migration-accelerator-module";
            } else if (pathString.contains("/")) {
                String[] pathParts = pathString.split("/");
                for (int i = 0; i < pathParts.length; i++) {
                    if (pathParts[i].endsWith("-module") || pathParts[i].endsWith("-modules")) {
                        module = pathParts[i];
                        break;
                    }
                }
            }

            // Read file content as YAML
            String yamlContent = new String(Files.readAllBytes(path));

            // Parse YAML to JSON-compatible Map with base path for include resolution
            Map<String, Object> parsedContent = parseYamlContent(yamlContent, absolutePath);

            // Build file information
            fileInfo.put("path", absolutePath);
            fileInfo.put("module", module);
            fileInfo.put("name", name);
            fileInfo.put("size", Files.size(path));
            fileInfo.put("lastModified", Files.getLastModifiedTime(path).toMillis());
            fileInfo.put("relativePath", absolutePath.contains(module) ?
                    absolutePath.substring(absolutePath.indexOf(module)) : absolutePath);

            // Include the parsed content if available
            if (parsedContent != null && !parsedContent.containsKey("parseError")) {
                fileInfo.put("content", parsedContent);
            } else {
                // If there was an error parsing, include a flag but don't include the raw content
                fileInfo.put("contentAvailable", false);
                if (parsedContent != null && parsedContent.containsKey("parseError")) {
                    fileInfo.put("parseError", parsedContent.get("parseError"));
                }
            }

            return fileInfo;
        } catch (Exception e) {
            log.warn("Error processing module resource file: " + path.toString(), e);
            return null;
        }
    }

    private boolean matchesGlobPattern(String path, String pattern) {
        // Convert glob pattern to a regex pattern
        String regex = pattern
                .replace(".", "\\.")  // Escape dots
                .replace("*", "[^/]*")  // * matches anything but directory separator
                .replace("[^/]*[^/]*/", "(.*/)?");  // **/ matches zero or more directories

        return path.matches(regex);
    }

    /**
     * Parses YAML content to JSON-compatible object
     *
     * @param yamlContent The YAML content as a string
     * @param filePath The path to the YAML file (used for resolving includes)
     * @return JSON-compatible Map/object
     */
    private Map<String, Object> parseYamlContent(String yamlContent, String filePath) {
        try {
            // Create a custom YAML constructor that handles !include tags
            MagnoliaYamlConstructor constructor = new MagnoliaYamlConstructor();

            // Set the base path if available
            if (filePath != null) {
                constructor.setBasePath(filePath);
            }

            // Create YAML parser with custom constructor
            Yaml yaml = new Yaml(constructor);

            // Parse the YAML content
            Object parsedYaml = yaml.load(yamlContent);

            // Convert to Map if it's not already
            if (parsedYaml instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, Object> result = (Map<String, Object>) parsedYaml;
                return result;
            } else if (parsedYaml == null) {
                log.warn("YAML content parsed to null");
                Map<String, Object> rawResult = new HashMap<>();
                rawResult.put("rawContent", yamlContent);
                return rawResult;
            } else {
                // If it's not a Map (e.g., it's a List or primitive), wrap the raw content in a Map
                log.warn("YAML content did not parse to a Map: {}", parsedYaml.getClass().getName());
                Map<String, Object> rawResult = new HashMap<>();
                rawResult.put("rawContent", yamlContent);
                return rawResult;
            }
        } catch (Exception e) {
            log.warn("Error parsing YAML content: {}", e.getMessage());

            // Return a simple map with the raw content as a property
            Map<String, Object> result = new HashMap<>();
            result.put("rawContent", yamlContent);
            result.put("parseError", e.getMessage());
            return result;
        }
    }

    /**
     * Parses YAML content to JSON-compatible object without a base path
     *
     * @param yamlContent The YAML content as a string
     * @return JSON-compatible Map/object
     */
    private Map<String, Object> parseYamlContent(String yamlContent) {
        return parseYamlContent(yamlContent, null);
    }

    /**
     * Custom YAML constructor that handles Magnolia's !include tags
     */
    private class MagnoliaYamlConstructor extends SafeConstructor {
        // Store the current file being processed
        private String currentBasePath;

        public MagnoliaYamlConstructor() {
            super();
            // Register constructor for !include tag
            this.yamlConstructors.put(new org.yaml.snakeyaml.nodes.Tag("!include"), new IncludeConstruct());

            // Also register constructor for !include: prefix (with colon)
            this.yamlMultiConstructors.put("!include:", new IncludePathConstruct());
        }

        /**
         * Sets the base path for resolving relative includes
         *
         * @param basePath The base path of the current file being processed
         */
        public void setBasePath(String basePath) {
            this.currentBasePath = basePath;
        }

        /**
         * Helper class to store include resolution information
         */
        private class IncludeResolution {
            private final String resolvedPath;
            private final String content;

            public IncludeResolution(String resolvedPath, String content) {
                this.resolvedPath = resolvedPath;
                this.content = content;
            }

            public String getResolvedPath() {
                return resolvedPath;
            }

            public String getContent() {
                return content;
            }
        }

        /**
         * Resolves an include path and returns the content if found
         *
         * @param includePath The include path to resolve
         * @return IncludeResolution containing the resolved path and content, or null if not found
         */
        private IncludeResolution resolveIncludePath(String includePath) {
            log.debug("Resolving include path: {}", includePath);

            try {
                // Handle Magnolia-specific path prefixes, like /mmp/
                String cleanPath = includePath;
                if (cleanPath.startsWith("/mmp/")) {
                    // Remove the Magnolia-specific prefix to allow proper resolution
                    cleanPath = cleanPath.substring(4); // Remove "/mmp"
                    log.debug("Transformed Magnolia-specific path: {} -> {}", includePath, cleanPath);
                }

                // Strategy 1: Try relative to the current file's directory
                if (currentBasePath != null) {
                    java.nio.file.Path parentDir = Paths.get(currentBasePath).getParent();
                    java.nio.file.Path fullIncludePath = parentDir.resolve(cleanPath);

                    log.debug("Strategy 1 - Relative to parent: {}", fullIncludePath);
                    if (Files.exists(fullIncludePath)) {
                        log.debug("Found file using Strategy 1: {}", fullIncludePath);
                        String content = new String(Files.readAllBytes(fullIncludePath));
                        return new IncludeResolution(fullIncludePath.toString(), content);
                    }
                }

                // Strategy 2: Try from the Magnolia resources directory
                String magnoliaResourcesDir = System.getProperty("magnolia.resources.dir");
                if (magnoliaResourcesDir == null) {
                    magnoliaResourcesDir = System.getProperty("catalina.base") + "/webapps/magnoliaAuthor/WEB-INF/classes";
                }

                java.nio.file.Path resourcesPath = Paths.get(magnoliaResourcesDir).resolve(cleanPath);
                log.debug("Strategy 2 - Resources directory: {}", resourcesPath);

                if (Files.exists(resourcesPath)) {
                    log.debug("Found file using Strategy 2: {}", resourcesPath);
                    String content = new String(Files.readAllBytes(resourcesPath));
                    return new IncludeResolution(resourcesPath.toString(), content);
                }

                // Strategy 3: Try using the absolute path
                if (cleanPath.startsWith("/")) {
                    java.nio.file.Path absolutePath = Paths.get(cleanPath);
                    log.debug("Strategy 3 - Absolute path: {}", absolutePath);

                    if (Files.exists(absolutePath)) {
                        log.debug("Found file using Strategy 3: {}", absolutePath);
                        String content = new String(Files.readAllBytes(absolutePath));
                        return new IncludeResolution(absolutePath.toString(), content);
                    }
                }

                // Strategy 4: Try to find the file by name under the Magnolia resources directory
                try (Stream<java.nio.file.Path> paths = Files.walk(Paths.get(magnoliaResourcesDir), 7)) {
                    String includeFileName = Paths.get(cleanPath).getFileName().toString();
                    log.debug("Strategy 4 - Searching for: {}", includeFileName);

                    // Get all potential matches for debugging
                    List<java.nio.file.Path> matchingFiles = paths
                        .filter(Files::isRegularFile)
                        .filter(p -> p.getFileName().toString().equals(includeFileName))
                        .collect(Collectors.toList());

                    if (!matchingFiles.isEmpty()) {
                        log.debug("Found {} potential matches for {}", matchingFiles.size(), includeFileName);
                        for (java.nio.file.Path path : matchingFiles) {
                            log.debug("Potential match: {}", path);
                        }

                        // Try to find the best match based on path similarity
                        String[] pathSegments = cleanPath.replace('\\', '/').split("/");
                        if (pathSegments.length > 1) {
                            // Try to match the last N path segments
                            for (java.nio.file.Path candidate : matchingFiles) {
                                String candidatePath = candidate.toString().replace('\\', '/');

                                // Check if the last segments match
                                boolean isMatch = candidatePath.endsWith(String.join("/", pathSegments));

                                if (isMatch) {
                                    log.debug("Found best matching file: {}", candidate);
                                    String content = new String(Files.readAllBytes(candidate));
                                    return new IncludeResolution(candidate.toString(), content);
                                }
                            }
                        }

                        // If we couldn't find a good match by path, just take the first one
                        if (!matchingFiles.isEmpty()) {
                            java.nio.file.Path path = matchingFiles.get(0);
                            log.debug("Using first matching file: {}", path);
                            String content = new String(Files.readAllBytes(path));
                            return new IncludeResolution(path.toString(), content);
                        }
                    }
                }

                // Strategy 5: Try to find a file under the Magnolia resources directory whose path ends with the include path
                try (Stream<java.nio.file.Path> paths = Files.walk(Paths.get(magnoliaResourcesDir), 7)) {
                    log.debug("Strategy 5 - Searching by partial path: {}", cleanPath);
    
                    // Extract a portion of the path that might match
                    String relativePathToMatch = cleanPath.replace('\\', '/').startsWith("/") 
                        ? cleanPath.replace('\\', '/').substring(1) 
                        : cleanPath.replace('\\', '/');
    
                    Optional<java.nio.file.Path> bestMatch = paths
                        .filter(Files::isRegularFile)
                        .filter(p -> {
                            String relativePath = p.toString().replace('\\', '/');
                            return relativePath.endsWith(relativePathToMatch);
                        })
                        .findFirst();
    
                    if (bestMatch.isPresent()) {
                        java.nio.file.Path path = bestMatch.get();
                        log.debug("Found file using Strategy 5: {}", path);
                        String content = new String(Files.readAllBytes(path));
                        return new IncludeResolution(path.toString(), content);
                    }
                }

                log.warn("Could not resolve include path: {}", includePath);
                return null;
            } catch (Exception e) {
                log.warn("Error resolving include path: {}", e.getMessage());
            }

            return null;
        }

        /**
         * Construct for !include tags (path as value)
         */
        private class IncludeConstruct extends org.yaml.snakeyaml.constructor.AbstractConstruct {
            @Override
            public Object construct(org.yaml.snakeyaml.nodes.Node node) {
                if (node instanceof org.yaml.snakeyaml.nodes.ScalarNode) {
                    String includePath = ((org.yaml.snakeyaml.nodes.ScalarNode) node).getValue();
                    log.debug("Found !include directive with path: {}", includePath);

                    try {
                        // Use the centralized path resolution method
                        IncludeResolution resolution = resolveIncludePath(includePath);

                        if (resolution != null) {
                            log.debug("Successfully resolved include to: {}", resolution.getResolvedPath());

                            // Create a new constructor with the resolved path as the base path
                            MagnoliaYamlConstructor nestedConstructor = new MagnoliaYamlConstructor();
                            nestedConstructor.setBasePath(resolution.getResolvedPath());

                            // Parse the included content
                            Yaml yaml = new Yaml(nestedConstructor);
                            return yaml.load(resolution.getContent());
                        }
                    } catch (Exception e) {
                        log.warn("Error processing include file: " + includePath, e);
                    }
                    return "Unable to resolve include: " + includePath;
                }
                return "Invalid include directive" + node;
            }
        }

        /**
         * Construct for !include: tags (path as tag)
         */
        private class IncludePathConstruct extends org.yaml.snakeyaml.constructor.AbstractConstruct {
            @Override
            public Object construct(org.yaml.snakeyaml.nodes.Node node) {
                if (node instanceof org.yaml.snakeyaml.nodes.ScalarNode) {
                    // Get the tag value which contains the path after the colon
                    String tag = node.getTag().getValue();
                    String pathValue = ((org.yaml.snakeyaml.nodes.ScalarNode) node).getValue();

                    // Extract the path from the tag
                    String prefix = tag.substring("!include:".length());
                    String includePath = prefix + pathValue;

                    log.debug("Found directive with tag: {} and value: {}, combined path: {}", 
                              tag, pathValue, includePath);

                    try {
                        // Use the centralized path resolution method
                        IncludeResolution resolution = resolveIncludePath(includePath);

                        if (resolution != null) {
                            log.debug("Successfully resolved include to: {}", resolution.getResolvedPath());

                            // Create a new constructor with the resolved path as the base path
                            MagnoliaYamlConstructor nestedConstructor = new MagnoliaYamlConstructor();
                            nestedConstructor.setBasePath(resolution.getResolvedPath());

                            // Parse the included content
                            Yaml yaml = new Yaml(nestedConstructor);
                            return yaml.load(resolution.getContent());
                        }
                    } catch (Exception e) {
                        log.warn("Error processing include file: " + includePath, e);
                    }
                    return "Unable to resolve include: " + includePath;
                }

                // Non-scalar nodes: the include path is taken from the tag alone
                if (node != null) {
                    try {
                        // Get the tag value which contains the path after the colon
                        String tag = node.getTag().getValue();
                        String includePath = tag.substring("!include:".length());

                        log.debug("Found mapping include directive with path: {}", includePath);

                        // If it's a MappingNode, we can use its properties as values
                        if (node instanceof org.yaml.snakeyaml.nodes.MappingNode) {
                            org.yaml.snakeyaml.nodes.MappingNode mappingNode = (org.yaml.snakeyaml.nodes.MappingNode) node;

                            // Create a map to hold the mapping properties
                            Map<String, Object> result = new HashMap<>();

                            // Add a special property to indicate this was a mapping include
                            result.put("$includeType", "mapping");
                            result.put("$includePath", includePath);

                            // Use the centralized path resolution method
                            IncludeResolution resolution = resolveIncludePath(includePath);

                            if (resolution != null) {
                                log.debug("Successfully resolved include to: {}", resolution.getResolvedPath());

                                // Create a new constructor with the resolved path as the base path
                                MagnoliaYamlConstructor nestedConstructor = new MagnoliaYamlConstructor();
                                nestedConstructor.setBasePath(resolution.getResolvedPath());

                                // Parse the included content
                                Yaml yaml = new Yaml(nestedConstructor);
                                Object parsedInclude = yaml.load(resolution.getContent());

                                // If the included content is a map, include its properties directly
                                if (parsedInclude instanceof Map) {
                                    @SuppressWarnings("unchecked")
                                    Map<String, Object> includeMap = (Map<String, Object>) parsedInclude;
                                    result.putAll(includeMap);
                                    return result;
                                } else {
                                    // If the included content is not a map, just return it as a value
                                    result.put("$includeContent", parsedInclude);
                                    return result;
                                }
                            }

                            // If we couldn't resolve the include path, extract the values from the mapping node
                            try {
                                for (org.yaml.snakeyaml.nodes.NodeTuple tuple : mappingNode.getValue()) {
                                    // Get the key and value
                                    if (tuple.getKeyNode() instanceof org.yaml.snakeyaml.nodes.ScalarNode && 
                                        tuple.getValueNode() instanceof org.yaml.snakeyaml.nodes.ScalarNode) {

                                        String key = ((org.yaml.snakeyaml.nodes.ScalarNode) tuple.getKeyNode()).getValue();
                                        String value = ((org.yaml.snakeyaml.nodes.ScalarNode) tuple.getValueNode()).getValue();

                                        // Add the key-value pair to our result map
                                        result.put(key, value);
                                    }
                                }

                                return result;
                            } catch (Exception e) {
                                log.warn("Error extracting values from mapping node: {}", e.getMessage());
                                return result;
                            }
                        } else {
                            // For other node types, try to resolve the include path
                            IncludeResolution resolution = resolveIncludePath(includePath);

                            if (resolution != null) {
                                log.debug("Successfully resolved include to: {}", resolution.getResolvedPath());

                                // Create a new constructor with the resolved path as the base path
                                MagnoliaYamlConstructor nestedConstructor = new MagnoliaYamlConstructor();
                                nestedConstructor.setBasePath(resolution.getResolvedPath());

                                // Parse the included content
                                Yaml yaml = new Yaml(nestedConstructor);
                                return yaml.load(resolution.getContent());
                            }
                        }
                    } catch (Exception e) {
                        log.warn("Error processing include for mapping node: {}", e.getMessage());
                    }
                }

                // If we couldn't resolve the include, create a descriptive map
                if (node != null) {
                    Map<String, Object> error = new HashMap<>();
                    error.put("$includeError", "Failed to resolve include");
                    error.put("$includeTag", node.getTag().getValue());
                    return error;
                }

                return "Invalid include directive: " + node;
            }
        }
    }

    private String getStackTraceAsString(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        return sw.toString();
    }

    /**
     * Explores a dialog by path and returns its properties and child nodes
     *
     * @param module The module name
     * @param component The component name
     * @param definitionId A "module:component" id, used when no module is given
     * @return Response containing dialog properties and child nodes
     */
    @GET
    @Path("/explore-dialogs")
    @Produces(MediaType.APPLICATION_JSON)
    public Response exploreDialogs(@QueryParam("module") String module, 
                               @QueryParam("component") String component,
                               @QueryParam("definitionId") String definitionId) {
        log.info("Exploring dialog for module: {} and component: {}", module, component);

        try {
            Map<String, Object> response = new HashMap<>();

            // Support passing a full definitionId like "template-components:components/abTest"
            String resolvedModule = module;
            String resolvedComponent = component;

            if ((resolvedModule == null || resolvedModule.isEmpty()) && definitionId != null && definitionId.trim().length() > 0) {
                int separator = definitionId.indexOf(':');
                if (separator > 0) {
                    resolvedModule = definitionId.substring(0, separator);
                    resolvedComponent = definitionId.substring(separator + 1);
                }
            }

            if (resolvedModule == null || resolvedModule.isEmpty()) {
                response.put("error", "Module parameter is required");
                return Response.status(Response.Status.BAD_REQUEST).entity(response).build();
            }

            // Build the path to the dialog node in the config workspace
            // Format: /modules/{module}/dialogs/{component}
            String dialogPath = "/modules/" + resolvedModule + "/dialogs/" + (resolvedComponent != null ? resolvedComponent : "");
            log.info("Looking for dialog at path: {}", dialogPath);

            // Get the config workspace
            Session configSession = MgnlContext.getJCRSession("config");

            // Check if the dialog node exists
            if (!configSession.nodeExists(dialogPath)) {
                response.put("error", "Dialog not found at path: " + dialogPath);
                return Response.status(Response.Status.NOT_FOUND).entity(response).build();
            }

            // Get the dialog node
            Node dialogNode = configSession.getNode(dialogPath);

            // Extract properties
            response.put("dialogPath", dialogPath);
            response.put("dialogExists", true);
            response.put("properties", getNodeProperties(dialogNode));

            // Get child nodes
            response.put("childNodes", getChildNodesInfo(dialogNode));

            return Response.ok(response).build();
        } catch (Exception e) {
            log.error("Error exploring dialog", e);
            Map<String, Object> error = new HashMap<>();
            error.put("error", "Failed to explore dialog");
            error.put("message", e.getMessage());
            error.put("stackTrace", getStackTraceAsString(e));
            return Response.serverError().entity(error).build();
        }
    }

    /**
     * Extracts properties from a JCR node
     *
     * @param node The JCR node to extract properties from
     * @return Map of property name to property value
     * @throws RepositoryException If a JCR error occurs
     */
    private Map<String, Object> getNodeProperties(Node node) throws RepositoryException {
        Map<String, Object> properties = new HashMap<>();

        // Get all properties of the node
        PropertyIterator propertyIterator = node.getProperties();
        while (propertyIterator.hasNext()) {
            Property property = propertyIterator.nextProperty();
            String name = property.getName();

            // Skip jcr: properties
            if (name.startsWith("jcr:")) {
                continue;
            }

            // Handle different property types
            if (property.isMultiple()) {
                Value[] values = property.getValues();
                List<String> valueList = new ArrayList<>();
                for (Value value : values) {
                    valueList.add(value.getString());
                }
                properties.put(name, valueList);
            } else {
                properties.put(name, property.getValue().getString());
            }
        }

        return properties;
    }

    /**
     * Gets information about child nodes of a JCR node
     *
     * @param node The parent JCR node
     * @return Map of child node name to child node information
     * @throws RepositoryException If a JCR error occurs
     */
    private Map<String, Object> getChildNodesInfo(Node node) throws RepositoryException {
        Map<String, Object> childNodes = new HashMap<>();

        // Get all child nodes
        NodeIterator nodeIterator = node.getNodes();
        while (nodeIterator.hasNext()) {
            Node childNode = nodeIterator.nextNode();
            String name = childNode.getName();

            // Create child node information
            Map<String, Object> childInfo = new HashMap<>();
            childInfo.put("properties", getNodeProperties(childNode));

            // If this child node has children, include their information recursively
            if (childNode.hasNodes()) {
                childInfo.put("childNodes", getChildNodesInfo(childNode));
            }

            childNodes.put(name, childInfo);
        }

        return childNodes;
    }

    /**
     * Imports YAML content into JCR
     *
     * @param importRequest Map containing the YAML content and target path
     * @return Response containing the result of the import operation
     */
    @POST
    @Path("/import-yaml")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response importYaml(Map<String, Object> importRequest) {
        log.info("Importing YAML content to JCR");

        try {
            Map<String, Object> response = new HashMap<>();

            // Extract the YAML content and target path from the request
            String yamlContent = (String) importRequest.get("yamlContent");
            String targetPath = (String) importRequest.get("targetPath");
            String workspace = (String) importRequest.get("workspace");

            if (yamlContent == null || yamlContent.isEmpty()) {
                response.put("error", "YAML content is required");
                return Response.status(Response.Status.BAD_REQUEST).entity(response).build();
            }

            if (targetPath == null || targetPath.isEmpty()) {
                response.put("error", "Target path is required");
                return Response.status(Response.Status.BAD_REQUEST).entity(response).build();
            }

            if (workspace == null || workspace.isEmpty()) {
                workspace = "config"; // Default to config workspace
            }

            log.info("Importing YAML to path: {} in workspace: {}", targetPath, workspace);

            // Parse the YAML content; only standard types may be constructed from request data
            Yaml yaml = new Yaml(new SafeConstructor());
            Object parsedYaml = yaml.load(yamlContent);

            if (!(parsedYaml instanceof Map)) {
                response.put("error", "Invalid YAML content. Root element must be a map.");
                return Response.status(Response.Status.BAD_REQUEST).entity(response).build();
            }

            // Get the JCR session for the specified workspace
            Session session = MgnlContext.getJCRSession(workspace);

            // Create or get the target node
            Node targetNode;
            if (session.nodeExists(targetPath)) {
                targetNode = session.getNode(targetPath);

                // Clear existing content if node already exists
                NodeIterator nodeIterator = targetNode.getNodes();
                while (nodeIterator.hasNext()) {
                    nodeIterator.nextNode().remove();
                }
            } else {
                // Create the path if it doesn't exist
                String[] pathSegments = targetPath.split("/");
                String currentPath = "";
                Node currentNode = session.getRootNode();

                // Skip empty first segment for absolute paths
                int startIdx = pathSegments[0].isEmpty() ? 1 : 0;

                for (int i = startIdx; i < pathSegments.length; i++) {
                    String segment = pathSegments[i];
                    if (!segment.isEmpty()) {
                        currentPath += "/" + segment;
                        if (!session.nodeExists(currentPath)) {
                            currentNode = currentNode.addNode(segment, "mgnl:contentNode");
                        } else {
                            currentNode = session.getNode(currentPath);
                        }
                    }
                }

                targetNode = currentNode;
            }

            // Apply the YAML content to the node
            applyYamlToNode((Map<String, Object>) parsedYaml, targetNode);

            // Save the session
            session.save();

            response.put("success", true);
            response.put("targetPath", targetPath);
            response.put("workspace", workspace);

            return Response.ok(response).build();
        } catch (Exception e) {
            log.error("Error importing YAML", e);
            Map<String, Object> error = new HashMap<>();
            error.put("error", "Failed to import YAML");
            error.put("message", e.getMessage());
            error.put("stackTrace", getStackTraceAsString(e));
            return Response.serverError().entity(error).build();
        }
    }

    /**
     * Applies YAML content to a JCR node
     *
     * @param yamlMap The parsed YAML content as a map
     * @param node The JCR node to apply the content to
     * @throws RepositoryException If a JCR error occurs
     */
    private void applyYamlToNode(Map<String, Object> yamlMap, Node node) throws RepositoryException {
        for (Map.Entry<String, Object> entry : yamlMap.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();

            if (value == null) {
                continue;
            }

            if (key.equals("$type")) {
                // This is a special property that indicates the node type
                PropertyUtil.setProperty(node, "mgnl:template", value.toString());
                continue;
            }

            if (value instanceof Map) {
                // This is a child node
                Map<String, Object> childMap = (Map<String, Object>) value;
                Node childNode;

                if (node.hasNode(key)) {
                    childNode = node.getNode(key);
                } else {
                    childNode = node.addNode(key, "mgnl:contentNode");
                }

                applyYamlToNode(childMap, childNode);
            } else if (value instanceof List) {
                // This is a list of child nodes
                List<Object> list = (List<Object>) value;
                if (node.hasNode(key)) {
                    // Remove existing list node
                    node.getNode(key).remove();
                }

                Node listNode = node.addNode(key, "mgnl:contentNode");

                for (int i = 0; i < list.size(); i++) {
                    Object item = list.get(i);
                    if (item instanceof Map) {
                        Map<String, Object> itemMap = (Map<String, Object>) item;
                        Node itemNode = listNode.addNode("" + i, "mgnl:contentNode");
                        applyYamlToNode(itemMap, itemNode);
                    } else if (item != null) {
                        // Simple value in a list
                        PropertyUtil.setProperty(listNode, "" + i, item.toString());
                    }
                }
            } else {
                // This is a property
                PropertyUtil.setProperty(node, key, value.toString());
            }
        }
    }
}
