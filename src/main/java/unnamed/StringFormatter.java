package unnamed;

import lib.dict.core.DictionaryHeader;

/**
 * Texts describing a dictionary.
 */
final class StringFormatter {

    private StringFormatter() {
    }

    /** The direction and the number of articles of the dictionary. */
    static String describe(DictionaryHeader h) {
        LangPair pair = new LangPair(h.getSourceLanguage(), h.getTargetLanguage());
        return Strings.format(Strings.get("shdd.about.activeDirection"), new String[]{pair.getDisplayName()})
                + "\n"
                + Strings.format(Strings.get("shdd.about.articles"), new String[]{String.valueOf(h.getWordCount())});
    }
}
