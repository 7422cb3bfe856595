/*
 * Exposes a JSON POST resource at /migration-run that checks a MigrationRunRequest, passes it to
 * MigrationService.runMigration and returns the resulting summary together with a timestamp. A
 * missing body or an empty path list is answered with 400. Any exception from the service is
 * answered with 500. Both error cases use the same map built by buildError, so clients can test
 * the error flag, read message, and on a 500 also read details.
 */
package work.noice.migration;

import info.magnolia.objectfactory.Components;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/migration-run")
public class MigrationRunEndpoint {
	private static final Logger log = LoggerFactory.getLogger(MigrationRunEndpoint.class);

	/**
	 * These keys are shared by every error body. TIMESTAMP_KEY is also used in the success body,
	 * so both response shapes carry the same timestamp field.
	 */
	private static final String ERROR_KEY = "error";
	private static final String MESSAGE_KEY = "message";
	private static final String TIMESTAMP_KEY = "timestamp";
	private static final String DETAILS_KEY = "details";

	private final MigrationService migrationService;

	/**
	 * Looks the service up through Magnolia's Components and delegates to the injected
	 * constructor, so a missing registration fails with the same IllegalArgumentException.
	 */
	public MigrationRunEndpoint() {
		this(Components.getComponent(MigrationService.class));
	}

	@Inject
	public MigrationRunEndpoint(MigrationService migrationService) {
		if (migrationService == null) {
			throw new IllegalArgumentException("MigrationService is required");
		}
		this.migrationService = migrationService;
	}

	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response run(MigrationRunRequest request) {
		if (request == null) {
			return badRequest("Request body is required");
		}
		List<String> sourcePagePaths = request.getSourcePagePaths();
		// An empty list is rejected just like a missing one, so the service is never called
		// without at least one path. The entries themselves are not checked here.
		if (sourcePagePaths == null || sourcePagePaths.isEmpty()) {
			return badRequest("sourcePagePaths is required");
		}

		try {
			MigrationRunSummary summary = migrationService.runMigration(request);
			Map<String, Object> payload = new HashMap<String, Object>(4);
			payload.put("summary", summary);
			payload.put(TIMESTAMP_KEY, System.currentTimeMillis());
			return Response.ok(payload).build();
		} catch (Exception e) {
			// Every exception from the service, runtime ones included, ends here and produces a
			// 500 body whose details field is the exception message, which can be null.
			log.error("Failed to execute migration run request", e);
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
					.entity(buildError("Migration run failed", e))
					.build();
		}
	}

	private Response badRequest(String message) {
		return Response.status(Response.Status.BAD_REQUEST)
				.entity(buildError(message, null))
				.build();
	}

	private Map<String, Object> buildError(String message, Exception error) {
		Map<String, Object> payload = new HashMap<String, Object>(4);
		payload.put(ERROR_KEY, true);
		payload.put(MESSAGE_KEY, message);
		payload.put(TIMESTAMP_KEY, System.currentTimeMillis());
		if (error != null) {
			payload.put(DETAILS_KEY, error.getMessage());
		}
		return payload;
	}
}
