package unnamed;

/**
 * An entry of the recent list. Two entries are the same when their language pairs are.
 */
final class RecentItem {

    private final String title;
    private final LangPair dictionary;

    RecentItem(String title, LangPair dictionary) {
        this.title = title;
        this.dictionary = dictionary;
    }

    String getTitle() {
        return title;
    }

    LangPair getDictionary() {
        return dictionary;
    }

    /**
     * Only the language pair is compared, so titles never matter. A null pair equals only another
     * null pair.
     */
    public boolean equals(Object o) {
        if (!(o instanceof RecentItem)) {
            return false;
        }
        LangPair other = ((RecentItem) o).dictionary;
        if (dictionary == null || other == null) {
            return dictionary == other;
        }
        return dictionary.equals(other);
    }

    public int hashCode() {
        // Matches equals, since all entries with a null pair are equal to each other.
        if (dictionary == null) {
            return 0;
        }
        // Language hashes by its table row, as LangPair.equals compares
        return 31 * dictionary.getSource().hashCode() + dictionary.getTarget().hashCode();
    }
}
