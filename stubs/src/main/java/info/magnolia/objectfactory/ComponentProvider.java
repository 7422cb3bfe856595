// Stand-in for Magnolia, the host program, not its code (see README).
package info.magnolia.objectfactory;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jakarta.inject.Inject;

/**
 * Stands in for Magnolia's component provider: holds the host's and the modules' components, each
 * created once on first use, and creates classes through their {@code @Inject} constructor.
 */
public class ComponentProvider {

    private final Map<Class<?>, Class<?>> implementations = new ConcurrentHashMap<>();
    private final Map<Class<?>, Object> instances = new ConcurrentHashMap<>();

    public ComponentProvider() {
        registerInstance(ComponentProvider.class, this);
    }

    public <T> void registerInstance(Class<T> type, T instance) {
        instances.put(type, instance);
    }

    public void registerImplementation(Class<?> type, Class<?> implementation) {
        implementations.put(type, implementation);
    }

    /**
     * The component of that type, or null when none is registered.
     */
    public synchronized <T> T getComponent(Class<T> type) {
        Object instance = instances.get(type);
        if (instance == null && implementations.containsKey(type)) {
            instance = newInstance(implementations.get(type));
            instances.put(type, instance);
        }
        return type.cast(instance);
    }

    /**
     * Creates the class through its {@code @Inject} constructor, each parameter taken from the
     * given ones by type, else resolved as a component; without one, through its no-argument
     * constructor.
     */
    public <T> T newInstance(Class<T> type, Object... parameters) {
        try {
            for (Constructor<?> constructor : type.getConstructors()) {
                if (constructor.isAnnotationPresent(Inject.class)) {
                    Class<?>[] parameterTypes = constructor.getParameterTypes();
                    Object[] arguments = new Object[parameterTypes.length];
                    for (int i = 0; i < parameterTypes.length; i++) {
                        arguments[i] = resolve(parameterTypes[i], parameters);
                    }
                    return type.cast(constructor.newInstance(arguments));
                }
            }
            return type.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not create " + type.getName(), e);
        }
    }

    private Object resolve(Class<?> type, Object[] parameters) {
        for (Object parameter : parameters) {
            if (type.isInstance(parameter)) {
                return parameter;
            }
        }
        return getComponent(type);
    }
}
