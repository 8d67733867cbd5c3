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
    static void show(ViewBinder c, MenuBar bar) {
        if (c != null) {
            bar.attach(c, true);
        }
    }

    /** Keeps the command on the bar without offering it. */
    static void hide(ViewBinder c, MenuBar bar) {
        if (c != null) {
            bar.attach(c, false);
        }
    }
}
