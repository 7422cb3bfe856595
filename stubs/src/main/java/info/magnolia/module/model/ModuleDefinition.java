// Stand-in for Magnolia, the host program, not its code (see README).
package info.magnolia.module.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for Magnolia's module definition: what a module descriptor declares.
 */
public class ModuleDefinition {

    private String name;
    private String displayName;
    private String description;
    private String className;
    /**
     * The version is plain text here, while Magnolia's ModuleDefinition holds a parsed Version
     * object.
     */
    private String version;
    private final List<ComponentsDefinition> components = new ArrayList<>();
    private final List<ServletDefinition> servlets = new ArrayList<>();
    private final List<String> workspaces = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public List<ComponentsDefinition> getComponents() {
        return components;
    }

    public List<ServletDefinition> getServlets() {
        return servlets;
    }

    public List<String> getWorkspaces() {
        return workspaces;
    }
}
