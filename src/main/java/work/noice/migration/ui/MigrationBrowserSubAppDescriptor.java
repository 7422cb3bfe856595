package work.noice.migration.ui;

import info.magnolia.ui.api.app.registry.ConfiguredSubAppDescriptor;

/**
 * Descriptor of the migration browser sub-app: the page its frame shows. An empty htmlPath opens
 * the bundled setup page.
 */
public class MigrationBrowserSubAppDescriptor extends ConfiguredSubAppDescriptor {

    private String htmlPath;

    public String getHtmlPath() {
        return htmlPath;
    }

    public void setHtmlPath(String htmlPath) {
        this.htmlPath = htmlPath;
    }
}
