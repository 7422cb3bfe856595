/*
 * Diagnostic JAX-RS resource under /test with four GET routes: a JSON status, a plain-text pong, a
 * module listing and a per-module component listing. Both listings walk
 * ModuleRegistry.getModuleDefinitions, build one map per entry and return the list with a count
 * and a timestamp. The component listing reaches getComponents and getId by reflection and records
 * a failing module as an error entry instead of aborting. Logging at class load, at construction
 * and on each call shows in the server log whether the resource was set up and reached.
 */
package work.noice.migration;

import info.magnolia.module.ModuleRegistry;
import info.magnolia.module.model.ModuleDefinition;
import info.magnolia.objectfactory.ComponentProvider;
import info.magnolia.objectfactory.Components;

import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/test")
public class TestEndpoint {
	private static final Logger log = LoggerFactory.getLogger(TestEndpoint.class);

	private final ModuleRegistry moduleRegistry;
	private final ComponentProvider componentProvider;

	static {
		// Test log to verify this class is being loaded
		log.info("**********************************************************************");
		log.info("**** TestEndpoint CLASS LOADED - This will show up in catalina.out ****");
		log.info("**********************************************************************");
	}

	/**
	 * Resolves both collaborators from Magnolia's Components and delegates, so a missing one
	 * triggers the IllegalArgumentException below.
	 */
	public TestEndpoint() {
		this(Components.getComponent(ModuleRegistry.class),
			 Components.getComponent(ComponentProvider.class));
	}

	@Inject
	public TestEndpoint(ModuleRegistry moduleRegistry, ComponentProvider componentProvider) {
		if (moduleRegistry == null || componentProvider == null) {
			throw new IllegalArgumentException("ModuleRegistry and ComponentProvider are required");
		}
		this.moduleRegistry = moduleRegistry;
		this.componentProvider = componentProvider;
		log.info("==================================================================");
		log.info("==== TestEndpoint INSTANCE CREATED - Endpoint should be ready ====");
		log.info("==================================================================");
	}

	@GET
	@Path("/status")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getStatus() {
		log.info(">>>>> TestEndpoint.getStatus() CALLED - PROCESSING REQUEST <<<<<");
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("status", "ok");
		result.put("message", "Super Simple Test Endpoint is working");
		result.put("timestamp", System.currentTimeMillis());
		log.info(">>>>> TestEndpoint.getStatus() RETURNING RESPONSE: " + result + " <<<<<");
		return Response.ok(result).build();
	}

	@GET
	@Path("/ping")
	@Produces(MediaType.TEXT_PLAIN)
	public Response ping() {
		log.info(">>>>> TestEndpoint.ping() CALLED <<<<<");
		return Response.ok("pong").build();
	}

