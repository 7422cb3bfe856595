// Stand-in for Magnolia, the host program, not its code (see README).
package info.magnolia.standin;

import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.vaadin.server.VaadinServlet;

import info.magnolia.context.MgnlContext;
import info.magnolia.module.ModuleRegistry;
import info.magnolia.module.model.ComponentsDefinition;
import info.magnolia.module.model.ModuleDefinition;
import info.magnolia.module.model.ServletDefinition;
import info.magnolia.objectfactory.ComponentProvider;
import info.magnolia.objectfactory.Components;
import info.magnolia.rendering.template.AreaDefinition;
import info.magnolia.rendering.template.TemplateDefinition;
import info.magnolia.rendering.template.registry.TemplateDefinitionRegistry;
import info.magnolia.ui.api.app.SubApp;
import info.magnolia.ui.api.app.SubAppContext;
import info.magnolia.ui.api.app.SubAppDescriptor;

import jakarta.servlet.Servlet;
import jakarta.ws.rs.ext.ContextResolver;

import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.MimeTypes;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.util.Callback;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.yaml.snakeyaml.Yaml;

/**
 * Stands in for Magnolia, the host program: builds the stand-in registries from the modules'
 * descriptors and YAML files on the classpath and serves the modules over HTTP on 127.0.0.1:
 * REST endpoints under /.rest, descriptor servlets at their mappings, web resources under
 * /.resources and the admin app at /.magnolia/admincentral.
 */
public final class MagnoliaStandIn {

    private static final Logger log = LoggerFactory.getLogger(MagnoliaStandIn.class);
    private static final String DESCRIPTOR_DIR = "META-INF/magnolia";
    private static final ObjectMapper JSON = JsonMapper.builder().enable(MapperFeature.USE_STD_BEAN_NAMING).build();

    private static ComponentProvider provider;

    private MagnoliaStandIn() {
    }

    public static void main(String[] args) throws Exception {
        Server server = start(Integer.getInteger("magnolia.port", 8080));
        log.info("Magnolia stand-in ready: http://127.0.0.1:{}/.magnolia/admincentral", ((ServerConnector) server.getConnectors()[0]).getLocalPort());
        server.join();
    }

    /**
     * Registers the host's components and, from each module descriptor, the module, its components,
     * its workspaces and its templates. Runs once.
     */
    public static synchronized ComponentProvider boot() throws Exception {
        if (provider != null) {
            return provider;
        }
        ComponentProvider components = new ComponentProvider();
        ModuleRegistry moduleRegistry = new ModuleRegistry();
        TemplateDefinitionRegistry templateRegistry = new TemplateDefinitionRegistry();
        components.registerInstance(ModuleRegistry.class, moduleRegistry);
        components.registerInstance(TemplateDefinitionRegistry.class, templateRegistry);
        Components.setComponentProvider(components);

        for (String descriptor : listResources(DESCRIPTOR_DIR)) {
            if (!descriptor.endsWith(".xml")) {
                continue;
            }
            ModuleDefinition module = readDescriptor(descriptor);
            moduleRegistry.register(module);
            // The id of each components block is ignored, so every block goes into this one
            // provider, unlike Magnolia, which keeps a separate container per id, such as main.
            for (ComponentsDefinition definition : module.getComponents()) {
                for (Map.Entry<String, String> component : definition.getImplementationsByType().entrySet()) {
                    components.registerImplementation(Class.forName(component.getKey()), Class.forName(component.getValue()));
                }
            }
            for (String workspace : module.getWorkspaces()) {
                MgnlContext.getJCRSession(workspace);
            }
            String templatesDir = module.getName() + "/templates/";
            for (String file : listResources(templatesDir)) {
                if (file.endsWith(".yaml")) {
                    templateRegistry.register(readTemplate(module.getName() + ":" + file.substring(templatesDir.length(), file.length() - 5), file));
                }
            }
            URL moduleDir = loader().getResource(module.getName());
            if (System.getProperty("magnolia.resources.dir") == null && moduleDir != null && "file".equals(moduleDir.getProtocol())) {
                System.setProperty("magnolia.resources.dir", Paths.get(moduleDir.toURI()).getParent().toString());
            }
        }
        provider = components;
        return provider;
    }

