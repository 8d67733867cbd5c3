/*
 * Keeps a browsing history as a list with a cursor at the current entry; back and forward move the
 * cursor one step and return null at either end, and add discards any forward entries.
 */
package unnamed;

import java.util.Vector;

public final class History {

    private Vector items = new Vector();
    private int index;

    public final int size() {
        return items.size();
    }

    public final HistoryEntry back() {
        HistoryEntry item = null;
        if (index > 0) {
            item = (HistoryEntry) items.elementAt(index - 1);
            --index;
        }
        return item;
    }

    public final HistoryEntry forward() {
        HistoryEntry item = null;
        if ((index >= 0) && (index < items.size() - 1)) {
            item = (HistoryEntry) items.elementAt(index + 1);
            ++index;
        }
        return item;
    }

    /**
     * Drops the entries after the current one, then appends the entry and makes it current.
     */
    public final void add(HistoryEntry entry) {
        if (items.size() > 0) {
            // Skipped when empty, where index is 0 and setSize(1) would add a null slot; for
            // example [A,B,C] with B current becomes [A,B,D].
            items.setSize(index + 1);
        }
        items.addElement(entry);
        index = items.size() - 1;
    }

    public final void clear() {
        items.removeAllElements();
        index = 0;
    }
}
