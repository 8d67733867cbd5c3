/*
 * Gives components fixed colours, fonts and padding. style picks by type: word lists get line
 * spacing and a separator colour, and labels get the body font, black on white, no border, padding
 * and a one-line height. Every component passed to style is invalidated. styleTitle gives a label
 * the bold title font on the accent colour across the screen width.
 */
package unnamed;

import lib.gui.core.Component;
import lib.gui.core.Font;
import lib.gui.core.Label;
import lib.gui.core.WordList;

/**
 * Gives the components of the screens their common look.
 */
final class DisplayManager {

    static final int TEXT_COLOR = 0x000000;
    static final int BACKGROUND_COLOR = 0xffffff;
    static final int ACCENT_COLOR = 0x0095e0;
    static final int SEPARATOR_COLOR = 0xb5b5b5;
    private static final int PADDING = 2;

    private DisplayManager() {
    }

    /** Applies the default look by component type; other components are only redrawn. */
    static void style(Component component) {
        if (component instanceof WordList) {
            WordList list = (WordList) component;
            Font font = Font.get(SlovoEd.bodyFontSize, false, false, false);
            // The spacing is a fifth of the font height after integer division: a 15 px font gives
            // 3.
            list.setLineSpacing(font.getHeight() / 5);
            list.setSeparatorColor(SEPARATOR_COLOR);
        } else if (component instanceof Label) {
            Label label = (Label) component;
            Font font = Font.get(SlovoEd.bodyFontSize, false, false, false);
            label.setFont(font);
            label.setTextColor(TEXT_COLOR);
            label.setBackgroundColor(BACKGROUND_COLOR);
            label.setBorderColor(-1);
            label.setPadding(PADDING);
            // For an AboutItem, this replaces the height that its setPadding just fitted, so a
            // wrapped item stays one line tall until fit runs again.
            label.setBounds(label.getX(), label.getY(), label.getWidth(), font.getHeight() + 2 * PADDING);
        }
        component.invalidate();
    }

    /** Title look: bold white text on the accent colour across the whole width. */
    static void styleTitle(Label label) {
        Font font = Font.get(SlovoEd.titleFontSize, true, false, false);
        label.setFont(font);
        label.setTextColor(0xffffff);
        label.setBackgroundColor(ACCENT_COLOR);
        label.setBorderColor(-1);
        label.setPadding(PADDING);
        // A screen width of 0 or less counts as not yet known, and the label keeps its own width.
        int width = SlovoEd.screenWidth > 0 ? SlovoEd.screenWidth : label.getWidth();
        label.setBounds(0, label.getY(), width, font.getHeight() + 2 * PADDING);
        label.invalidate();
    }
}
