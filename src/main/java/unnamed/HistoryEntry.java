package unnamed;

import lib.dict.core.Dictionary;

public final class HistoryEntry {

    private String name;
    private Dictionary dictionary;
    private boolean modified = false;

    public final String getName() {
        return name;
    }

    public final void setName(String newName) {
        name = newName;
    }

    public final Dictionary getDictionary() {
        return dictionary;
    }

    public final void setDictionary(Dictionary newDictionary) {
        dictionary = newDictionary;
    }

    /**
     * The argument is ignored, so this only ever sets the flag and never clears it.
     */
    public final void markModified(boolean value) {
        modified = true;
    }

    /**
     * The dictionary is compared by identity and the name by value. hashCode uses the same three
     * fields, but it calls the dictionary's own hashCode, so the two agree only if that method is
     * consistent with identity.
     */
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        HistoryEntry that = (HistoryEntry) o;
        if (modified != that.modified) {
            return false;
        }
        if (dictionary != null ? dictionary != that.dictionary : that.dictionary != null) {
            return false;
        }
        if (name != null ? !name.equals(that.name) : that.name != null) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        int result;
        result = (name != null ? name.hashCode() : 0);
        result = 31 * result + (dictionary != null ? dictionary.hashCode() : 0);
        result = 31 * result + (modified ? 1 : 0);
        return result;
    }
}
