// Stand-in for the maker's UI toolkit: base of all widgets (bounds, visibility, children, painting and key hooks).
package lib.gui.core;

import java.util.Vector;

public class Component {
    protected int posX, posY, width, height;
    protected GraphicsContext canvas = new GraphicsContext();
    Component parent;
    Vector children = new Vector();
    boolean visible = true;
    byte mode;

    public Component(Component parent, int x, int y, int w, int h) {
        posX = x;
        posY = y;
        width = w;
        height = h;
        setParent(parent);
    }

    public int getX() {
        return posX;
    }

    public int getY() {
        return posY;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setBounds(int x, int y, int w, int h) {
        posX = x;
        posY = y;
        width = w;
        height = h;
    }

    public void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    public void setVisible(boolean v) {
        if (visible != v) {
            visible = v;
            repaint();
        }
    }

    public boolean isVisible() {
        return visible;
    }

    public void setParent(Component p) {
        if (parent != null) {
            parent.children.removeElement(this);
        }
        parent = p;
        if (p != null) {
            p.insertChild(this);
        }
    }

    // children stay ordered by mode (stable): higher modes are painted later
    private void insertChild(Component c) {
        synchronized (children) {
            int i = children.size();
            while (i > 0 && ((Component) children.elementAt(i - 1)).mode > c.mode) {
                i--;
            }
            children.insertElementAt(c, i);
        }
    }

    public void setMode(byte layer) {
        mode = layer;
        if (parent != null) {
            setParent(parent);
        }
    }

    public void repaint() {
        RootCanvas r = root();
        if (r != null) {
            r.refresh();
        }
    }

    public void invalidate() {
        repaint();
    }

    public void runLater(Runnable r) {
        RootCanvas root = root();
        if (root == null) {
            root = RootCanvas.instance;
        }
        if (root != null) {
            root.runLater(r);
        }
    }

    public boolean paint() {
        return true;
    }

    public boolean onKeyPressed(int keyCode, int gameAction) {
        return true;
    }

    public boolean onKeyReleased(int keyCode, int gameAction) {
        return true;
    }

    public boolean onKeyRepeated(int keyCode, int gameAction) {
        return true;
    }

    public boolean pointerPressed(int x, int y) {
        return true;
    }

    public boolean pointerReleased(int x, int y) {
        return true;
    }

    public boolean pointerDragged(int x, int y) {
        return true;
    }

    RootCanvas root() {
        Component c = this;
        while (c.parent != null) {
            c = c.parent;
        }
        return c instanceof RootCanvas ? (RootCanvas) c : null;
    }

    // visible together with all its ancestors, and attached to a root
    boolean showing() {
        for (Component c = this; c != null; c = c.parent) {
            if (!c.visible) {
                return false;
            }
        }
        return root() != null;
    }

    int absX() {
        int x = 0;
        for (Component c = this; c != null; c = c.parent) {
            x += c.posX;
        }
        return x;
    }

    int absY() {
        int y = 0;
        for (Component c = this; c != null; c = c.parent) {
            y += c.posY;
        }
        return y;
    }

    Component[] childArray() {
        synchronized (children) {
            Component[] a = new Component[children.size()];
            children.copyInto(a);
            return a;
        }
    }
}
