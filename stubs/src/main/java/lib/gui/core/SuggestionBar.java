// Stand-in for the maker's UI toolkit: multi-tap keypad input for a TextField, showing the letter group
// of each number key in a row.
package lib.gui.core;

import java.util.Vector;

public class SuggestionBar extends Component {
    private TextField target;
    private SuggestionListener listener;
    private String[] groups = new String[0];
    private boolean hidden, wrap;
    private double lineSpacing = 1.0;
    private int marginLeft, marginTop, paddingLeft, paddingRight, borderWidth, separatorWidth, itemSpacing, rowSpacing;
    private int borderColor = 0, separatorColor = 0, selectionColor = 0x0095e0, backgroundColor = 0xffffff;
    private int itemColor = 0xffffff, textColor = 0, selectionTextColor = 0xffffff, highlightTextColor = 0xffffff;
    private int lastKey = -1, tap, active = -1;
    private long lastTime;

    public SuggestionBar(Component parent, int x, int y, int w, int h) {
        super(parent, x, y, w, h);
    }

    public void setTarget(TextField t) {
        target = t;
    }

    public void setListener(SuggestionListener l) {
        listener = l;
    }

    // groups separated by '|': group 0 belongs to key 1, groups 1.. to keys 2..9
    public void setAlphabet(String s) {
        Vector v = new Vector();
        int start = 0;
        while (s != null) {
            int bar = s.indexOf('|', start);
            v.addElement(bar < 0 ? s.substring(start) : s.substring(start, bar));
            if (bar < 0) {
                break;
            }
            start = bar + 1;
        }
        groups = new String[v.size()];
        v.copyInto(groups);
        // the bar grows upwards to hold all the rows of the new groups
        int bottom = posY + height;
        height = getPreferredHeight();
        posY = bottom - height;
        lastKey = -1;
        active = -1;
        repaint();
    }

    public void setHidden(boolean b) {
        hidden = b;
        repaint();
    }

    public void setWrap(boolean b) {
        wrap = b;
    }

    public void setLineSpacing(double d) {
        lineSpacing = d;
    }

    public void setFont(Font f) {
        canvas.setFont(f);
    }

    public void setMarginLeft(int v) {
        marginLeft = v;
    }

    public void setMarginTop(int v) {
        marginTop = v;
    }

    public void setPaddingLeft(int v) {
        paddingLeft = v;
    }

    public void setPaddingRight(int v) {
        paddingRight = v;
    }

    public void setBorderWidth(int v) {
        borderWidth = v;
    }

    public void setSeparatorWidth(int v) {
        separatorWidth = v;
    }

    public void setItemSpacing(int v) {
        itemSpacing = v;
    }

    public void setRowSpacing(int v) {
        rowSpacing = v;
    }

    public void setBorderColor(int c) {
        borderColor = c;
    }

    public void setSeparatorColor(int c) {
        separatorColor = c;
    }

    public void setSelectionColor(int c) {
        selectionColor = c;
    }

    public void setBackgroundColor(int c) {
        backgroundColor = c;
    }

    public void setItemColor(int c) {
        itemColor = c;
    }

    public void setTextColor(int c) {
        textColor = c;
    }

    public void setSelectionTextColor(int c) {
        selectionTextColor = c;
    }

    public void setHighlightTextColor(int c) {
        highlightTextColor = c;
    }

    private int itemHeight() {
        return (int) (canvas.getFont().getHeight() * lineSpacing);
    }

    // lays the groups out (and paints them when draw is set); returns {right edge, bottom edge}
    private int[] layout(boolean draw) {
        Font f = canvas.getFont();
        int ih = itemHeight();
        int x = marginLeft, y = marginTop, right = x;
        for (int i = 0; i < groups.length; i++) {
            int iw = f.stringWidth(groups[i]) + paddingLeft + paddingRight;
            if (wrap && x > marginLeft && x + iw > width - marginLeft) {
                x = marginLeft;
                y += ih + rowSpacing;
            }
            if (draw) {
                canvas.setColor(i == active ? selectionColor : itemColor);
                canvas.fillRect(x, y, iw, ih);
                if (borderWidth > 0) {
                    canvas.setColor(borderColor);
                    canvas.drawRect(x, y, iw - 1, ih - 1);
                }
                canvas.setColor(i == active ? selectionTextColor : textColor);
                canvas.drawString(groups[i], x + paddingLeft, y + (ih - f.getHeight()) / 2);
            }
            x += iw + itemSpacing;
            right = x - itemSpacing;
        }
        return new int[]{right + marginLeft, y + ih + marginTop};
    }

    public int getPreferredWidth() {
        return wrap ? width : layout(false)[0];
    }

    public int getPreferredHeight() {
        return layout(false)[1];
    }

    public boolean paint() {
        if (hidden) {
            return false;
        }
        if (System.currentTimeMillis() - lastTime > 1000) {
            active = -1;
        }
        canvas.setColor(backgroundColor);
        canvas.fillRect(0, 0, width, height);
        layout(true);
        return true;
    }

    private boolean isLetter(int keyCode) {
        char c = (char) keyCode;
        return keyCode > 0 && (Character.isLowerCase(c) || Character.isUpperCase(c));
    }

    private boolean handles(int keyCode) {
        return (keyCode >= '0' && keyCode <= '9') || keyCode == '#' || isLetter(keyCode);
    }

    public boolean onKeyPressed(int keyCode, int gameAction) {
        if (target == null || !handles(keyCode)) {
            return true;
        }
        long now = System.currentTimeMillis();
        char c;
        if (keyCode == '1') {
            if (target.listener != null) {
                target.listener.openSearchBox();
            }
            return false;
        } else if (keyCode >= '2' && keyCode <= '9') {
            int g = keyCode - '1';
            if (g >= groups.length || groups[g].length() == 0) {
                return false;
            }
            if (keyCode == lastKey && now - lastTime < 1000 && target.getBuffer().length() > 0) {
                tap = (tap + 1) % groups[g].length();
                target.deleteLast();
            } else {
                tap = 0;
            }
            c = groups[g].charAt(tap);
            target.insert(c);
            active = g;
        } else if (keyCode == '#') {
            c = '\b';
            target.deleteLast();
        } else {
            c = keyCode == '0' ? ' ' : (char) keyCode;
            target.insert(c);
        }
        lastKey = keyCode;
        lastTime = now;
        if (listener != null) {
            listener.onCharTyped(c);
        }
        if (target.listener != null) {
            target.listener.onDictionaryChanged();
        }
        repaint();
        return false;
    }

    public boolean onKeyReleased(int keyCode, int gameAction) {
        return target == null || !handles(keyCode);
    }

    public boolean onKeyRepeated(int keyCode, int gameAction) {
        return target == null || !handles(keyCode);
    }
}
