/* Stand-in for the maker's dictionary engine: one direction of a dictionary; holds that direction's loaded header,
 * page index and last word page. */
package lib.dict.core;

public class DictionaryPart {
    private final String code;
    DictionaryHeader header;
    int[] pageFirst;      // index of the first word of each page
    char[][] pageKeys;    // first headword of each page
    int cachedPage = -1;  // the last word page read
    char[][] words;
    int[] articleRecord, articleOffset;

    public DictionaryPart(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    void clear() {
        header = null;
        pageFirst = null;
        pageKeys = null;
        cachedPage = -1;
        words = null;
        articleRecord = articleOffset = null;
    }
}
