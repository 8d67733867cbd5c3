/* Stand-in for the maker's dictionary engine: the header record of one dictionary direction. */
package lib.dict.core;

public class DictionaryHeader {
    final int source, target, id, wordCount, infoCount, pageCount;
    final String title;

    DictionaryHeader(int source, int target, int id, int wordCount, int infoCount, int pageCount, String title) {
        this.source = source;
        this.target = target;
        this.id = id;
        this.wordCount = wordCount;
        this.infoCount = infoCount;
        this.pageCount = pageCount;
        this.title = title;
    }

    /** Packed 4-letter code of the headwords' language (e.g. "ital"). */
    public int getSourceLanguage() {
        return source;
    }

    /** Packed 4-letter code of the translations' language. */
    public int getTargetLanguage() {
        return target;
    }

    public int getWordCount() {
        return wordCount;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
