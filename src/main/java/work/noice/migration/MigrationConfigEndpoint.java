/*
 * Exposes the migration setup settings over JAX-RS: GET returns the map read by
 * MigrationConfigService, and POST passes a JSON-bound MigrationSetupConfig to it for saving. A
 * missing POST body gets a 400 without calling the service. A RepositoryException from either call
 * becomes a 500 whose JSON body is built by buildSimpleError. The service comes from constructor
 * injection or, through the no-arg constructor, from Magnolia's component lookup.
 */
package work.noice.migration;

import info.magnolia.objectfactory.Components;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.HashMap;
import java.util.Map;

import javax.jcr.RepositoryException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/migration-config")
public class MigrationConfigEndpoint {

    private static final Logger log = LoggerFactory.getLogger(MigrationConfigEndpoint.class);
    private static final String ERROR_MESSAGE_KEY = "message";
    private static final String ERROR_FIELD_KEY = "error";
    private static final String TIMESTAMP_KEY = "timestamp";
    private static final String STATUS_KEY = "status";
    private static final String UPDATED_KEY = "updated";
    private static final String ERROR_STATUS = "error";
    private static final String SAVED_STATUS = "saved";
    private final MigrationConfigService configService;

    /**
     * Resolves the service through Magnolia's Components registry and delegates, so the null check
     * in the injecting constructor also guards this path.
     */
    public MigrationConfigEndpoint() {
        this(Components.getComponent(MigrationConfigService.class));
    }

    @Inject
    public MigrationConfigEndpoint(MigrationConfigService configService) {
        // Failing at construction means no request handler can ever run with a null service.
        if (configService == null) {
            throw new IllegalArgumentException("MigrationConfigService is required");
        }
        this.configService = configService;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getConfig() {
        try {
            // loadConfig fills defaults for every absent property, so a successful response
            // carries the full key set even on a fresh repository.
            Map<String, Object> config = configService.loadConfig();
            return Response.ok(config).build();
        } catch (RepositoryException e) {
            log.error("Failed to load migration config", e);
            return errorResponse("Failed to load migration config", e);
        }
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response saveConfig(MigrationSetupConfig config) {
        // The body is null when the request has no content; passing no exception leaves the
        // "details" field out of the error payload.
        if (config == null) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(buildSimpleError("Request body is missing", null))
                    .build();
        }
        try {
            configService.saveConfig(config);
            // Success body: status "saved", updated true and the save time in epoch milliseconds.
            Map<String, Object> payload = new HashMap<>(2);
            payload.put(STATUS_KEY, SAVED_STATUS);
            payload.put(UPDATED_KEY, Boolean.TRUE);
            payload.put(TIMESTAMP_KEY, System.currentTimeMillis());
            return Response.ok(payload).build();
        } catch (RepositoryException e) {
            log.error("Failed to save migration config", e);
            return errorResponse("Failed to save migration config", e);
        }
    }

    /**
     * Shared 500 path for both handlers, which log the exception before calling this.
     */
    private Response errorResponse(String message, Exception error) {
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                .entity(buildSimpleError(message, error))
                .build();
    }

    /**
     * Produces a body such as {"error":"error","message":"Failed to save migration
     * config","details":<exception message>,"timestamp":<millis>}; "details" is added only when an
     * exception is given.
     */
    private Map<String, Object> buildSimpleError(String message, Exception error) {
        Map<String, Object> payload = new HashMap<>(4);
        payload.put(ERROR_FIELD_KEY, ERROR_STATUS);
        payload.put(ERROR_MESSAGE_KEY, message);
        if (error != null) {
            payload.put("details", error.getMessage());
        }
        payload.put(TIMESTAMP_KEY, System.currentTimeMillis());
        return payload;
    }
}
