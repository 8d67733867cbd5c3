// Stand-in for the maker's UI toolkit: a one-line text box over a live StringBuffer, with cursor and
// whole-text selection (typing over a selected text replaces it).
package lib.gui.core;

public class TextField extends Component {
    private StringBuffer buffer = new StringBuffer();
    TextFieldListener listener;
    private boolean selected, editing, cursorVisible, bordered;
    private int maxLength, marginTop, marginLeft, padding;
    private double lineSpacing = 1.0;
    private int backgroundColor = 0xffffff, borderColor = 0, textColor = 0, cursorColor = 0;
    private int selectionColor = 0x0095e0, selectionTextColor = 0xffffff, hintColor, highlightTextColor;

    public TextField(Component parent, int x, int y, int w, int h, String text) {
        super(parent, x, y, w, h);
        setText(text);
    }

    public StringBuffer getBuffer() {
        return buffer;
    }

    public void setText(String text) {
        buffer.setLength(0);
        if (text != null) {
            buffer.append(text);
        }
        selected = false;
        repaint();
    }

    void insert(char c) {
        if (selected) {
            buffer.setLength(0);
            selected = false;
        }
        if (maxLength <= 0 || buffer.length() < maxLength) {
            buffer.append(c);
        }
        repaint();
    }

    void deleteLast() {
        selected = false;
        if (buffer.length() > 0) {
            buffer.setLength(buffer.length() - 1);
        }
        repaint();
    }

    public void setSelected(boolean b) {
        selected = b;
    }

    public void setEditing(boolean b) {
        editing = b;
    }

    public void setCursorVisible(boolean b) {
        cursorVisible = b;
        repaint();
    }

    public void setMaxLength(int n) {
        maxLength = n;
    }

    public void setListener(TextFieldListener l) {
        listener = l;
    }

    public void setBordered(boolean b) {
        bordered = b;
    }

    public void setLineSpacing(double d) {
        lineSpacing = d;
    }

    public void setFont(Font f) {
        canvas.setFont(f);
    }

    public void setMarginTop(int v) {
        marginTop = v;
    }

    public void setMarginLeft(int v) {
        marginLeft = v;
    }

    public void setPadding(int v) {
        padding = v;
    }

    public void setBackgroundColor(int c) {
        backgroundColor = c;
    }

    public void setBorderColor(int c) {
        borderColor = c;
    }

    public void setTextColor(int c) {
        textColor = c;
    }

    public void setCursorColor(int c) {
        cursorColor = c;
    }

    public void setSelectionColor(int c) {
        selectionColor = c;
    }

    public void setSelectionTextColor(int c) {
        selectionTextColor = c;
    }

    public void setHintColor(int c) {
        hintColor = c;
    }

    public void setHighlightTextColor(int c) {
        highlightTextColor = c;
    }

    public boolean paint() {
        canvas.setColor(backgroundColor);
        canvas.fillRect(0, 0, width, height);
        if (bordered) {
            canvas.setColor(borderColor);
            canvas.drawRect(0, 0, width - 1, height - 1);
        }
        Font f = canvas.getFont();
        String s = buffer.toString();
        int tw = f.stringWidth(s);
        int avail = width - marginLeft - padding * 2 - 2;
        int x = marginLeft + padding + Math.min(0, avail - tw); // long text: show its end
        int y = Math.max(marginTop, (height - f.getHeight()) / 2);
        if (selected && tw > 0) {
            canvas.setColor(selectionColor);
            canvas.fillRect(x - 1, y, tw + 2, f.getHeight());
            canvas.setColor(selectionTextColor);
        } else {
            canvas.setColor(textColor);
        }
        canvas.drawString(s, x, y);
        if (cursorVisible) {
            canvas.setColor(cursorColor);
            canvas.fillRect(x + tw + 1, y, 2, f.getHeight());
        }
        return true;
    }
}
