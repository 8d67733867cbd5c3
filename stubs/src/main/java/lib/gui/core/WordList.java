// Stand-in for the maker's UI toolkit: a scrolling list of words over an index range, one selected.
package lib.gui.core;

import javax.microedition.lcdui.Canvas;

public class WordList extends Component {
    private WordListModel model;
    private int first, last = -1, selected = -1, top;
    private int spacing, separatorColor = -1;
    private boolean dimmed;

    // a, b: unused layout options of the original toolkit
    public WordList(Component parent, int x, int y, int w, int h, WordListModel model, int a, int b) {
        super(parent, x, y, w, h);
        this.model = model;
    }

    public void setModel(WordListModel m) {
        model = m;
    }

    public void setRange(int first, int last) {
        this.first = first;
        this.last = last;
        top = first;
        selected = last < first ? -1 : first;
        repaint();
    }

    public void setSelection(int index) {
        if (last < first) {
            return;
        }
        selected = Math.max(first, Math.min(last, index));
        scrollIntoView();
        repaint();
    }

    private void scrollIntoView() {
        int rows = rows();
        if (selected < top) {
            top = selected;
        } else if (selected >= top + rows) {
            top = selected - rows + 1;
        }
    }

    public int getSelectedIndex() {
        return selected;
    }

    public void setLineSpacing(int s) {
        spacing = s;
    }

    public void setSeparatorColor(int c) {
        separatorColor = c;
    }

    public void setDimmed(boolean d) {
        dimmed = d;
    }

    private int rowHeight() {
        return canvas.getFont().getHeight() + spacing;
    }

    private int rows() {
        return Math.max(1, height / rowHeight());
    }

    public boolean paint() {
        canvas.setColor(0xffffff);
        canvas.fillRect(0, 0, width, height);
        if (model == null) {
            return true;
        }
        int rh = rowHeight();
        if (selected >= 0) {
            scrollIntoView(); // keeps the selection in view after a resize
        }
        for (int i = top; i <= last && (i - top) * rh < height; i++) {
            int y = (i - top) * rh;
            if (i == selected) {
                canvas.setColor(dimmed ? 0xb5b5b5 : 0x0095e0);
                canvas.fillRect(0, y, width, rh);
                canvas.setColor(0xffffff);
            } else {
                canvas.setColor(dimmed ? 0x808080 : 0);
            }
            canvas.drawString(model.getWordAt(i), 4, y + spacing / 2);
            if (separatorColor != -1) {
                canvas.setColor(separatorColor);
                canvas.drawLine(0, y + rh - 1, width, y + rh - 1);
            }
        }
        return true;
    }

    private boolean move(int gameAction) {
        int to = gameAction == Canvas.UP ? selected - 1 : gameAction == Canvas.DOWN ? selected + 1 : selected;
        if (model == null || to == selected || to < first || to > last) {
            return true;
        }
        setSelection(to);
        model.showWord(selected);
        return false;
    }

    public boolean onKeyPressed(int keyCode, int gameAction) {
        if (gameAction == Canvas.FIRE && model != null) {
            model.openSelected();
            return false;
        }
        return move(gameAction);
    }

    public boolean onKeyRepeated(int keyCode, int gameAction) {
        return move(gameAction);
    }
}
