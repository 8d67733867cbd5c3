/*
 * Identifies one row of a fixed static language table and answers names, codes and a character map
 * from it. A row holds an English name, a four-letter code and a two-letter ISO code, and may add
 * a native name and a character map. Constructors find the row by any of the three codes, and all
 * queries, equality and hashing go through that row index. The four-letter code is also packed
 * into an int, one byte per char with the first char highest, which the int constructor and
 * unpackCode reverse. Only the four-letter code is serialized, and reading it back falls back to a
 * default row when the code is unknown.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Language {
    /**
     * Packed form of the chosen row's four-letter code. It is taken from the table, so an unknown
     * input yields the fallback row's code rather than the input's.
     */
    private int codeValue;
    /**
     * Rows have three to five columns, so reads of column 3 or 4 check the row length first.
     */
    private static final String[][] languages;
    /**
     * Row index into languages; each constructor leaves it at a valid row, never -1.
     */
    private int index;

    public final boolean isSameLanguage(Language lang) {
        return lang.index == index;
    }

    public final String getShortName() {
        // First three letters of the English name, e.g. Ger for German; every English name in the
        // table has at least four letters.
        return languages[index][0].substring(0, 3);
    }

    public final String getLocalizedShortName(String uiLanguage) {
        // A short-name translation that still starts with shdd is treated as missing, and the
        // first three characters of the translated full name are used instead.
        String name = getName();
        String shortName = Strings.translate("shdd.lang.short." + name, uiLanguage);
        if (shortName.startsWith("shdd")) {
            return Strings.translate("shdd.lang." + name, uiLanguage).substring(0, 3);
        }
        return shortName;
    }

    public final String getIsoCode() {
        return languages[index][2];
    }

    public final String getCode() {
        return languages[index][1];
    }

    public final String getName() {
        return languages[index][0];
    }

    public final String getCharMap() {
        // Rows without a fifth column, such as Russian, Japanese or Greek, fall back to the
        // character map of row 0.
        if (languages[index].length < 5) {
            return languages[0][4];
        }
        return languages[index][4];
    }

    public final String getLocalizedName() {
        String name;
        // A result starting with shdd counts as untranslated, and the English name is returned.
        if ((name = Strings.get("shdd.lang." + getName())).startsWith("shdd")) {
            return getName();
        }
        return name;
    }

    public final String getNativeName() {
        // A missing or empty native name falls back to the English name, e.g. Croatian yields
        // Croatian.
        if (languages[index].length < 4 || languages[index][3].length() == 0) {
            return languages[index][0];
        }
        return languages[index][3];
    }

    /**
     * Needs at least four characters, or getChars throws. Example: engl packs to 0x65 << 24 + 0x6E
     * << 16 + 0x67 << 8 + 0x6C = 0x656E676C. Characters above 0xFF are not masked and spill into
     * the neighbouring byte.
     */
    public static int packCode(String code) {
        char[] chars = new char[4];
        code.getChars(0, 4, chars, 0);

        return (chars[3] + ((chars[2] << 8) + ((chars[1] << 16) + (chars[0] << 24))));
    }

    public Language(String code) {
        this(code, true);
    }

    public Language(String code, boolean useDefault) {
        int column;
        // The code's length picks the column: 2 matches the ISO code, 4 the four-letter code, and
        // any other length the English name.
        if (code.length() == 2) {
            column = 2;
        } else {
            if (code.length() == 4) {
                column = 1;
            } else {
                column = 0;
            }
        }

        index = -1;
        for (int i = 0; i < languages.length; ++i) {
            if (code.equals(languages[i][column])) {
                index = i;
                break;
            }
        }

        // An unknown code throws when useDefault is false. Otherwise row 0 is used, or, when
        // Strings offers exactly one UI language, the row whose ISO code is en.
        if (index == -1) {
            if (useDefault == false) {
                throw new IllegalArgumentException("can't find lang " + code);
            }
            index = 0;
            if (Strings.getAvailableLanguages().length == 1) {
                for (int i = 0; i < languages.length; ++i) {
                    if (languages[i][2].equals("en")) {
                        index = i;
                        break;
                    }
                }
            }
        }
        codeValue = packCode(languages[index][1]);
    }

    /**
     * Inverse of packCode: each byte becomes one char, top byte first, so 0x656E676C unpacks to
     * engl.
     */
    public static String unpackCode(int value) {
        char v1 = (char) (value & 0xff);
        char v2 = (char) ((value >>> 8) & 0xff);
        char v3 = (char) ((value >>> 16) & 0xff);
        char v4 = (char) ((value & 0xff000000) >>> 24);
        StringBuffer sb = new StringBuffer(4);
        sb.append(v4);
        sb.append(v3);
        sb.append(v2);
        sb.append(v1);
        return sb.toString();
    }

    /**
     * Unpacks like unpackCode, then matches only the four-letter column; an unknown value falls
     * back to row 0 without the en search of the string constructor.
     */
    public Language(int value) {
        char v1 = (char) (value & 0xff);
        char v2 = (char) ((value >>> 8) & 0xff);
        char v3 = (char) ((value >>> 16) & 0xff);
        char v4 = (char) ((value & 0xff000000) >>> 24);
        StringBuffer sb = new StringBuffer(4);
        sb.append(v4);
        sb.append(v3);
        sb.append(v2);
        sb.append(v1);
        String code = sb.toString();

        index = -1;
        for (int i = 0; i < languages.length; ++i) {
            if (code.equals(languages[i][1])) {
                index = i;
                break;
            }
        }
        if (index == -1) {
            index = 0;
        }
        codeValue = packCode(languages[index][1]);
    }

    public final void write(DataOutputStream out) throws IOException {
        // Only the four-letter code is written; read passes it to the defaulting constructor, so
        // an unknown code reads back as a fallback row instead of failing.
        out.writeUTF(getCode());
    }

    public static Language read(DataInputStream in) throws IOException {
        return new Language(in.readUTF());
    }

    public final int getCodeValue() {
        return codeValue;
    }

    public final boolean equals(Object o) {
        // Two instances are equal exactly when they point at the same row, whichever code built
        // them; hashCode returns that row index to agree with this.
        if (this == o) return true;
        if (o == null ||
                getClass() != o.getClass()) return false;

        Language language = (Language) o;

        if (index != language.index) return false;

        return true;
    }

    public final int hashCode() {
        return index;
    }

    static {
        // Column order is English name, four-letter code, ISO code, native name, character map.
        // Lookups stop at the first matching row, and row 0 serves as the fallback for unknown
        // codes and missing maps.
        languages = new String[][]{
                {"English", "engl", "en", "English", "»|abc|def|ghi|jkl|mno|pqrs|tuv|wxyz"},
                {"German", "germ", "de", "Deutsch", "»|abcä|def|ghi|jkl|mnoö|pqrsß|tuvü|wxyz"},
                {"French", "fren", "fr", "Français", "»|abcàâç|deféèê|ghiîї|jkl|mnoô|pqrs|tuvùû|wxyz"},
                {"Spanish", "span", "es", "Español", "»|abcá|defé|ghií|jkl|mnoñó|pqrs|tuvúü|wxyz"},
                {"Russian", "russ", "ru", "Русский"},
                {"Italian", "ital", "it", "Italiano", "»|abcà|defè|ghiì|jkl|mnoò|pqrs|tuvù|wxyz"},
                {"Dutch", "dutc", "nl", "Nederlands", "»|abc|def|ghi|jkl|mno|pqrs|tuv|wxyz"},
                {"Japanese", "japa", "ja"},
                {"Croatian", "croa", "hr", "", "»|abcčć|dđef|ghi|jkl|mno|pqrsš|tuv|wxyzž"},
                {"Czech", "czec", "cs", "Čeština", "»|abcáč|defďéě|ghií|jkl|mnoňó|pqrsřš|tuvťúů|wxyzýž"},
                {"Estonian", "esto", "et", "", "»|abcä|def|ghi|jkl|mnoõö|pqrsš|tuvü|wxyzž"},
                {"Greek", "gree", "el", ""},
                {"Hungarian", "hung", "hu", "", "»|aábc|deéf|ghií|jkl|mnoóöő|pqrs|tuúüűv|wxyz"},
                {"Latin", "lati", "la", "", "»|abc|def|ghi|jkl|mno|pqrs|tuv|wxyz"},
                {"Lithuanian", "lith", "lt", "", "»|aąbcč|deęėf|ghiį|jkl|mno|pqrsš|tuųūv|wxyzž"},
                {"Polish", "poli", "pl", "Polski", "»|aąbcć|deęf|ghi|jklł|mnńoó|pqrsś|tuv|wxyzźż"},
                {"Portuguese", "port", "pt", "", "»|aáâãàb|cçdeéê|fghií|jkl|mnoóôõ|pqrs|tuvúü|wxyz"},
                {"Romanian", "roma", "ro", "", "»|aăâbc|def|ghiî|jkl|mno|pqrsş|tţuv|wxyz"},
                {"Serbian", "serb", "sr", "", "»|abcčć|defđ|ghi|jkl|mno|pqrsš|tuv|wxyzž"},
                {"Slovenian", "slvn", "sl", "", "»|abcč|def|ghi|jkl|mno|prsš|tuv|zž"},
                {"Swedish", "swed", "sv", "", "»|abcåä|def|ghi|jkl|mnoö|pqrs|tuv|wxyz"},
                {"Turkish", "turk", "tr", "", "»|abcç|def|gğhıi|jkl|mnoö|pqrsş|tuüv|wxyz"},
                {"Ukrainian", "ukra", "uk", "", "»|абвгґ|деєжз|іїийкл|мноп|рсту|фхцч|шщ|ьюя"},
                {"Bulgarian", "bulg", "bg", "", "»|абвг|дежз|ийкл|мноп|рсту|фхцч|шщъ|ьюя"},
                {"Danish", "dani", "da", "", "»|abcåæ|def|ghi|jkl|mnoø|pqrs|tuv|wxyz"},
                {"Norwegian", "norw", "no", "", "»|abcæå|def|ghi|jkl|mnoø|pqrs|tuv|wxyz"},
                {"Catalan", "ctln", "ca", "", "»|abcàç|deféè|ghiíї|jkl|mnoóò|pqrs|tuvúü|wxyz"},
                {"Hebrew", "hebr", "he", ""},
                {"Arabic", "arab", "ar", ""},
                {"Chinese", "chin", "zh"},
                {"Latvian", "latv", "lv", "", "»|aābcč|deēf|gģhiī|jkķlļ|mnņo|pqrŗsš|tuūv|wxyzž"},

                {"Basque", "basq", "eu", "", "»|abc|def|ghi|jkl|mnño|pqrs|tuv|wxyz"},
                {"Uzbek", "uzbe", "uz", "", "»|’ab|def|ghi|jkl|mno|pqrs|tuv|xyz",},
                {"Slovak", "slvk", "sk", "", "»|aáäbcč|dďeéf|ghií|jklĺľ|mnňoóô|pqrŕsš|tťuúv|wxyýzž"},
                {"Finnish", "finn", "fi", "", "»|abcåä|def|ghi|jkl|mnoö|pqrsš|tuv|wxyzž"},
        };
    }
}
