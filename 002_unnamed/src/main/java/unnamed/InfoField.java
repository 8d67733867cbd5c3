package unnamed;

import engine.ui.widget.TextLabel;
import engine.ui.widget.TextLayout;
import engine.ui.widget.Widget;
import javax.microedition.lcdui.Image;

/**
 * Label whose height follows its wrapped line count and scale. Text is centred vertically.
 */
public final class InfoField extends TextLabel {

    private int lineCount = 0;
    private boolean wrapped = false;

    public InfoField(Widget parent, int x, int y, int width, int height, String text) {
        super(parent, x, y, width, height, text);
        layoutText();
    }

    public final boolean paint() {
        GraphicsContext.setColor(backgroundColor);
        GraphicsContext.fillRect(0, 0, width - 1, height - 1);
        GraphicsContext.setColor(borderColor);
        GraphicsContext.drawRect(0, 0, width - 1, height - 1);
        GraphicsContext.setColor(textColor);

        if (wrapped) {
            // Top offset is (height - lineHeight * lineCount) / 2. For example, height 40 with 2
            // lines of 12 gives 8.
            GraphicsContext.drawText(text, 0, (height - lineHeight * lineCount) / 2, width, height, 4);
        } else {
            GraphicsContext.drawText(text, 0, (height - lineHeight * lineCount) / 2, width, height, 2);
        }

        return true;
    }

    public final void setScale(double scale) {
        this.scale = scale;

        if (expanded) {
            height = (int) (lineHeight * lineCount * scale);
        }
    }

    public final int getTextX() {
        // Same vertical centring offset, added to top. The shift halves it.
        return top + (height - lineHeight * lineCount >> 1);
    }

    public final int getTextHeight() {
        return lineHeight * lineCount;
    }

    /**
     * lineHeight is reread from the current font on every call, so a font change needs this call
     * to take effect.
     */
    public final void setExpanded(boolean expanded) {
        this.expanded = expanded;
        lineHeight = GraphicsContext.getFont().getHeight();

        if (expanded) {
            // Height becomes lines × lineHeight × scale. For example, 3 × 12 × 1.5 gives 54.
            height = (int) (lineHeight * lineCount * scale);
        }
    }

    public final void setText(String text) {
        super.setText(text);
        layoutText();
    }

    private void layoutText() {
        // Lines are measured with a 1×1 off-screen image, so layout never needs the real screen. A
        // null text keeps the previous line count.
        TextLayout renderer = new TextLayout(Image.createImage(1, 1));
        renderer.setFont(GraphicsContext.getFont());

        if (text != null) {
            lineCount = renderer.countLines(text, width, true);
        }

        setExpanded(expanded);
    }
}
