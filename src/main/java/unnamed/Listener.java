package unnamed;

/**
 * Marker for the objects an article parser attaches to the words of a tag (links, labels, tables).
 */
public interface Listener {
}
