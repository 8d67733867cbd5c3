/*
 * Holds a source and a target Language, built from a code string, numeric codes, names, two
 * Language objects or a stream. matches and equals compare each side through isSameLanguage, and
 * hashCode mixes both sides' hashes. write and read store the source first and then the target, so
 * a written pair reads back in the same order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class LangPair {
    private Language source;
    private Language target;

    /**
     * Three lengths are parsed: 5 takes two-letter codes at 0-1 and 3-4 (index 2 skipped, as in
     * "en-ru"), 8 takes two four-character codes back to back, and 9 takes four-character codes
     * with index 4 skipped. Any other length leaves both sides null.
     */
    public LangPair(String input) {
        if (input.length() == 5) {
            source = new Language(input.substring(0, 2));
            target = new Language(input.substring(3, 5));
        } else if (input.length() == 8) {
            source = new Language(input.substring(0, 4));
            target = new Language(input.substring(4, 8));
        } else if (input.length() == 9) {
            source = new Language(input.substring(0, 4));
            target = new Language(input.substring(5, 9));
        }
    }

    public LangPair(Language source, Language target) {
        this.source = source;
        this.target = target;
    }

    public LangPair(int sourceCodeValue, int targetCodeValue) {
        source = new Language(sourceCodeValue);
        target = new Language(targetCodeValue);
    }

    public LangPair(String sourceName, String targetName) {
        source = new Language(sourceName, false);
        target = new Language(targetName, false);
    }

    public final boolean matches(LangPair other) {
        return source.isSameLanguage(other.source)
                && target.isSameLanguage(other.target);
    }

    /**
     * Joins the two short names localized for "it" with a hyphen.
     */
    public final String getDisplayName() {
        if ("it".length() > 0) {
            return new StringBuffer().append(source.getLocalizedShortName("it")).append("-").append(target.getLocalizedShortName("it")).toString();
        }

        return new StringBuffer().append(source.getShortName()).append("-").append(target.getShortName()).toString();
    }

    public final String getLocalizedName() {
        return new StringBuffer().append(source.getLocalizedName()).append("-").append(target.getLocalizedName()).toString();
    }

    public final LangPair reverse() {
        // Swaps the sides but reuses the same Language objects, so no language data is copied.
        return new LangPair(target, source);
    }

    public final void write(DataOutputStream stream) throws IOException {
        source.write(stream);
        target.write(stream);
    }

    public static LangPair read(DataInputStream stream) throws IOException {
        // Java evaluates arguments left to right, so the first read becomes the source, matching
        // the order write uses.
        return new LangPair(Language.read(stream), Language.read(stream));
    }

    public final Language getSource() {
        return source;
    }

    public final Language getTarget() {
        return target;
    }

    public final boolean equals(Object obj) {
        LangPair other = (LangPair) obj;
        return other.source.isSameLanguage(source)
                && other.target.isSameLanguage(target);
    }

    /** Equal pairs hash alike, as equals compares only the two languages. */
    public final int hashCode() {
        return source.hashCode() * 31 + target.hashCode();
    }

    public final String toString() {
        // Joins each side's getCode with a hyphen, the same layout getDisplayName gives for short
        // names.
        return new StringBuffer().append(source.getCode()).append("-").append(target.getCode()).toString();
    }
}
