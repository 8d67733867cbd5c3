/* Stand-in for the maker's dictionary engine: helpers for 0-terminated char arrays. */
package lib.dict.core;

public final class TextUtil {
    private TextUtil() {
    }

    /** Exact compare up to the 0 terminator (or the array end); 0 when equal. */
    public static int compare(char[] a, char[] b) {
        for (int i = 0;; i++) {
            char x = i < a.length ? a[i] : 0;
            char y = i < b.length ? b[i] : 0;
            if (x != y) {
                return x - y;
            }
            if (x == 0) {
                return 0;
            }
        }
    }

    /** Index of the first 0, or chars.length. */
    public static int length(char[] chars) {
        int i = 0;
        while (i < chars.length && chars[i] != 0) {
            i++;
        }
        return i;
    }
}
