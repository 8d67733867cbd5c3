// Stand-in for the maker's UI toolkit: a vertical scroll bar (track and thumb).
package lib.gui.core;

public class ScrollBar extends Component {
    private int value, minimum, maximum, visibleAmount;

    public ScrollBar(Component parent, int x, int y, int w, int h, int maximum, int minimum, int value, int visibleAmount) {
        super(parent, x, y, w, h);
        this.maximum = maximum;
        this.minimum = minimum;
        this.value = value;
        this.visibleAmount = visibleAmount;
    }

    public void setValue(int v) {
        value = v;
    }

    public void setMinimum(int v) {
        minimum = v;
    }

    public void setMaximum(int v) {
        maximum = v;
    }

    public void setVisibleAmount(int v) {
        visibleAmount = v;
    }

    public boolean paint() {
        canvas.setColor(0xe0e0e0);
        canvas.fillRect(0, 0, width, height);
        int range = maximum - minimum;
        int thumb = height;
        int top = 0;
        if (range > 0 && visibleAmount < range) {
            thumb = Math.max(4, height * visibleAmount / range);
            int v = Math.max(0, Math.min(value - minimum, range - visibleAmount));
            top = (height - thumb) * v / (range - visibleAmount);
        }
        canvas.setColor(0x808080);
        canvas.fillRect(1, top, width - 2, thumb);
        return true;
    }
}
