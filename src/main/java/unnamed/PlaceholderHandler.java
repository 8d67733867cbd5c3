/*
 * Declares an empty final Listener implementation with no members.
 */
package unnamed;

public final class PlaceholderHandler implements Listener {
}
