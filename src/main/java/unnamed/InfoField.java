/*
 * A label that measures how many lines its text wraps to at the current width and font, then draws
 * that block vertically centred inside a filled, bordered box. Both the constructor and setText
 * re-measure through layoutText, which ends by calling setExpanded. setExpanded reloads the line
 * height from the canvas font. When expanded is on, setExpanded and setScale make the height
 * follow the measured text height times the scale.
 */
package unnamed;

import lib.gui.core.Component;
import lib.gui.core.GraphicsContext;
import lib.gui.core.Label;
import javax.microedition.lcdui.Image;

public final class InfoField extends Label {

    /**
     * Set only when text is non-null, so a null text keeps the previous count.
     */
    private int lineCount = 0;
    private boolean wrapped = false;

    public InfoField(Component parent, int x, int y, int width, int height, String text) {
        super(parent, x, y, width, height, text);
        layoutText();
    }

    public final boolean paint() {
        canvas.setColor(backgroundColor);
        canvas.fillRect(0, 0, width - 1, height - 1);
        canvas.setColor(borderColor);
        canvas.drawRect(0, 0, width - 1, height - 1);
        canvas.setColor(textColor);

        if (wrapped) {
            // The offset centres the text block: height 60, lineHeight 12 and lineCount 3 give (60
            // - 36) / 2 = 12; the last argument switches between 4 and 2 on the wrapped flag.
            canvas.drawText(text, 0, (height - lineHeight * lineCount) / 2, width, height, 4);
        } else {
            canvas.drawText(text, 0, (height - lineHeight * lineCount) / 2, width, height, 2);
        }

        return true;
    }

    public final void setScale(double scale) {
        this.scale = scale;

        if (expanded) {
            height = (int) (lineHeight * lineCount * scale);
        }
    }

    public final int getTextY() {
        // Subtraction binds tighter than the shift, so this is posY plus half of (height - text
        // height), the same centring offset paint uses.
        return posY + (height - lineHeight * lineCount >> 1);
    }

    public final int getTextHeight() {
        return lineHeight * lineCount;
    }

    public final void setExpanded(boolean expanded) {
        this.expanded = expanded;
        // Read from the current font on every call, so a font change only reaches lineHeight and
        // the expanded height when this or layoutText runs.
        lineHeight = canvas.getFont().getHeight();

        if (expanded) {
            height = (int) (lineHeight * lineCount * scale);
        }
    }

    public final void setText(String text) {
        super.setText(text);
        layoutText();
    }

    private void layoutText() {
        // The 1x1 image only supplies a renderer for measuring with the same font as the canvas;
        // nothing is drawn to it.
        GraphicsContext renderer = new GraphicsContext(Image.createImage(1, 1));
        renderer.setFont(canvas.getFont());

        if (text != null) {
            lineCount = renderer.countLines(text, width, true);
        }

        setExpanded(expanded);
    }
}
