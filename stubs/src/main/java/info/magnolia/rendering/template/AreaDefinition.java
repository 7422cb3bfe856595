// Stand-in for Magnolia, the host program, not its code (see README).
package info.magnolia.rendering.template;

/**
 * Stands in for Magnolia's area definition: a template that is one named area of another.
 */
public class AreaDefinition extends TemplateDefinition {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
