// Stand-in for Magnolia, the host program, not its code (see README).
package info.magnolia.rendering.template;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for Magnolia's template definition: an id and its areas by name.
 */
public class TemplateDefinition {

    private String id;
    private final Map<String, AreaDefinition> areas = new LinkedHashMap<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Map<String, AreaDefinition> getAreas() {
        return areas;
    }
}
