// Stand-in for Magnolia, the host program, not its code (see README).
package info.magnolia.module;

import info.magnolia.module.model.ModuleDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for Magnolia's module registry: the definitions read from the module descriptors.
 */
public class ModuleRegistry {

    private final List<ModuleDefinition> moduleDefinitions = new ArrayList<>();

    public void register(ModuleDefinition definition) {
        moduleDefinitions.add(definition);
    }

    public List<ModuleDefinition> getModuleDefinitions() {
        return moduleDefinitions;
    }
}
