// Stand-in for the maker's UI toolkit: a command offered on a screen's menu bar (id, label, priority).
package lib.gui.event;

public class Action {
    private int id;
    private String label;
    public int priority;

    public Action(int id, String label, int priority) {
        this.id = id;
        this.label = label;
        this.priority = priority;
    }

    public int getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }
}
