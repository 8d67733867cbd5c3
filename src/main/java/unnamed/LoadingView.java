package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import lib.gui.core.Component;
import lib.gui.core.GraphicsContext;
import lib.gui.core.Popup;

public final class LoadingView extends TaskView {

    private Image image;
    private boolean drawn = false;
    
    public LoadingView(AppController _app) {
        super(AppController.getCanvas());
        setVisible(false);
        app = _app;
    }

    /**
     * Shows the captured screen unchanged for about the first 2 seconds, measured by frame count
     * over fps, or by wall time until fps is known. It returns false during that time.
     */
    public final boolean paint() {
        frameCount++;
        long c = getFrameCount();
        double f = getFps();
        long s = getSampleCount();
        if (image != null && !drawn) {
            if ((c == 0 || s == 0 || f == 0) ? (System.currentTimeMillis() - frameStart < 2000) : (c * 1000.0 / f < 2000)) {
                canvas.drawImage(image, 0, 0, Graphics.LEFT|Graphics.TOP);
                return false;
            }
        }
        if (image != null) {
            // Darkening is applied to the captured image itself, so it must happen only once. The
            // drawn flag guards this, and the work for the next step is then scheduled.
            if (!drawn) {
                // darken the captured screen once
                GraphicsContext overlay = new GraphicsContext(image);
                overlay.fillRect(0, 0, image.getWidth(), image.getHeight(), 0x77000000);

                drawn = true;
                runLater((Runnable) this);
            }
            canvas.drawImage(image, 0, 0, Graphics.LEFT|Graphics.TOP);
        }
        return true;
    }

    public final void onShow() {
        // Captures the current screen to draw behind the popup. The popup is centred in the view.
        image = AppController.getCanvas().getBuffer();
        drawn = false;

        // Resets the timing shared with the frame rate code in TaskView.
        frameStart = System.currentTimeMillis();
        frameCount = 0;

        DownloadControl.getInstance().start();
        Popup scr = app.getPopup();
        scr.setParent((Component) this);
        scr.setBounds((width - scr.getWidth()) / 2, (height - scr.getHeight()) / 2, scr.getWidth(), scr.getHeight());
        scr.setVisible(true);
        scr.invalidate();
        scr.start();

        invalidate();
        setVisible(true);
        repaint();
    }

    public final void run() {
        repaint();
    }

    public final void update() {
        // Drops the captured image once the view is hidden, so it can be garbage collected.
        if (!isVisible()) {
            image = null;
            AppController.getCanvas().refresh();
        }
    }
}
