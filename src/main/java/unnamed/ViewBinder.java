package unnamed;

import lib.gui.core.MenuBar;
import lib.gui.event.Action;

/**
 * A menu command of the application. A screen attaches it to its menu bar either offered (show)
 * or present but not offered (hide).
 */
public class ViewBinder extends Action {

    public ViewBinder(int id, String label, int priority) {
        super(id, label, priority);
    }

    /** Offers the command on the bar. A null command (not built) is ignored. */
    static void show(ViewBinder command, MenuBar bar) {
        if (command != null) {
            // Neither method removes a command from the bar; hiding still attaches it, only with
            // false.
            bar.attach(command, true);
        }
    }

    /** Keeps the command on the bar without offering it. */
    static void hide(ViewBinder command, MenuBar bar) {
        if (command != null) {
            bar.attach(command, false);
        }
    }
}
