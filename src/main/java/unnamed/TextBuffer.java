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
                String s = tag.toString().trim();
                tag.setLength(0);
                handleTag(s);
            } else {
                if (c == '"' || c == '\'') {
                    quote = c;
                }
                tag.append(c);
            }
        }
    }

    private void handleTag(String s) {
        // comments, declarations and processing instructions carry no tags
        if (s.length() == 0 || listener == null || s.charAt(0) == '!' || s.charAt(0) == '?') {
            return;
        }
        if (s.charAt(0) == '/') {
            listener.endTag(s.substring(1).trim());
            return;
        }
        boolean empty = s.endsWith("/");
        if (empty) {
            s = s.substring(0, s.length() - 1);
        }
        int n = s.length();
        int i = 0;
        while (i < n && !isSpace(s.charAt(i))) {
            i++;
        }
        String name = s.substring(0, i);
        Hashtable attributes = new Hashtable();
        while (i < n) {
            while (i < n && isSpace(s.charAt(i))) {
                i++;
            }
            int start = i;
            while (i < n && s.charAt(i) != '=' && !isSpace(s.charAt(i))) {
                i++;
            }
            String key = s.substring(start, i);
            while (i < n && isSpace(s.charAt(i))) {
                i++;
            }
            String value = "";
            if (i < n && s.charAt(i) == '=') {
                i++;
                while (i < n && isSpace(s.charAt(i))) {
                    i++;
                }
                if (i < n && (s.charAt(i) == '"' || s.charAt(i) == '\'')) {
                    char q = s.charAt(i++);
                    start = i;
                    while (i < n && s.charAt(i) != q) {
                        i++;
                    }
                    value = s.substring(start, i);
                    i++;
                } else {
                    start = i;
                    while (i < n && !isSpace(s.charAt(i))) {
                        i++;
                    }
                    value = s.substring(start, i);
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
    private static String decode(String v) {
        if (v.indexOf('&') == -1) {
            return v;
        }
        StringBuffer out = new StringBuffer(v.length());
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            int end = v.indexOf(';', i);
            if (c == '&' && end != -1) {
                String e = v.substring(i + 1, end);
                char r = e.equals("amp") ? '&' : e.equals("lt") ? '<' : e.equals("gt") ? '>'
                        : e.equals("quot") ? '"' : e.equals("apos") ? '\'' : 0;
                if (r != 0) {
                    out.append(r);
                    i = end;
                    continue;
                }
            }
            out.append(c);
        }
        return out.toString();
    }
}
