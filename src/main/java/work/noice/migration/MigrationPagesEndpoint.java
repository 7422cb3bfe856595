/*
 * Serves page-related operations under /migration-pages by delegating to MigrationService: a page
 * tree listing, source-domain page discovery, a debug dump of one node, and a page snapshot. Each
 * handler first normalizes its query parameters, by defaulting and clamping depths and stripping
 * trailing slashes from sourceDomain. Missing required parameters get a 400 JSON body, and service
 * results are wrapped in JSON maps carrying a timestamp. The private helpers derive a path from
 * sourceDomain, which listPages uses as its root when the caller gives none. The service comes
 * from constructor injection or from Magnolia's component lookup.
 */
package work.noice.migration;

import info.magnolia.objectfactory.Components;

import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.RepositoryException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/migration-pages")
public class MigrationPagesEndpoint {

    private static final Logger log = LoggerFactory.getLogger(MigrationPagesEndpoint.class);

    private final MigrationService migrationService;

    /**
     * Looks the service up through Magnolia's Components registry and reuses the injecting
     * constructor's null check.
     */
    public MigrationPagesEndpoint() {
        this(Components.getComponent(MigrationService.class));
    }

    @Inject
    public MigrationPagesEndpoint(MigrationService migrationService) {
        if (migrationService == null) {
            throw new IllegalArgumentException("MigrationService is required");
        }
        this.migrationService = migrationService;
    }

    @GET
    @Path("/tree")
    @Produces(MediaType.APPLICATION_JSON)
    public Response listPages(@QueryParam("rootPath") String rootPath,
                              @QueryParam("maxDepth") Integer maxDepth,
                              @QueryParam("search") String search,
                              @QueryParam("sourceDomain") String sourceDomain) {
        // Defaults to 4 levels, and values below 1 are raised to 1, so maxDepth=0 lists one level.
        int depth = maxDepth == null ? 4 : Math.max(1, maxDepth.intValue());
        // A missing or blank root becomes "/"; a non-blank root is passed on untrimmed.
        String normalizedRoot = rootPath == null || rootPath.trim().length() == 0 ? "/" : rootPath;
        String normalizedSourceDomain = normalizeSourceDomain(sourceDomain);
        String domainRootPath = normalizeDomainPath(normalizedSourceDomain);
        if ("/".equals(normalizedRoot) && domainRootPath.length() > 0) {
            normalizedRoot = domainRootPath;
        }

        List<MigrationPageInfo> pages = migrationService.listPages(
                normalizedRoot,
                depth,
                search,
                normalizedSourceDomain
        );

        // LinkedHashMap keeps the keys in insertion order in the JSON output.
        Map<String, Object> payload = new LinkedHashMap<>(6);
        payload.put("rootPath", normalizedRoot);
        payload.put("maxDepth", depth);
        payload.put("search", search);
        payload.put("sourceDomain", normalizedSourceDomain);
        payload.put("count", pages.size());
        payload.put("pages", pages);
        payload.put("timestamp", System.currentTimeMillis());

        return Response.ok(payload).build();
    }

    @POST
    @Path("/discover")
    @Produces(MediaType.APPLICATION_JSON)
    public Response discover(@QueryParam("sourceDomain") String sourceDomain,
                             @QueryParam("maxPages") Integer maxPages) {
        String normalizedSourceDomain = normalizeSourceDomain(sourceDomain);
        // The check runs after normalization, so a value of only whitespace or slashes counts as
        // missing.
        if (normalizedSourceDomain.length() == 0) {
            Map<String, Object> payload = new LinkedHashMap<>(2);
            payload.put("error", "sourceDomain is required");
            payload.put("timestamp", System.currentTimeMillis());
            return Response.status(Response.Status.BAD_REQUEST).entity(payload).build();
        }

        try {
            // maxPages is passed through unchanged, including null when the parameter is absent.
            List<MigrationPageInfo> pages = migrationService.discoverSourceDomainPages(
                    normalizedSourceDomain,
                    maxPages
            );
            Map<String, Object> payload = new LinkedHashMap<>(6);
            payload.put("sourceDomain", normalizedSourceDomain);
            payload.put("count", pages.size());
            payload.put("pages", pages);
            payload.put("timestamp", System.currentTimeMillis());
            return Response.ok(payload).build();
        } catch (Exception e) {
            log.error("Failed to discover source domain pages for {}", normalizedSourceDomain, e);

            Map<String, Object> payload = new LinkedHashMap<>(2);
            payload.put("error", "Failed to discover source domain pages");
            payload.put("timestamp", System.currentTimeMillis());
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(payload).build();
        }
    }

