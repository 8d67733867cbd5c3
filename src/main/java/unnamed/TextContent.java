package unnamed;

/**
 * A document built from plain messages rather than from a dictionary article. Each message is
 * one word in items; the text view's flush splits it into words.
 */
final class TextContent extends HtmlTextParser {

    TextContent() {
        super();
    }

    void addMessage(String text, byte type, boolean bold, boolean italic, int color,
            boolean centered, boolean underline, boolean breakAfter, boolean joined,
            String link, boolean newLine) {
        Word w = new Word();
        // A null text becomes an empty word, so measuring and joining later never meet null.
        w.text = text == null ? "" : text;
        w.type = type;
        w.bold = bold;
        w.italic = italic;
        w.color = color;
        w.centered = centered;
        w.underline = underline;
        w.breakAfter = breakAfter ? (byte) 2 : (byte) 0;
        w.joined = joined;
        w.link = link;
        w.newLine = newLine;
        w.visible = true;
        items.addElement(w);
    }

    void clear() {
        // Word indices held by a view no longer match after clearing. The content needs to go
        // through setDocument again.
        items.removeAllElements();
    }
}
