/* Stand-in for the maker's dictionary engine: formatting of one article run.
 * Kind: 0 source word, 1 target word, 2 transcription, 3 markup, 4/6 plain text.
 * Align: 0 normal, 1 sub, 2 super, 3 shifted. */
package lib.dict.core;

public class TextAttributes {
    private final int kind, align, indent, spacing;
    private final boolean bold, italic, underline;

    public TextAttributes(int kind, boolean bold, boolean italic, boolean underline, int align, int indent,
            int spacing) {
        this.kind = kind;
        this.bold = bold;
        this.italic = italic;
        this.underline = underline;
        this.align = align;
        this.indent = indent;
        this.spacing = spacing;
    }

    public boolean isBold() {
        return bold;
    }

    public boolean isItalic() {
        return italic;
    }

    public boolean isUnderline() {
        return underline;
    }

    public int getIndent() {
        return indent;
    }

    public int getAlign() {
        return align;
    }

    public int getSpacing() {
        return spacing;
    }

    public int getKind() {
        return kind;
    }
}
