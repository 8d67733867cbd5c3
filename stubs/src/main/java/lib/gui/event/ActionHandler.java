// Stand-in for the maker's UI toolkit: receives commands; onSelect = command offered, onCommand = command chosen.
package lib.gui.event;

public interface ActionHandler {
    void onSelect(Action action);

    boolean onCommand(Action action);
}
