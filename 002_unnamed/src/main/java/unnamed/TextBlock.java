package unnamed;

import engine.dict.core.CharUtils;
import engine.dict.core.TextAttributes;
import engine.ui.widget.AppFont;

/**
 * One run of article text with its formatting, as built from dictionary attributes.
 */
final class TextBlock {
    String text;
    boolean bold;
    boolean italic;
    boolean underline;
    byte align;
    byte indent;
    int spacing;
    byte style;
    boolean visible;
    short marginLeft;
    short marginRight;
    int lineHeight;
    boolean hyphenate;
    boolean centered;
    String link;
    boolean selected;
    AppFont font;

    public TextBlock() {
    }

    /**
     * Copies text and inline formatting only. Visibility, margins, line height, hyphenation and
     * font keep their defaults.
     */
    public TextBlock(TextBlock source) {
        text = source.text;
        bold = source.bold;
        italic = source.italic;
        underline = source.underline;
        align = source.align;
        indent = source.indent;
        spacing = source.spacing;
        style = source.style;
        centered = source.centered;
        link = source.link;
        selected = source.selected;
    }

    public TextBlock(char[] chars, TextAttributes attrs) {
        int length = CharUtils.length(chars);

        // Tabs are rewritten to spaces in the caller's own array, not in a copy.
        for (int i = 0; i < length; ++i) {
            if (chars[i] == '\t') {
                chars[i] = 32;
            }
        }

        text = new String(chars, 0, length);
        bold = attrs.isBold();
        italic = attrs.isItalic();
        indent = (byte) attrs.getIndent();
        align = (byte) attrs.getAlign();
        spacing = attrs.getSpacing();
        underline = attrs.isUnderline();
        // Style defaults to 6 for unlisted kinds. Kinds 0, 1 and 2 keep their own number, and kind
        // 3 maps to 8.
        style = 6;

        switch (attrs.getKind()) {
            case 0:
                style = 0;
                return;
            case 1:
                style = 1;
                return;
            case 2:
                style = 2;
                return;
            case 3:
                style = 8;
                return;
            default:
                return;
        }
    }
}