    /**
     * Starts the server on 127.0.0.1; port 0 takes a free one.
     */
    public static Server start(int port) throws Exception {
        ComponentProvider components = boot();
        if (System.getProperty("migration.browserless.url") == null) {
            System.setProperty("migration.browserless.url", BrowserlessStandIn.start());
        }
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        ContextHandlerCollection contexts = new ContextHandlerCollection();

        ResourceConfig rest = new ResourceConfig();
        rest.register(new ObjectMapperResolver());
        ModuleRegistry moduleRegistry = components.getComponent(ModuleRegistry.class);
        for (ModuleDefinition module : moduleRegistry.getModuleDefinitions()) {
            for (String file : listResources(module.getName() + "/restEndpoints")) {
                Map<String, Object> definition = readYaml(file);
                rest.register(components.newInstance(Class.forName(String.valueOf(definition.get("implementationClass")))));
            }
            for (ServletDefinition servlet : module.getServlets()) {
                for (String mapping : servlet.getMappings()) {
                    ServletContextHandler context = new ServletContextHandler(mapping.replaceAll("/\\*$", ""));
                    context.setAllowNullPathInContext(true);
                    context.addServlet(new ServletHolder(servlet.getName(),
                            (Servlet) components.newInstance(Class.forName(servlet.getClassName()))), "/*");
                    contexts.addHandler(context);
                }
            }
        }
        ServletContextHandler restContext = new ServletContextHandler("/.rest");
        restContext.addServlet(new ServletHolder(new ServletContainer(rest)), "/*");
        contexts.addHandler(restContext);
        contexts.addHandler(new ContextHandler(new ClasspathResources(), "/.resources"));

        // Admincentral opens here with no login and goes straight into one sub-app, while
        // Magnolia's admincentral asks for a login first and lets the user pick among the apps.
        org.eclipse.jetty.ee8.servlet.ServletContextHandler admincentral = new org.eclipse.jetty.ee8.servlet.ServletContextHandler(
                org.eclipse.jetty.ee8.servlet.ServletContextHandler.SESSIONS);
        admincentral.setContextPath("/");
        org.eclipse.jetty.ee8.servlet.ServletHolder vaadin = new org.eclipse.jetty.ee8.servlet.ServletHolder(VaadinServlet.class);
        vaadin.setInitParameter("UI", AdmincentralUI.class.getName());
        vaadin.setInitParameter("productionMode", "true");
        admincentral.addServlet(vaadin, "/.magnolia/admincentral/*");
        admincentral.addServlet(vaadin, "/VAADIN/*");
        contexts.addHandler(admincentral.get());

        server.setHandler(new Handler.Wrapper(contexts) {
            @Override
            public boolean handle(Request request, Response response, Callback callback) throws Exception {
                try {
                    return super.handle(request, response, callback);
                } finally {
                    MgnlContext.release();
                }
            }
        });
        server.start();
        return server;
    }

    /**
     * The sub-app of the first app definition, created as admincentral creates it: its
     * descriptor filled from the app's YAML, and a context that hands that descriptor out.
     */
    @SuppressWarnings("unchecked")
    public static SubApp createSubApp() throws Exception {
        ComponentProvider components = boot();
        // Only the first sub-app of the first app file is built, and the rest are skipped, while
        // Magnolia builds each app's sub-apps as the user opens them.
        for (ModuleDefinition module : components.getComponent(ModuleRegistry.class).getModuleDefinitions()) {
            for (String file : listResources(module.getName() + "/apps")) {
                Map<String, Object> subApps = (Map<String, Object>) readYaml(file).get("subApps");
                for (Map.Entry<String, Object> entry : subApps.entrySet()) {
                    Map<String, Object> properties = new LinkedHashMap<>((Map<String, Object>) entry.getValue());
                    Class<?> descriptorClass = Class.forName(String.valueOf(properties.remove("class")));
                    SubAppDescriptor descriptor = (SubAppDescriptor) JSON.convertValue(properties, descriptorClass);
                    SubAppContext context = new SubAppContext() {
                        @Override
                        public SubAppDescriptor getSubAppDescriptor() {
                            return descriptor;
                        }

                        @Override
                        public String getSubAppId() {
                            return entry.getKey();
                        }
                    };
                    return components.newInstance(descriptor.getSubAppClass(), context);
                }
            }
        }
        throw new IllegalStateException("No app definition found");
    }

