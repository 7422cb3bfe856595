// Stand-in for Magnolia, the host program, not its code (see README).
package info.magnolia.ui.api.location;

/**
 * Stands in for Magnolia's location: where the user navigated to in admincentral.
 */
public interface Location {
}
