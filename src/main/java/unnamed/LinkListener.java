package unnamed;

import java.util.Hashtable;

/**
 * Receives the tags found by a TextBuffer.
 */
public interface LinkListener {

    void startTag(String name, Hashtable attributes);

    /**
     * Gets only the tag name. Attributes arrive with startTag alone.
     */
    void endTag(String name);
}
