// Stand-in for the maker's UI toolkit: the look of a Label (its font).
package lib.gui.core;

public class Style {
    Font font;

    Style(Font font) {
        this.font = font;
    }

    public Font getFont() {
        return font;
    }
}
