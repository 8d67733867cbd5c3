// Stand-in for the maker's UI toolkit: a one-line text label with background and border colours.
package lib.gui.core;

public class Label extends Component {
    protected String text;
    protected int textColor = 0, backgroundColor = -1, borderColor = -1, lineHeight;
    protected double scale = 1.0;
    protected boolean expanded;
    private Style style;
    private int padding = 2;

    public Label(Component parent, int x, int y, int w, int h, String text) {
        super(parent, x, y, w, h);
        this.text = text;
        style = new Style(canvas.getFont());
        lineHeight = style.font.getHeight();
    }

    public void setText(String text) {
        this.text = text;
        repaint();
    }

    public String getText() {
        return text;
    }

    public void setTextColor(int c) {
        textColor = c;
    }

    public void setBackgroundColor(int c) {
        backgroundColor = c;
    }

    public void setBorderColor(int c) {
        borderColor = c;
    }

    public void setFont(Font f) {
        style.font = f;
        canvas.setFont(f);
        lineHeight = f.getHeight();
    }

    public Style getStyle() {
        return style;
    }

    public void setPadding(int p) {
        padding = p;
    }

    public boolean paint() {
        if (backgroundColor != -1) {
            canvas.setColor(backgroundColor);
            canvas.fillRect(0, 0, width, height);
        }
        if (borderColor != -1) {
            canvas.setColor(borderColor);
            canvas.drawRect(0, 0, width - 1, height - 1);
        }
        canvas.setColor(textColor);
        canvas.setFont(style.font);
        canvas.drawString(text, padding, (height - style.font.getHeight()) / 2);
        return true;
    }
}
