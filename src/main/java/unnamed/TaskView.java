/*
 * Base for task screens that show the shared popup. onCommand hides and stops the popup, cancels
 * the download on action 4, hides the screen and lets the subclass react in update. Frame counters
 * and the averaged fps are static, so all task views share one measurement.
 */
package unnamed;

import lib.gui.core.Component;
import lib.gui.core.Popup;
import lib.gui.core.Screen;
import lib.gui.event.Action;
import lib.gui.event.ActionHandler;

public abstract class TaskView extends Screen implements ActionHandler, Runnable {

    protected AppController app;

    public TaskView(Component display) {
        super(display);
    }

    abstract void update();

    public final void onSelect(Action action) {

    }

    public boolean onCommand(Action action) {
        /** for fps count **/
        long elapsed = System.currentTimeMillis() - frameStart;
        if (elapsed > 0) {
            double oldFps = fps;
            long samples = sampleCount;
            if (elapsed != 0 && frameCount != 0 && samples < 30) {
                // Running average over at most 30 samples: with 10 fps after 1 sample, then 40
                // frames in 2000 ms (20 fps), the new value is (10 + 20) / 2 = 15.
                fps = (oldFps * samples + frameCount * 1000.0 / elapsed) / (samples + 1L);
                sampleCount = samples + 1L;
            }
        }

        Popup popup = app.getPopup();
        popup.setVisible(false);
        popup.stop();
        switch (action.getId()) {
            case 4:
                DownloadControl.getInstance().cancel();
                break;
        }
        setVisible(false);
        update();
        return true;
    }

    public abstract void onShow();

    public abstract void run();

    /**
     * LoadingView increments frameCount on each paint and resets it together with frameStart in
     * onShow.
     */
    protected static int frameCount = 0;
    protected static long frameStart = 0L;
    private static double fps = 0.0d;
    private static long sampleCount = 0L;

    public static int getFrameCount() {
        return frameCount;
    }

    public static void setFrameCount(int frameCount) {
        TaskView.frameCount = frameCount;
    }

    public static double getFps() {
        return fps;
    }

    public static void setFps(double fps) {
        TaskView.fps = fps;
    }

    public static long getSampleCount() {
        return sampleCount;
    }

    public static void setSampleCount(long sampleCount) {
        TaskView.sampleCount = sampleCount;
    }
}
