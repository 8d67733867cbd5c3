/*
 * Package-private Listener implementation that declares no members of its own.
 */
package unnamed;

final class Stub implements Listener {
}
