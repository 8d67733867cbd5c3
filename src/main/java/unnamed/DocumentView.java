package unnamed;

import lib.gui.core.RootCanvas;

/**
 * Shared state of the article being parsed: the entry it belongs to, how many tokens to skip
 * after an out-of-memory stop, and the last engine event.
 */
final class DocumentView {

    private static int skipCount;
    /**
     * Starting at -1 means the first prepare with any non-negative index resets the skip count.
     */
    private static int entry = -1;
    private static int lastType;
    private static int[] lastData;

    private DocumentView() {
    }

    static void setSkipCount(int count) {
        skipCount = count;
    }

    static int getSkipCount() {
        return skipCount;
    }

    /**
     * Records the entry whose article is being parsed. A skip count kept from an out-of-memory
     * stop belongs to its own entry, so another entry starts from its first token.
     */
    static void prepare(int entryIndex) {
        if (entryIndex != entry) {
            skipCount = 0;
        }
        entry = entryIndex;
    }

    /**
     * Only the latest event is kept. Each post overwrites the previous type and data.
     */
    static void post(int type, int[] data) {
        lastType = type;
        lastData = data;
    }

    /** Stores the event; returns false as no event is handled here. */
    static boolean dispatch(int type, int[] data) {
        post(type, data);
        return false;
    }

    static void repaint() {
        RootCanvas canvas = AppController.getCanvas();
        // Without a canvas there is nothing to refresh.
        if (canvas != null) {
            canvas.refresh();
        }
    }
}
