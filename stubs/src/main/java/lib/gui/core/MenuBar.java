// Stand-in for the maker's UI toolkit: soft-key bar at the bottom of a screen, with a popup list of
// commands when more than one is offered.
package lib.gui.core;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import lib.gui.event.Action;
import lib.gui.event.ActionHandler;

public class MenuBar extends Component {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static MenuBar openBar; // the bar whose popup list is showing
    boolean forwarded; // its screen hands it keys itself
    private int barHeight;
    private ActionHandler listener;
    private Vector actions = new Vector();
    private Hashtable shown = new Hashtable();
    private Vector items = new Vector(); // shown commands, higher priority first
    private int selected;

    public MenuBar(Component parent, int height) {
        super(parent, 0, parent == null ? 0 : parent.getHeight() - height, parent == null ? 0 : parent.getWidth(), height);
        barHeight = height;
    }

    public void setListener(ActionHandler l) {
        listener = l;
    }

    public void attach(Action a, boolean show) {
        if (a == null) {
            return;
        }
        if (!actions.contains(a)) {
            actions.addElement(a);
        }
        shown.put(a, show ? Boolean.TRUE : Boolean.FALSE);
    }

    public void clear() {
        actions.removeAllElements();
        shown.clear();
        items.removeAllElements();
        close();
    }

    public int getBarHeight() {
        return barHeight;
    }

    public void activate() {
        refresh();
    }

    public void refresh() {
        rebuild();
        repaint();
    }

    private void rebuild() {
        Vector v = new Vector();
        for (int i = 0; i < actions.size(); i++) {
            Action a = (Action) actions.elementAt(i);
            if (shown.get(a) == Boolean.TRUE) {
                int j = v.size();
                while (j > 0 && ((Action) v.elementAt(j - 1)).priority < a.priority) {
                    j--;
                }
                v.insertElementAt(a, j);
            }
        }
        items = v;
    }

    public boolean isOpen() {
        return openBar == this;
    }

    private void close() {
        if (openBar == this) {
            openBar = null;
        }
        repaint();
    }

    private void choose(Action a) {
        close();
        if (listener != null) {
            listener.onCommand(a);
        }
    }

    public boolean onKeyPressed(int keyCode, int gameAction) {
        if (!RootCanvas.routing) {
            forwarded = true;
        }
        rebuild();
        int n = items.size();
        if (isOpen()) {
            if (keyCode == RIGHT_SOFT) {
                close();
            } else if (keyCode == LEFT_SOFT || gameAction == Canvas.FIRE) {
                if (selected < n) {
                    choose((Action) items.elementAt(selected));
                } else {
                    close();
                }
            } else {
                move(gameAction);
            }
            return false;
        }
        if (keyCode == LEFT_SOFT && n == 1) {
            choose((Action) items.elementAt(0));
        } else if (keyCode == LEFT_SOFT && n > 1) {
            selected = 0;
            openBar = this;
            repaint();
        } else if (keyCode == RIGHT_SOFT && n > 1) {
            choose((Action) items.elementAt(n - 1));
        } else {
            return true;
        }
        return false;
    }

    private void move(int gameAction) {
        int n = items.size();
        if (n > 0 && gameAction == Canvas.UP) {
            selected = (selected + n - 1) % n;
        } else if (n > 0 && gameAction == Canvas.DOWN) {
            selected = (selected + 1) % n;
        }
        repaint();
    }

    public boolean onKeyReleased(int keyCode, int gameAction) {
        return !isOpen();
    }

    public boolean onKeyRepeated(int keyCode, int gameAction) {
        if (!isOpen()) {
            return true;
        }
        move(gameAction);
        return false;
    }

    boolean isInside(Component c) {
        for (Component p = this; p != null; p = p.parent) {
            if (p == c) {
                return true;
            }
        }
        return false;
    }

    public boolean paint() {
        rebuild();
        int n = items.size();
        String left = isOpen() ? "Select" : n == 1 ? label(0) : n > 1 ? "Menu" : "";
        String right = isOpen() ? "Cancel" : n > 1 ? label(n - 1) : "";
        canvas.setColor(0x404040);
        canvas.fillRect(0, 0, width, height);
        Font f = canvas.getFont();
        int y = (height - f.getHeight()) / 2;
        canvas.setColor(0xffffff);
        canvas.drawString(left, 4, y);
        canvas.drawString(right, width - 4 - f.stringWidth(right), y);
        return true;
    }

    private String label(int i) {
        String s = ((Action) items.elementAt(i)).getLabel();
        return s == null ? "" : s;
    }

    // the popup list, drawn by the root above everything else; origin at the bar's top-left
    void paintMenu() {
        int n = items.size();
        Font f = canvas.getFont();
        int ih = f.getHeight() + 4;
        int w = width / 2;
        for (int i = 0; i < n; i++) {
            w = Math.max(w, f.stringWidth(label(i)) + 12);
        }
        w = Math.min(w, width);
        int rows = Math.max(1, Math.min(n, (absY() - 2) / ih));
        int first = Math.max(0, selected - rows + 1);
        int h = rows * ih + 2;
        canvas.setColor(0xffffff);
        canvas.fillRect(0, -h, w, h);
        canvas.setColor(0x404040);
        canvas.drawRect(0, -h, w - 1, h - 1);
        for (int r = 0; r < rows && first + r < n; r++) {
            int y = -h + 1 + r * ih;
            if (first + r == selected) {
                canvas.setColor(0x0095e0);
                canvas.fillRect(1, y, w - 2, ih);
                canvas.setColor(0xffffff);
            } else {
                canvas.setColor(0);
            }
            canvas.drawString(label(first + r), 6, y + 2);
        }
    }
}