    @GET
    @Path("/debug")
    @Produces(MediaType.APPLICATION_JSON)
    public Response debugNode(@QueryParam("path") String path,
                              @QueryParam("maxDepth") Integer maxDepth) {
        if (path == null || path.trim().length() == 0) {
            Map<String, Object> payload = new LinkedHashMap<>(2);
            payload.put("error", "path is required");
            payload.put("timestamp", System.currentTimeMillis());
            return Response.status(Response.Status.BAD_REQUEST).entity(payload).build();
        }

        try {
            // Defaults to 2 levels, and negative values are raised to 0.
            int requestedDepth = maxDepth == null ? 2 : Math.max(0, maxDepth.intValue());
            Map<String, Object> payload = migrationService.getNodeForDebug(path, requestedDepth);
            return Response.ok(payload).build();
        } catch (RepositoryException e) {
            // A message starting with "Path not found" maps to 404 and anything else to 500; a
            // null message becomes the text "null" and so maps to 500.
            String message = String.valueOf(e.getMessage());
            Map<String, Object> payload = new LinkedHashMap<>(3);
            payload.put("timestamp", System.currentTimeMillis());
            if (message != null && message.startsWith("Path not found")) {
                payload.put("error", message);
                return Response.status(Response.Status.NOT_FOUND).entity(payload).build();
            }
            payload.put("error", message);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(payload).build();
        }
    }

    /**
     * Trims the value and strips every trailing slash, so "host//" becomes "host" and null becomes
     * "".
     */
    private String normalizeSourceDomain(String rawValue) {
        if (rawValue == null) {
            return "";
        }
        String value = rawValue.trim();
        while (value.length() > 0 && value.endsWith("/")) {
            value = value.substring(0, value.length() - 1);
        }
        return value;
    }

    /**
     * Input without a scheme, such as "host/en", makes java.net.URL throw, so the fallback
     * extracts the path by hand.
     */
    private String normalizeDomainPath(String sourceDomain) {
        if (sourceDomain == null || sourceDomain.trim().length() == 0) {
            return "";
        }

        String trimmed = sourceDomain.trim();
        try {
            URL parsed = new URL(trimmed);
            return trimmedPath(parsed.getPath());
        } catch (Exception ignored) {
            // Fall through to simple parsing for unschemed input.
        }

        return trimmedPath(extractPathFromUnclearDomain(trimmed));
    }

    private String extractPathFromUnclearDomain(String sourceDomain) {
        int protocolOffset = sourceDomain.indexOf("://");
        String value = protocolOffset >= 0 ? sourceDomain.substring(protocolOffset + 3) : sourceDomain;
        int slashOffset = value.indexOf("/");
        if (slashOffset < 0) {
            return "";
        }
        return value.substring(slashOffset);
    }

    /**
     * Blank input or "/" gives "". Otherwise the path gets a leading slash and loses its trailing
     * ones, so "en/" becomes "/en".
     */
    private String trimmedPath(String path) {
        if (path == null || path.trim().length() == 0 || "/".equals(path.trim())) {
            return "";
        }
        String normalized = path.trim();
        if (!normalized.startsWith("/")) {
            normalized = "/" + normalized;
        }
        while (normalized.length() > 1 && normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    @GET
    @Path("/snapshot")
    @Produces(MediaType.APPLICATION_JSON)
    public Response snapshot(@QueryParam("path") String path,
                             @QueryParam("maxDepth") Integer maxDepth,
                             @QueryParam("sourceDomain") String sourceDomain,
                             @QueryParam("screenshot") boolean screenshot) {
        // Defaults to 3 levels, and negative values are raised to 0; an absent screenshot
        // parameter binds as false because the parameter is a primitive boolean.
        int depth = maxDepth == null ? 3 : Math.max(0, maxDepth.intValue());

        if (path == null || path.trim().length() == 0) {
            Map<String, Object> payload = new HashMap<>(2);
            payload.put("error", "path is required");
            payload.put("timestamp", System.currentTimeMillis());
            return Response.status(Response.Status.BAD_REQUEST).entity(payload).build();
        }

        String normalizedSourceDomain = normalizeSourceDomain(sourceDomain);
        Map<String, Object> response = migrationService.snapshotPage(path, depth, normalizedSourceDomain, screenshot);
        // Only an explicit Boolean false under "ok" yields 404; a map without "ok" is returned
        // with 200.
        if (Boolean.FALSE.equals(response.get("ok"))) {
            return Response.status(Response.Status.NOT_FOUND).entity(response).build();
        }

        return Response.ok(response).build();
    }
}
