/*
 * Draws a label as a box with rounded corners and sets its own height from its font and padding.
 * With wrapping on, the height also grows with the number of lines the canvas counts for the text
 * within the padded width. Changing the padding or the wrapping refits the height, while changing
 * the radius only repaints. paint fills a middle band and then each corner row, draws the border
 * when one is set, and finally draws the text.
 */
package unnamed;

import lib.gui.core.Component;
import lib.gui.core.Font;
import lib.gui.core.Label;

/**
 * A label drawn as a rounded box; its height follows its font, padding and (when wrapping) its
 * line count.
 */
final class AboutItem extends Label {

    private int padding;
    private boolean wrapping;
    private double cornerRadius;

    AboutItem(Component parent, int x, int y, int w, int h, String text) {
        super(parent, x, y, w, h, text);
    }

    public void setPadding(int padding) {
        super.setPadding(padding);
        // Kept here as well because fit and paint both read it.
        this.padding = padding;
        fit();
    }

    void setWrapping(boolean wrapping) {
        this.wrapping = wrapping;
        fit();
    }

    void setCornerRadius(double radius) {
        cornerRadius = radius;
        repaint();
    }

    private void fit() {
        Font font = getStyle().getFont();
        int lines = 1;
        if (wrapping && text != null) {
            canvas.setFont(font);
            // The minimum of one line keeps an empty text one font line tall.
            lines = Math.max(1, canvas.countLines(text, width - 2 * padding, true));
        }
        // For example, font height 12, padding 2 and 3 lines give 3*12+2*2 = 40.
        setBounds(posX, posY, width, lines * font.getHeight() + 2 * padding);
    }

    /** Horizontal inset of row y (0 = top or bottom edge) of a corner with radius r. */
    private static int inset(int r, int y) {
        int d = r - y;
        // The cast truncates. With r=4, row 0 gives d=4 and sqrt(0)=0, so the inset is 4; row 3
        // gives d=1 and sqrt(15)=3, so the inset is 1.
        return r - (int) Math.sqrt((double) (r * r - d * d));
    }

    public boolean paint() {
        // The radius is capped at half the shorter side so that opposite corners never overlap:
        // radius 10 on a box 12 high becomes 6.
        int r = Math.min((int) cornerRadius, Math.min(width, height) / 2);
        canvas.setColor(backgroundColor);
        canvas.fillRect(0, r, width, height - 2 * r);
        for (int y = 0; y < r; y++) {
            int in = inset(r, y);
            canvas.fillRect(in, y, width - 2 * in, 1);
            canvas.fillRect(in, height - 1 - y, width - 2 * in, 1);
        }
        // A border colour of -1 means no border, and DisplayManager sets exactly that value.
        if (borderColor != -1) {
            canvas.setColor(borderColor);
            canvas.drawLine(r, 0, width - 1 - r, 0);
            canvas.drawLine(r, height - 1, width - 1 - r, height - 1);
            canvas.drawLine(0, r, 0, height - 1 - r);
            canvas.drawLine(width - 1, r, width - 1, height - 1 - r);
            int prev = r;
            for (int y = 0; y < r; y++) {
                // each corner row spans from its inset to the previous row's, leaving no gaps
                int in = inset(r, y);
                int to = Math.max(in, prev - 1);
                canvas.drawLine(in, y, to, y);
                canvas.drawLine(width - 1 - to, y, width - 1 - in, y);
                canvas.drawLine(in, height - 1 - y, to, height - 1 - y);
                canvas.drawLine(width - 1 - to, height - 1 - y, width - 1 - in, height - 1 - y);
                prev = in;
            }
        }
        if (text != null) {
            Font font = getStyle().getFont();
            canvas.setFont(font);
            canvas.setColor(textColor);
            if (wrapping) {
                canvas.drawText(text, padding, padding, width - 2 * padding, height - 2 * padding, 4);
            } else {
                // A single line is centred vertically: a box 20 high with a 12 px font puts the
                // text at y=4.
                canvas.drawText(text, padding, (height - font.getHeight()) / 2, width - 2 * padding, font.getHeight(), 2);
            }
        }
        return true;
    }
}