	@GET
	@Path("/components")
	@Produces(MediaType.APPLICATION_JSON)
	public Response listComponents() {
		log.info(">>>>> TestEndpoint.listComponents() CALLED - PROCESSING REQUEST <<<<<");
		try {
			List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();

			// Get all module definitions
			for (ModuleDefinition module : moduleRegistry.getModuleDefinitions()) {
				// Each module has its own failure path. An exception anywhere in this block adds
				// one error entry for that module and moves on, while entries already added for
				// that module stay in the result.
				try {
					// Get components from the module using reflection
					// ModuleDefinition has a getComponents() method that returns the components
					java.lang.reflect.Method getComponentsMethod = ModuleDefinition.class.getDeclaredMethod("getComponents");
					getComponentsMethod.setAccessible(true);
					Object componentsObj = getComponentsMethod.invoke(module);
					
					// The result is handled as either a List or a Map. Any other type, null
					// included, adds nothing for that module and records no error.
					if (componentsObj instanceof List<?>) {
						List<?> componentsList = (List<?>) componentsObj;
						for (Object component : componentsList) {
							Map<String, Object> componentInfo = new HashMap<String, Object>();
							componentInfo.put("module", module.getName());
							
							// Try to get component ID using reflection
							try {
								// Looks only at the runtime class's own declared getId, so a getId
								// inherited from a superclass is not found. In that case, and on
								// any invocation failure, the id is recorded as unknown.
								java.lang.reflect.Method getIdMethod = component.getClass().getDeclaredMethod("getId");
								getIdMethod.setAccessible(true);
								Object id = getIdMethod.invoke(component);
								componentInfo.put("id", id != null ? id.toString() : "null");
							} catch (Exception ex) {
								componentInfo.put("id", "unknown");
							}
							
							// A null list element makes this line throw. The module-level catch
							// then adds an error entry after any entries already added for that
							// module.
							componentInfo.put("type", component.getClass().getName());
							componentInfo.put("toString", component.toString());
							result.add(componentInfo);
						}
					} else if (componentsObj instanceof Map) {
						Map<?, ?> componentsMap = (Map<?, ?>) componentsObj;
						for (Map.Entry<?, ?> entry : componentsMap.entrySet()) {
							Map<String, Object> componentInfo = new HashMap<String, Object>();
							componentInfo.put("module", module.getName());
							// For a map, the key serves as the id, and the value's string form and
							// class are reported, with the text null where either is missing.
							componentInfo.put("id", entry.getKey() != null ? entry.getKey().toString() : "null");
							componentInfo.put("value", entry.getValue() != null ? entry.getValue().toString() : "null");
							componentInfo.put("type", entry.getValue() != null ? entry.getValue().getClass().getName() : "null");
							result.add(componentInfo);
						}
					}
				} catch (Exception e) {
					log.warn("Could not extract components from module: " + module.getName(), e);
					// Still add module info even if components can't be extracted
					Map<String, Object> moduleInfo = new HashMap<String, Object>();
					moduleInfo.put("module", module.getName());
					moduleInfo.put("error", "Could not extract components: " + e.getMessage());
					result.add(moduleInfo);
				}
			}

			Map<String, Object> response = new HashMap<String, Object>();
			response.put("components", result);
			// count is the number of entries in the result, which mixes component entries with
			// per-module error entries.
			response.put("count", result.size());
			response.put("timestamp", System.currentTimeMillis());

			log.info(">>>>> TestEndpoint.listComponents() RETURNING RESPONSE: {} components <<<<<", result.size());
			return Response.ok(response).build();
		} catch (Exception e) {
			// Only failures outside the per-module handling, such as getModuleDefinitions
			// throwing, reach here and produce a 500 carrying the exception message.
			log.error("Error listing components", e);
			Map<String, Object> error = new HashMap<String, Object>();
			error.put("error", "Failed to list components");
			error.put("message", e.getMessage());
			return Response.serverError().entity(error).build();
		}
	}

	@GET
	@Path("/modules")
	@Produces(MediaType.APPLICATION_JSON)
	public Response listModules() {
		log.info(">>>>> TestEndpoint.listModules() CALLED - PROCESSING REQUEST <<<<<");
		try {
			List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();

			// Get all module definitions
			for (ModuleDefinition module : moduleRegistry.getModuleDefinitions()) {
				// Copies five descriptive properties per module into a fresh map.
				Map<String, Object> moduleInfo = new HashMap<String, Object>();
				moduleInfo.put("name", module.getName());
				moduleInfo.put("displayName", module.getDisplayName());
				moduleInfo.put("version", module.getVersion());
				moduleInfo.put("description", module.getDescription());
				moduleInfo.put("className", module.getClassName());
				result.add(moduleInfo);
			}

			Map<String, Object> response = new HashMap<String, Object>();
			response.put("modules", result);
			response.put("count", result.size());
			response.put("timestamp", System.currentTimeMillis());

			log.info(">>>>> TestEndpoint.listModules() RETURNING RESPONSE: {} modules <<<<<", result.size());
			return Response.ok(response).build();
		} catch (Exception e) {
			// Any exception, for example from a module getter, aborts the whole listing with a
			// 500, unlike the per-module handling in listComponents.
			log.error("Error listing modules", e);
			Map<String, Object> error = new HashMap<String, Object>();
			error.put("error", "Failed to list modules");
			error.put("message", e.getMessage());
			return Response.serverError().entity(error).build();
		}
	}
}
