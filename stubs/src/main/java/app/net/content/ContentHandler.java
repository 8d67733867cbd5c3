/* Stand-in for the maker's dictionary engine: receives an article token by token.
 * parse events: 0 start, 1 one run (attrs + 0-terminated chars), 2 end. Returning false stops the runs. */
package app.net.content;

import lib.dict.core.TextAttributes;

public interface ContentHandler {
    boolean parse(ContentRequest req, TextAttributes attrs, char[] text, int event, int index);

    void processEvent(int type, int[] data);

    boolean handleEvent(int type, int[] data);
}
