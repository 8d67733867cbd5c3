// Stand-in for the maker's UI toolkit: key event receiver; each method returns true when the key was NOT consumed.
package lib.gui.core;

public interface KeyHandler {
    boolean onKeyPressed(int keyCode, int gameAction);

    boolean onKeyReleased(int keyCode, int gameAction);

    boolean onKeyRepeated(int keyCode, int gameAction);
}