    private static ModuleDefinition readDescriptor(String resource) throws Exception {
        Element root;
        try (InputStream in = loader().getResourceAsStream(resource)) {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        }
        ModuleDefinition module = new ModuleDefinition();
        module.setName(text(root, "name"));
        module.setDisplayName(text(root, "displayName"));
        module.setDescription(text(root, "description"));
        module.setClassName(text(root, "class"));
        module.setVersion(text(root, "version"));
        for (Element components : children(root, "components")) {
            ComponentsDefinition definition = new ComponentsDefinition(text(components, "id"));
            for (Element component : children(components, "component")) {
                definition.getImplementationsByType().put(text(component, "type"), text(component, "implementation"));
            }
            module.getComponents().add(definition);
        }
        for (Element servlets : children(root, "servlets")) {
            for (Element servlet : children(servlets, "servlet")) {
                ServletDefinition definition = new ServletDefinition(text(servlet, "name"), text(servlet, "class"));
                for (Element mappings : children(servlet, "mappings")) {
                    for (Element mapping : children(mappings, "mapping")) {
                        definition.getMappings().add(mapping.getTextContent().trim());
                    }
                }
                module.getServlets().add(definition);
            }
        }
        NodeList workspaces = root.getElementsByTagName("workspace");
        for (int i = 0; i < workspaces.getLength(); i++) {
            module.getWorkspaces().add(workspaces.item(i).getTextContent().trim());
        }
        return module;
    }

    @SuppressWarnings("unchecked")
    private static TemplateDefinition readTemplate(String id, String file) throws Exception {
        TemplateDefinition template = new TemplateDefinition();
        template.setId(id);
        // Only the area names are read; every other key of the template's YAML and of each area is
        // dropped, while Magnolia's registry keeps the whole definition.
        Object areas = readYaml(file).get("areas");
        if (areas instanceof Map) {
            for (String name : ((Map<String, Object>) areas).keySet()) {
                AreaDefinition area = new AreaDefinition();
                area.setId(id + "/" + name);
                area.setName(name);
                template.getAreas().put(name, area);
            }
        }
        return template;
    }

    private static Map<String, Object> readYaml(String resource) throws Exception {
        try (InputStream in = loader().getResourceAsStream(resource)) {
            Map<String, Object> yaml = new Yaml().load(in);
            return yaml == null ? Collections.emptyMap() : yaml;
        }
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> elements = new ArrayList<>();
        for (org.w3c.dom.Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && tag.equals(child.getNodeName())) {
                elements.add((Element) child);
            }
        }
        return elements;
    }

    private static String text(Element parent, String tag) {
        List<Element> elements = children(parent, tag);
        return elements.isEmpty() ? null : elements.get(0).getTextContent().trim();
    }

    /**
     * The classpath resources below a folder, from class folders and jars, in name order.
     */
    static List<String> listResources(String dir) throws Exception {
        List<String> names = new ArrayList<>();
        Enumeration<URL> roots = loader().getResources(dir);
        while (roots.hasMoreElements()) {
            URI uri = roots.nextElement().toURI();
            if ("jar".equals(uri.getScheme())) {
                try (FileSystem jar = FileSystems.newFileSystem(uri, Collections.emptyMap())) {
                    collect(jar.getPath(dir), dir, names);
                }
            } else {
                collect(Paths.get(uri), dir, names);
            }
        }
        Collections.sort(names);
        return names;
    }

    private static void collect(Path folder, String dir, List<String> names) throws Exception {
        try (Stream<Path> files = Files.walk(folder)) {
            files.filter(Files::isRegularFile)
                    .forEach(file -> names.add(dir.replaceAll("/$", "") + "/" + folder.relativize(file).toString().replace('\\', '/')));
        }
    }

    private static ClassLoader loader() {
        return MagnoliaStandIn.class.getClassLoader();
    }

    /**
     * Jackson as the REST endpoints read and write JSON: upper-case accessor names such as
     * setBROWSERLESS_API_KEY keep their case.
     */
    public static class ObjectMapperResolver implements ContextResolver<ObjectMapper> {
        @Override
        public ObjectMapper getContext(Class<?> type) {
            return JSON;
        }
    }

    /**
     * Serves a module's web resources, /.resources/{module}/webresources/..., from the classpath.
     */
    private static class ClasspathResources extends Handler.Abstract {
        @Override
        public boolean handle(Request request, Response response, Callback callback) throws Exception {
            String path = Request.getPathInContext(request);
            // Resources come only from the classpath, while Magnolia also looks in light modules
            // on disk and in the resources workspace.
            URL resource = path.matches("/[^/]+/webresources/.+") && !path.contains("..") ? loader().getResource(path.substring(1)) : null;
            if (resource == null) {
                Response.writeError(request, response, callback, 404);
                return true;
            }
            byte[] content;
            try (InputStream in = resource.openStream()) {
                content = in.readAllBytes();
            }
            String type = MimeTypes.DEFAULTS.getMimeByExtension(path);
            response.getHeaders().put(HttpHeader.CONTENT_TYPE, type == null ? "application/octet-stream" : type);
            response.write(true, ByteBuffer.wrap(content), callback);
            return true;
        }
    }
}
