// Stand-in for Magnolia, the host program, not its code (see README).
package info.magnolia.module.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for Magnolia's servlet definition of a module descriptor.
 */
public class ServletDefinition {

    private final String name;
    private final String className;
    private final List<String> mappings = new ArrayList<>();

    public ServletDefinition(String name, String className) {
        this.name = name;
        this.className = className;
    }

    public String getName() {
        return name;
    }

    public String getClassName() {
        return className;
    }

    public List<String> getMappings() {
        return mappings;
    }
}
