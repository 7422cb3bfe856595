// Stand-in for Magnolia, the host program, not its code (see README).
package info.magnolia.module.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for Magnolia's components block of a module descriptor: its id and its components,
 * each type mapped to its implementation class name.
 */
public class ComponentsDefinition {

    private final String id;
    private final Map<String, String> implementationsByType = new LinkedHashMap<>();

    public ComponentsDefinition(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public Map<String, String> getImplementationsByType() {
        return implementationsByType;
    }

    @Override
    public String toString() {
        return "ComponentsDefinition{id=" + id + ", components=" + implementationsByType + "}";
    }
}
