package unnamed;

import lib.dict.core.DictionaryHeader;

/**
 * Texts describing a dictionary.
 */
final class StringFormatter {

    private StringFormatter() {
    }

    /** The direction and the number of articles of the dictionary. */
    static String describe(DictionaryHeader header) {
        // The header's source and target languages form the pair whose display name fills in the
        // direction line.
        LangPair pair = new LangPair(header.getSourceLanguage(), header.getTargetLanguage());
        // A key missing from the table is used as its own pattern, so that line would show the key
        // text.
        return Strings.format(Strings.get("shdd.about.activeDirection"), new String[]{pair.getDisplayName()})
                + "\n"
                + Strings.format(Strings.get("shdd.about.articles"), new String[]{String.valueOf(header.getWordCount())});
    }
}
