package unnamed;

import java.util.Vector;

/**
 * Runs a task on its own thread and carries the cancel flag the task polls.
 */
final class DownloadControl {

    private static DownloadControl instance;
    /** Every control made, so that closing the application can cancel them all. */
    private static final Vector controls = new Vector();

    private Runnable task;
    /**
     * volatile, so the task thread sees a cancel that was set from another thread.
     */
    private volatile boolean cancelled;

    DownloadControl() {
        // Every instance is registered, the shared one included, so cancelAll reaches all of them.
        controls.addElement(this);
    }

    /** The shared control of the dictionary loader. */
    static synchronized DownloadControl getInstance() {
        if (instance == null) {
            instance = new DownloadControl();
        }
        return instance;
    }

    void setTask(Runnable task) {
        this.task = task;
    }

    /** Clears the cancel flag and runs the task, if any, on a new thread. */
    void start() {
        // Clearing the flag first lets a control that was cancelled earlier run again.
        cancelled = false;
        if (task != null) {
            new Thread(task).start();
        }
    }

    void cancel() {
        cancelled = true;
    }

    boolean isCancelled() {
        return cancelled;
    }

    static void cancelAll() {
        for (int i = 0; i < controls.size(); i++) {
            ((DownloadControl) controls.elementAt(i)).cancel();
        }
    }
}
