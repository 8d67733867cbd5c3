/*
 * Scans markup one character at a time. inTag, quote and the partial tag text stay in fields
 * between append calls. When a '>' outside quotes closes a tag, handleTag splits it into a name
 * and attributes and calls the listener. A self-closing tag gets startTag then endTag, and a
 * closing tag gets endTag alone.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Scans markup such as &lt;link link="casa" label="0"&gt; or &lt;/label&gt; and reports each tag to
 * its listener. Text outside tags is ignored; a tag cut between two appends is completed by the
 * next one.
 */
final class TextBuffer {

    private LinkListener listener;
    private final StringBuffer tag = new StringBuffer();
    private boolean inTag;
    private char quote;

    void setListener(LinkListener listener) {
        this.listener = listener;
    }

    void append(String markup) {
        if (markup == null) {
            return;
        }
        for (int i = 0; i < markup.length(); i++) {
            char c = markup.charAt(i);
            // Characters outside a tag are dropped. A '<' starts a new tag and clears any leftover
            // quote state.
            if (!inTag) {
                if (c == '<') {
                    inTag = true;
                    quote = 0;
                    tag.setLength(0);
                }
            } else if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
                tag.append(c);
            } else if (c == '>') {
                inTag = false;
                String content = tag.toString().trim();
                tag.setLength(0);
                handleTag(content);
            } else {
                if (c == '"' || c == '\'') {
                    quote = c;
                }
                tag.append(c);
            }
        }
    }

    private void handleTag(String content) {
        // comments, declarations and processing instructions carry no tags
        if (content.length() == 0 || listener == null || content.charAt(0) == '!' || content.charAt(0) == '?') {
            return;
        }
        if (content.charAt(0) == '/') {
            listener.endTag(content.substring(1).trim());
            return;
        }
        // The content is already trimmed, so <br /> becomes "br /", then "br " here, giving the
        // name br followed by both startTag and endTag.
        boolean empty = content.endsWith("/");
        if (empty) {
            content = content.substring(0, content.length() - 1);
        }
        int n = content.length();
        int i = 0;
        // The name runs to the first whitespace, so for <link link="casa" label="0"> it is link.
        while (i < n && !isSpace(content.charAt(i))) {
            i++;
        }
        String name = content.substring(0, i);
        Hashtable attributes = new Hashtable();
        // Each pass reads one key, optional spaces around '=', then a quoted or bare value. A key
        // without '=' gets the empty value. A stray '=' yields an empty key that is not stored. A
        // repeated key replaces the earlier value.
        while (i < n) {
            while (i < n && isSpace(content.charAt(i))) {
                i++;
            }
            int start = i;
            while (i < n && content.charAt(i) != '=' && !isSpace(content.charAt(i))) {
                i++;
            }
            String key = content.substring(start, i);
            while (i < n && isSpace(content.charAt(i))) {
                i++;
            }
            String value = "";
            if (i < n && content.charAt(i) == '=') {
                i++;
                while (i < n && isSpace(content.charAt(i))) {
                    i++;
                }
                if (i < n && (content.charAt(i) == '"' || content.charAt(i) == '\'')) {
                    char q = content.charAt(i++);
                    start = i;
                    while (i < n && content.charAt(i) != q) {
                        i++;
                    }
                    value = content.substring(start, i);
                    // Steps past the closing quote. An unclosed quote takes the rest of the tag as
                    // the value, and i then passes n, which ends the loop.
                    i++;
                } else {
                    start = i;
                    while (i < n && !isSpace(content.charAt(i))) {
                        i++;
                    }
                    value = content.substring(start, i);
                }
            }
            if (key.length() > 0) {
                attributes.put(key, decode(value));
            }
        }
        listener.startTag(name, attributes);
        if (empty) {
            listener.endTag(name);
        }
    }

    private static boolean isSpace(char c) {
        return c == ' ' || c == '\t' || c == '\n' || c == '\r';
    }

    /** Resolves the five predefined entities. */
    private static String decode(String value) {
        // Only these five names are replaced. Any other &name; and any '&' with no later ';' stay
        // as written: "a&amp;b&x;" gives "a&b&x;".
        if (value.indexOf('&') == -1) {
            return value;
        }
        StringBuffer out = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            int end = value.indexOf(';', i);
            if (c == '&' && end != -1) {
                String entity = value.substring(i + 1, end);
                char resolved = entity.equals("amp") ? '&' : entity.equals("lt") ? '<' : entity.equals("gt") ? '>'
                        : entity.equals("quot") ? '"' : entity.equals("apos") ? '\'' : 0;
                if (resolved != 0) {
                    out.append(resolved);
                    // Jumping to the ';' lets the loop's increment resume just after the entity.
                    i = end;
                    continue;
                }
            }
            out.append(c);
        }
        return out.toString();
    }
}
