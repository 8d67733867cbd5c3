// Stand-in for the maker's UI toolkit: a full-size page of the root; keys go to its focused child by default.
package lib.gui.core;

public class Screen extends Component implements KeyHandler {
    private Component focus;

    public Screen(Component root) {
        super(root, 0, 0, root == null ? 0 : root.getWidth(), root == null ? 0 : root.getHeight());
    }

    public void setFocus(Component c) {
        focus = c;
    }

    public void relayout() {
        invalidate();
    }

    public boolean onKeyPressed(int keyCode, int gameAction) {
        return focus == null || focus.onKeyPressed(keyCode, gameAction);
    }

    public boolean onKeyReleased(int keyCode, int gameAction) {
        return focus == null || focus.onKeyReleased(keyCode, gameAction);
    }

    public boolean onKeyRepeated(int keyCode, int gameAction) {
        return focus == null || focus.onKeyRepeated(keyCode, gameAction);
    }
}
