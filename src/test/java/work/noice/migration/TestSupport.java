package work.noice.migration;

import com.sun.net.httpserver.HttpServer;

import info.magnolia.context.MgnlContext;
import info.magnolia.standin.MagnoliaStandIn;

import jakarta.ws.rs.core.Response;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.Session;

/**
 * Creates the module's classes as Magnolia does, through the stand-in's component provider, and
 * makes content and web sites for the tests.
 */
final class TestSupport {

    private TestSupport() {
    }

    static <T> T create(Class<T> type) throws Exception {
        return MagnoliaStandIn.boot().newInstance(type);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> entity(Response response) {
        return (Map<String, Object>) response.getEntity();
    }

    /**
     * A page of the website workspace, its missing parents made as pages; properties in pairs.
     */
    static Node page(String path, String template, Object... properties) throws Exception {
        Session session = MgnlContext.getJCRSession("website");
        Node node = session.getRootNode();
        for (String name : path.substring(1).split("/")) {
            node = node.hasNode(name) ? node.getNode(name) : node.addNode(name, "mgnl:page");
        }
        node.setProperty("mgnl:template", template);
        set(node, properties);
        session.save();
        return node;
    }

    /**
     * A component in the named area of a page or component, the area made when missing.
     */
    static Node component(Node parent, String area, String name, String template, Object... properties) throws Exception {
        Node areaNode = parent.hasNode(area) ? parent.getNode(area) : parent.addNode(area, "mgnl:area");
        Node component = areaNode.addNode(name, "mgnl:component");
        component.setProperty("mgnl:template", template);
        set(component, properties);
        parent.getSession().save();
        return component;
    }

    private static void set(Node node, Object... properties) throws Exception {
        for (int i = 0; i < properties.length; i += 2) {
            Object value = properties[i + 1];
            if (value instanceof String[]) {
                node.setProperty((String) properties[i], (String[]) value);
            } else if (value instanceof Boolean) {
                node.setProperty((String) properties[i], (Boolean) value);
            } else {
                node.setProperty((String) properties[i], String.valueOf(value));
            }
        }
    }

    /**
     * A web site on 127.0.0.1: each path answers its content type and body. Returns its base URL.
     */
    static String site(Map<String, String[]> pages) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String[] page = pages.get(exchange.getRequestURI().getPath());
            if (page == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = page[1].getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", page[0]);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }
}
