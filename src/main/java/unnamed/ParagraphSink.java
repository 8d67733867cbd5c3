package unnamed;

import java.util.Hashtable;

/**
 * Watches the markup skipped while an anchor is pending: the label that matches the anchor ends
 * the skipping, and the text after it starts on a new line.
 */
final class ParagraphSink implements LinkListener {

    private final HtmlTextParser parser;

    ParagraphSink(HtmlTextParser parser) {
        this.parser = parser;
    }

    public void startTag(String name, Hashtable attributes) {
        String anchor = AppState.getAnchor();
        // Only label tags count, and only while an anchor is pending. The tag name ignores case,
        // but the label value must match exactly.
        if (anchor == null || !"label".equalsIgnoreCase(name)) {
            return;
        }
        if (anchor.equals(attributes.get("label"))) {
            // Cleared first, so later labels no longer match.
            AppState.setAnchor(null);
            HtmlTextParser.requestBreak(parser, true);
        }
    }

    public void endTag(String name) {
    }
}
