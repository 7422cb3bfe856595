// Stand-in for Magnolia, the host program, not its code (see README).
package info.magnolia.registry;

/**
 * Stands in for Magnolia's registry exception: a definition is not registered.
 */
public class RegistrationException extends Exception {

    public RegistrationException(String message) {
        super(message);
    }
}
