// Stand-in for the maker's UI toolkit: fonts, mapped onto the phone's system fonts (no bitmap font files).
package lib.gui.core;

import java.util.Hashtable;

public class Font {
    private static Hashtable cache = new Hashtable();
    private javax.microedition.lcdui.Font nat;

    private Font(javax.microedition.lcdui.Font nat) {
        this.nat = nat;
    }

    public static Font get(int pixelSize, boolean bold, boolean italic, boolean special) {
        Integer key = new Integer(pixelSize * 8 + (bold ? 4 : 0) + (italic ? 2 : 0) + (special ? 1 : 0));
        Font f = (Font) cache.get(key);
        if (f == null) {
            int size = pixelSize < 13 ? javax.microedition.lcdui.Font.SIZE_SMALL
                    : pixelSize < 16 ? javax.microedition.lcdui.Font.SIZE_MEDIUM : javax.microedition.lcdui.Font.SIZE_LARGE;
            int style = (bold ? javax.microedition.lcdui.Font.STYLE_BOLD : 0) | (italic ? javax.microedition.lcdui.Font.STYLE_ITALIC : 0);
            int face = special ? javax.microedition.lcdui.Font.FACE_MONOSPACE : javax.microedition.lcdui.Font.FACE_SYSTEM;
            f = new Font(javax.microedition.lcdui.Font.getFont(face, style, size));
            cache.put(key, f);
        }
        return f;
    }

    public static void preload(int cacheSize, boolean b, String[] files) {
        for (int size = 12; size <= 16; size += 2) {
            get(size, false, false, false);
            get(size, true, false, false);
        }
    }

    public static void releaseCache() {
        cache.clear();
    }

    public int getHeight() {
        return nat.getHeight();
    }

    public int getAscent() {
        return nat.getBaselinePosition();
    }

    public int getDescent() {
        return nat.getHeight() - nat.getBaselinePosition();
    }

    public int stringWidth(String s) {
        return s == null ? 0 : nat.stringWidth(s);
    }

    public int widthWithoutLastChar(String s, int width) {
        return s.length() == 0 ? width : width - nat.charWidth(s.charAt(s.length() - 1));
    }

    public boolean isItalic() {
        return nat.isItalic();
    }

    public int getOverhang(char c) {
        return nat.isItalic() ? nat.getHeight() / 6 : 0;
    }

    public javax.microedition.lcdui.Font getNative() {
        return nat;
    }
}
