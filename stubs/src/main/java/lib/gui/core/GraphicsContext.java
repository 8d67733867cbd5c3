// Stand-in for the maker's UI toolkit: drawing context over an lcdui Graphics (origin at the painted component).
package lib.gui.core;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GraphicsContext {
    private static Graphics scratch;
    private Graphics g;
    private Font font;

    public GraphicsContext(Image offscreen) {
        g = offscreen.getGraphics();
    }

    // A context for a component: measures on a 1x1 scratch image until the root binds it while painting.
    GraphicsContext() {
        if (scratch == null) {
            scratch = Image.createImage(1, 1).getGraphics();
        }
        g = scratch;
    }

    void bind(Graphics graphics) {
        g = graphics;
        g.setFont(getFont().getNative());
        g.setStrokeStyle(Graphics.SOLID);
        g.setColor(0);
    }

    public void setFont(Font f) {
        font = f;
        if (f != null) {
            g.setFont(f.getNative());
        }
    }

    public Font getFont() {
        if (font == null) {
            font = Font.get(14, false, false, false);
        }
        return font;
    }

    public void setColor(int rgb) {
        g.setColor(rgb);
    }

    public void setStrokeStyle(int style) {
        g.setStrokeStyle(style);
    }

    public void fillRect(int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    public void fillRect(int x, int y, int w, int h, int argb) {
        if ((argb >>> 24) == 0xff) {
            g.setColor(argb);
            g.fillRect(x, y, w, h);
            return;
        }
        if (w <= 0 || h <= 0) {
            return;
        }
        // blended through an alpha image in bands (drawRGB does not blend on every implementation)
        int th = Math.min(h, 16);
        int[] px = new int[w * th];
        for (int i = 0; i < px.length; i++) {
            px[i] = argb;
        }
        Image band = Image.createRGBImage(px, w, th, true);
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(x, y, w, h);
        for (int j = 0; j < h; j += th) {
            g.drawImage(band, x, y + j, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(cx, cy, cw, ch);
    }

    public void drawRect(int x, int y, int w, int h) {
        g.drawRect(x, y, w, h);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    public void drawString(String s, int x, int y) {
        if (s != null) {
            g.setFont(getFont().getNative());
            g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void drawImage(Image img, int x, int y, int anchor) {
        g.drawImage(img, x, y, anchor);
    }

    // flags 4: wrap words into lines of width w; 2: single lines clipped to w. Lines start at y, left aligned.
    public void drawText(String s, int x, int y, int w, int h, int flags) {
        if (s == null) {
            return;
        }
        Vector lines = breakLines(s, w, (flags & 4) != 0);
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(x, y, w, h);
        int lh = getFont().getHeight();
        for (int i = 0; i < lines.size(); i++) {
            drawString((String) lines.elementAt(i), x, y + i * lh);
        }
        g.setClip(cx, cy, cw, ch);
    }

    public int countLines(String s, int w, boolean wrap) {
        return s == null ? 0 : breakLines(s, w, wrap).size();
    }

    private Vector breakLines(String s, int w, boolean wrap) {
        Vector out = new Vector();
        Font f = getFont();
        int start = 0;
        while (true) {
            int nl = s.indexOf('\n', start);
            String para = nl < 0 ? s.substring(start) : s.substring(start, nl);
            if (!wrap) {
                out.addElement(para);
            } else {
                wrapInto(para, w, f, out);
            }
            if (nl < 0) {
                return out;
            }
            start = nl + 1;
        }
    }

    private static void wrapInto(String p, int w, Font f, Vector out) {
        int n = p.length();
        int lineStart = 0;
        while (true) {
            if (n == 0 || f.stringWidth(p.substring(lineStart)) <= w) {
                out.addElement(p.substring(lineStart));
                return;
            }
            // longest prefix that fits, preferring to break after a space
            int end = lineStart + 1;
            while (end < n && f.stringWidth(p.substring(lineStart, end + 1)) <= w) {
                end++;
            }
            int sp = p.lastIndexOf(' ', end);
            int next;
            if (sp > lineStart && sp <= end) {
                out.addElement(p.substring(lineStart, sp));
                next = sp + 1;
            } else {
                out.addElement(p.substring(lineStart, end));
                next = end;
            }
            lineStart = next;
            if (lineStart >= n) {
                return;
            }
        }
    }
}
