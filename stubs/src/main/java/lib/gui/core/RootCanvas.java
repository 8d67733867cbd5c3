// Stand-in for the maker's UI toolkit: the root component; owns a full-screen lcdui Canvas, keeps the
// screen stack, paints the component tree and routes keys/pointer to the top visible screen.
package lib.gui.core;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class RootCanvas extends Component {
    static RootCanvas instance;
    static boolean routing; // true while the root itself hands a key to a menu bar
    private MIDlet midlet;
    private Inner inner;
    private Vector stack = new Vector();

    public RootCanvas(MIDlet m) {
        super(null, 0, 0, 0, 0);
        midlet = m;
        inner = new Inner();
        inner.setFullScreenMode(true);
        setBounds(0, 0, inner.getWidth(), inner.getHeight());
        instance = this;
    }

    public void activate() {
        getDisplay().setCurrent(inner);
    }

    public void setFullScreen(boolean b) {
        inner.setFullScreenMode(b);
    }

    public void refresh() {
        inner.repaint();
    }

    public void repaint() {
        inner.repaint();
    }

    public void runLater(Runnable r) {
        getDisplay().callSerially(r);
    }

    public void applyChanges() {
        inner.serviceRepaints();
    }

    public Image getBuffer() {
        Image img = Image.createImage(width, height);
        paintAll(img.getGraphics());
        return img;
    }

    public void back() {
        if (stack.isEmpty()) {
            return;
        }
        Screen top = (Screen) stack.lastElement();
        stack.removeElement(top);
        top.setVisible(false);
        if (!stack.isEmpty()) {
            ((Screen) stack.lastElement()).setVisible(true);
        }
        repaint();
    }

    public void show(Screen s) {
        stack.removeElement(s);
        stack.addElement(s);
        repaint();
    }

    public Screen getCurrent() {
        return stack.isEmpty() ? null : (Screen) stack.lastElement();
    }

    public Display getDisplay() {
        return Display.getDisplay(midlet);
    }

    // top visible screen of the stack, else the last visible child
    private Component target() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Component c = (Component) stack.elementAt(i);
            if (c.visible && c.parent == this) {
                return c;
            }
        }
        Component[] a = childArray();
        for (int i = a.length - 1; i >= 0; i--) {
            if (a[i].visible) {
                return a[i];
            }
        }
        return null;
    }

    void paintAll(Graphics g) {
        synchronized (stack) { // the screen and getBuffer may paint from different threads
            paintTree(g);
        }
    }

    private void paintTree(Graphics g) {
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, width, height);
        g.setColor(0xffffff);
        g.fillRect(0, 0, width, height);
        Component[] a = childArray();
        for (int i = 0; i < a.length; i++) {
            if (!stack.contains(a[i])) {
                paintTree(a[i], g, 0, 0, 0, 0, width, height);
            }
        }
        for (int i = 0; i < stack.size(); i++) {
            Component c = (Component) stack.elementAt(i);
            if (c.parent == this) {
                paintTree(c, g, 0, 0, 0, 0, width, height);
            }
        }
        MenuBar m = MenuBar.openBar;
        if (m != null && m.showing()) {
            g.translate(m.absX() - g.getTranslateX(), m.absY() - g.getTranslateY());
            g.setClip(-m.absX(), -m.absY(), width, height);
            m.canvas.bind(g);
            m.paintMenu();
        }
    }

    // ox/oy: absolute origin of the parent; clip rectangle in absolute coordinates
    private static void paintTree(Component c, Graphics g, int ox, int oy, int cx, int cy, int cw, int ch) {
        if (!c.visible) {
            return;
        }
        int ax = ox + c.posX, ay = oy + c.posY;
        int x1 = Math.max(cx, ax), y1 = Math.max(cy, ay);
        int x2 = Math.min(cx + cw, ax + c.width), y2 = Math.min(cy + ch, ay + c.height);
        if (x2 <= x1 || y2 <= y1) {
            return;
        }
        g.translate(ax - g.getTranslateX(), ay - g.getTranslateY());
        g.setClip(x1 - ax, y1 - ay, x2 - x1, y2 - y1);
        c.canvas.bind(g);
        if (c.paint()) {
            Component[] a = c.childArray();
            for (int i = 0; i < a.length; i++) {
                paintTree(a[i], g, ax, ay, x1, y1, x2 - x1, y2 - y1);
            }
        }
    }

    private static boolean send(Component c, int type, int key, int action) {
        return type == 0 ? c.onKeyPressed(key, action)
                : type == 1 ? c.onKeyReleased(key, action) : c.onKeyRepeated(key, action);
    }

    // offers a key nobody used to the visible menu bars of a screen (for screens that do not forward keys)
    private static boolean offerMenus(Component c, int type, int key, int action) {
        Component[] a = c.childArray();
        for (int i = 0; i < a.length; i++) {
            if (!a[i].visible) {
                continue;
            }
            boolean pass = a[i] instanceof MenuBar ? send(a[i], type, key, action) : offerMenus(a[i], type, key, action);
            if (!pass) {
                return false;
            }
        }
        return true;
    }

    void key(int type, int keyCode) {
        int action = 0;
        try {
            action = inner.getGameAction(keyCode);
        } catch (Exception e) {
        }
        Component t = target();
        if (t != null) {
            boolean pass = true;
            MenuBar m = MenuBar.openBar;
            routing = true;
            try {
                if (m != null && !m.forwarded && m.showing() && m.isInside(t)) {
                    pass = send(m, type, keyCode, action);
                }
                if (pass) {
                    routing = false;
                    pass = send(t, type, keyCode, action);
                    routing = true;
                }
                if (pass) {
                    offerMenus(t, type, keyCode, action);
                }
            } finally {
                routing = false;
            }
        }
        inner.repaint();
    }

    void pointer(int type, int x, int y) {
        Component t = target();
        if (t != null) {
            x -= t.absX();
            y -= t.absY();
            if (type == 0) {
                t.pointerPressed(x, y);
            } else if (type == 1) {
                t.pointerReleased(x, y);
            } else {
                t.pointerDragged(x, y);
            }
        }
        inner.repaint();
    }

    private class Inner extends Canvas {
        protected void paint(Graphics g) {
            paintAll(g);
        }

        protected void sizeChanged(int w, int h) {
            width = w;
            height = h;
        }

        protected void keyPressed(int k) {
            key(0, k);
        }

        protected void keyReleased(int k) {
            key(1, k);
        }

        protected void keyRepeated(int k) {
            key(2, k);
        }

        protected void pointerPressed(int x, int y) {
            pointer(0, x, y);
        }

        protected void pointerReleased(int x, int y) {
            pointer(1, x, y);
        }

        protected void pointerDragged(int x, int y) {
            pointer(2, x, y);
        }
    }
}
