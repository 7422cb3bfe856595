/*
 * Starts the module's host server once on a free port and checks the module over real HTTP with
 * java.net.http. Targets are the admincentral page, the setup sub-app's frame and its web
 * resource, the migration-config REST round trip, the test servlet and the diagnostic REST
 * endpoints. The server and its base URL are static, set in start and stopped in stop, so every
 * test shares one running server.
 */
package work.noice.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vaadin.server.ExternalResource;
import com.vaadin.ui.BrowserFrame;
import com.vaadin.ui.VerticalLayout;

import info.magnolia.standin.MagnoliaStandIn;
import info.magnolia.ui.api.app.SubApp;
import info.magnolia.ui.api.location.Location;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The module as the stand-in host serves it over HTTP.
 */
class ServedModuleTest {

    /**
     * Shared by all tests: set in start before any test runs and stopped in stop after the last
     * one.
     */
    private static Server server;
    private static String base;
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    @BeforeAll
    static void start() throws Exception {
        server = MagnoliaStandIn.start(0);
        // Port 0 lets the server take any free port, so the real port is read back from the first
        // connector to build the base URL.
        base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    private static HttpResponse<String> get(String path) throws Exception {
        // Bodies are read as strings and the status is not checked here, so callers assert it
        // themselves.
        return CLIENT.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void admincentralOpensTheSetupPageWhichLoadsAndSavesTheSetup() throws Exception {
        HttpResponse<String> admincentral = get("/.magnolia/admincentral");
        assertEquals(200, admincentral.statusCode());
        assertTrue(admincentral.body().contains("vaadinBootstrap.js"));

        // The sub-app is created and started directly, and an empty anonymous Location is enough
        // for start.
        SubApp subApp = MagnoliaStandIn.createSubApp();
        VerticalLayout layout = (VerticalLayout) subApp.start(new Location() {
        }).asVaadinComponent();
        // The layout's first child is a BrowserFrame whose source is an external resource URL.
        String source = ((ExternalResource) ((BrowserFrame) layout.getComponent(0)).getSource()).getURL();
        assertEquals("Migration Setup", subApp.getCaption());
        // The URL carries an empty contextPath parameter, so it can be appended to base and
        // fetched as is.
        assertEquals("/.resources/migration-accelerator-module/webresources/setup.html?contextPath=", source);
        HttpResponse<String> setup = get(source);
        assertEquals(200, setup.statusCode());
        assertTrue(setup.body().contains("/.rest/migration-config"));
        // The module descriptor under META-INF must not be served through the resources path.
        assertEquals(404, get("/.resources/META-INF/magnolia/migration-accelerator-module.xml").statusCode());

        // The JSON mixes upper-case key names with camel-case sourceDomain, and the read-back
        // expects it under SOURCE_DOMAIN.
        HttpResponse<String> saved = CLIENT.send(HttpRequest.newBuilder(URI.create(base + "/.rest/migration-config"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"BROWSERLESS_API_KEY\":\"served-b\",\"OPENAI_API_KEY\":\"served-o\",\"sourceDomain\":\"served.example\"}"))
                .build(), HttpResponse.BodyHandlers.ofString());
        // The response body is passed as the failure message, so a failing save shows what the
        // server answered.
        assertEquals(200, saved.statusCode(), saved.body());
        String config = get("/.rest/migration-config").body();
        assertTrue(config.contains("\"BROWSERLESS_API_KEY\":\"served-b\""), config);
        assertTrue(config.contains("\"OPENAI_API_KEY\":\"served-o\""), config);
        assertTrue(config.contains("\"SOURCE_DOMAIN\":\"served.example\""), config);
    }

    @Test
    void servletAnswersItsPathsAndNotFoundForOthers() throws Exception {
        // The servlet answers both with and without the trailing slash.
        assertEquals("TestEndpointServlet is working!", get("/.migration-test").body());
        assertEquals("TestEndpointServlet is working!", get("/.migration-test/").body());
        assertTrue(get("/.migration-test/status").body().contains("\"status\": \"ok\""));
        assertEquals("pong", get("/.migration-test/ping").body());
        // Any other subpath gives 404.
        assertEquals(404, get("/.migration-test/other").statusCode());
    }

    @Test
    void diagnosticsListThisModuleFromItsDescriptor() throws Exception {
        assertTrue(get("/.rest/test/status").body().contains("\"status\":\"ok\""));
        assertEquals("pong", get("/.rest/test/ping").body());
        String modules = get("/.rest/test/modules").body();
        // Both the module's name and its display name are expected in the module list.
        assertTrue(modules.contains("\"name\":\"migration-accelerator-module\""), modules);
        assertTrue(modules.contains("\"displayName\":\"Migration Accelerator\""), modules);
        String components = get("/.rest/test/components").body();
        // A component with id "main" is expected, attributed to this module.
        assertTrue(components.contains("\"id\":\"main\""), components);
        assertTrue(components.contains("\"module\":\"migration-accelerator-module\""), components);
    }
}
