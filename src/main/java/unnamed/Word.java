/*
 * A mutable record for one run of text, holding its formatting and layout fields. A Word can be
 * copied from another Word or built from a char buffer plus TextAttributes. The buffer constructor
 * turns tabs into spaces, keeps the number of characters TextUtil.length returns, copies the
 * attributes and maps the attribute kind to a type code.
 */
package unnamed;

import lib.dict.core.TextAttributes;
import lib.dict.core.TextUtil;
import lib.gui.core.Font;

final class Word {
    String text;
    boolean bold;
    boolean italic;
    boolean underline;
    byte align;
    byte indent;
    int spacing;
    byte type;
    boolean visible;
    short marginLeft;
    short marginRight;
    int lineHeight;
    boolean hyphenate;
    boolean centered;
    String link;
    boolean selected;
    Font font;
    boolean newLine;
    boolean joined;
    boolean keepWhole;
    byte sizeKind;
    byte breakAfter;
    int color;
    short left;
    int baseline;
    short width;

    /**
     * Leaves every field at Java's defaults: null references, false flags and zero numbers.
     */
    public Word() {
    }

    /**
     * Copies text and inline formatting only. Visibility, margins, line height, hyphenation,
     * font and layout output keep their defaults.
     */
    public Word(Word source) {
        text = source.text;
        bold = source.bold;
        italic = source.italic;
        underline = source.underline;
        align = source.align;
        indent = source.indent;
        spacing = source.spacing;
        type = source.type;
        joined = source.joined;
        keepWhole = source.keepWhole;
        sizeKind = source.sizeKind;
        breakAfter = source.breakAfter;
        color = source.color;
        centered = source.centered;
        link = source.link;
        selected = source.selected;
    }

    public Word(char[] chars, TextAttributes attrs) {
        int length = TextUtil.length(chars);

        for (int i = 0; i < length; ++i) {
            if (chars[i] == '\t') {
                // Writes into the caller's array itself, so the tabs are gone from chars after
                // construction.
                chars[i] = 32;
            }
        }

        // Only the first length characters are kept; anything after that count is ignored.
        text = new String(chars, 0, length);
        bold = attrs.isBold();
        italic = attrs.isItalic();
        indent = (byte) attrs.getIndent();
        align = (byte) attrs.getAlign();
        spacing = attrs.getSpacing();
        underline = attrs.isUnderline();
        // Type defaults to 6 for unlisted kinds. Kinds 0, 1 and 2 keep their own number, and kind
        // 3 maps to 8.
        type = 6;

        // Each case returns at once, so a kind of 5, for example, keeps the default type 6.
        switch (attrs.getKind()) {
            case 0:
                type = 0;
                return;
            case 1:
                type = 1;
                return;
            case 2:
                type = 2;
                return;
            case 3:
                type = 8;
                return;
            default:
                return;
        }
    }
}
