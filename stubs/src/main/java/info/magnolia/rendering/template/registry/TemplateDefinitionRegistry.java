// Stand-in for Magnolia, the host program, not its code (see README).
package info.magnolia.rendering.template.registry;

import info.magnolia.registry.RegistrationException;
import info.magnolia.rendering.template.TemplateDefinition;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for Magnolia's template registry: the template definitions by id.
 */
public class TemplateDefinitionRegistry {

    private final Map<String, TemplateDefinition> definitions = new ConcurrentHashMap<>();

    public void register(TemplateDefinition definition) {
        definitions.put(definition.getId(), definition);
    }

    public TemplateDefinition getTemplateDefinition(String id) throws RegistrationException {
        TemplateDefinition definition = definitions.get(id);
        if (definition == null) {
            throw new RegistrationException("No template definition registered for id: " + id);
        }
        return definition;
    }
}
