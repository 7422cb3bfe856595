/*
 * Shows a configured HTML page inside a Magnolia sub-app by embedding it in a full-size frame. The
 * constructor builds the margin-free layout and an empty frame. start then reads the descriptor's
 * htmlPath, falling back to the bundled setup page, resolves it against the servlet context path,
 * appends that context path as a query parameter and points the frame there. The class is its own
 * view: start and getView return it, and the layout is its Vaadin component.
 */
package work.noice.migration.ui;

import com.vaadin.server.ExternalResource;
import com.vaadin.server.VaadinService;
import com.vaadin.ui.BrowserFrame;
import com.vaadin.ui.Component;
import com.vaadin.ui.VerticalLayout;

import info.magnolia.ui.api.app.SubApp;
import info.magnolia.ui.api.app.SubAppContext;
import info.magnolia.ui.api.location.Location;
import info.magnolia.ui.api.view.View;

import jakarta.inject.Inject;

public class MigrationBrowserSubApp implements SubApp, View {

    private final SubAppContext subAppContext;
    private final VerticalLayout layout;
    private final BrowserFrame frame;

    @Inject
    public MigrationBrowserSubApp(SubAppContext subAppContext) {
        this.subAppContext = subAppContext;

        this.layout = new VerticalLayout();
        this.layout.setSizeFull();
        this.layout.setMargin(false);
        this.layout.setSpacing(false);

        this.frame = new BrowserFrame();
        this.frame.setSizeFull();
        this.layout.addComponent(frame);
    }

    @Override
    public View start(Location location) {
        // The cast requires a MigrationBrowserSubAppDescriptor; any other descriptor type throws
        // ClassCastException here.
        final MigrationBrowserSubAppDescriptor descriptor =
                (MigrationBrowserSubAppDescriptor) subAppContext.getSubAppDescriptor();

        final String htmlPath;
        final String configuredPath = descriptor.getHtmlPath();
        if (configuredPath == null || configuredPath.length() == 0) {
            htmlPath = ".resources/migration-accelerator-module/webresources/setup.html";
        } else {
            htmlPath = configuredPath;
        }

        // Outside a Vaadin request the context path is empty, so relative paths resolve against
        // the server root.
        final String contextPath =
                VaadinService.getCurrentRequest() == null ? "" : VaadinService.getCurrentRequest().getContextPath();

        final String resolvedPath;
        // With context "/author", "/author/x.html" is kept, "/x.html" and "x.html" both become
        // "/author/x.html". Any value starting with "http" passes unchanged. With an empty context
        // the test is just "/", so every absolute path is kept as given.
        if (htmlPath.startsWith(contextPath + "/") || htmlPath.startsWith("http")) {
            resolvedPath = htmlPath;
        } else if (htmlPath.startsWith("/")) {
            resolvedPath = contextPath + htmlPath;
        } else {
            resolvedPath = contextPath + "/" + htmlPath;
        }

        final String separator;
        // An existing query gets the parameter added, so "/author/p.html?a=1" becomes
        // "/author/p.html?a=1&contextPath=/author".
        if (resolvedPath.indexOf('?') >= 0) {
            separator = "&";
        } else {
            separator = "?";
        }

        frame.setSource(new ExternalResource(resolvedPath + separator + "contextPath=" + contextPath));
        return this;
    }

    @Override
    public String getCaption() {
        return subAppContext.getSubAppDescriptor().getLabel();
    }

    @Override
    public void locationChanged(Location location) {
    }

    @Override
    public Component asVaadinComponent() {
        return layout;
    }

    @Override
    public String getSubAppId() {
        return subAppContext.getSubAppId();
    }

    @Override
    public boolean supportsLocation(Location location) {
        // Every location is accepted, and locationChanged ignores it, so navigation never reloads
        // the frame.
        return true;
    }

    @Override
    public boolean isCloseable() {
        return subAppContext.getSubAppDescriptor().isClosable();
    }

    @Override
    public void stop() {
    }

    @Override
    public View getView() {
        return this;
    }
}
