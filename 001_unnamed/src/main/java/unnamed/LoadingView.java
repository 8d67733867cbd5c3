package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import lib.ui.widgets.Component;
import lib.ui.widgets.ImageEditor;
import lib.ui.widgets.Popup;

public final class LoadingView extends TaskView {

    private Image image;
    private boolean drawn = false;
    
    public LoadingView(App _app) {
        super(App.getDisplay());
        setVisible(false);
        app = _app;
    }

    /**
     * Shows the captured screen unchanged for about the first 2 seconds, measured by frame count
     * over fps, or by wall time until fps is known. It returns false during that time.
     */
    public final boolean draw() {
        long c = getFrameCount();
        double f = getFps();
        long s = getSampleCount();
        if (image != null && !drawn) {
            if ((c == 0 || s == 0 || f == 0) ? (System.currentTimeMillis() - frameStart < 2000) : (c * 1000.0 / f < 2000)) {
                Painter.drawImage(image, 0, 0, Graphics.LEFT|Graphics.TOP);
                return false;
            }
        }
        if (image != null) {
            // Darkening is applied to the captured image itself, so it must happen only once. The
            // drawn flag guards this, and the work for the next step is then scheduled.
            if (!drawn) {
                // darken the captured screen once
                ImageEditor overlay = new ImageEditor(image);
                overlay.fillRect(0, 0, image.getWidth(), image.getHeight(), 0x77000000);

                drawn = true;
                runLater((Runnable) this);
            }
            Painter.drawImage(image, 0, 0, Graphics.LEFT|Graphics.TOP);
        }
        return true;
    }

    public final void onShow() {
        // Captures the current screen to draw behind the popup. The popup is centred in the view.
        image = App.getDisplay().getBuffer();
        drawn = false;

        // Resets the timing shared with the frame rate code in TaskView.
        frameStart = System.currentTimeMillis();
        frameCount = 0;

        DictionaryLoader.getInstance().start();
        Popup scr = app.getPopup();
        scr.setOwner((Component) this);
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
            App.display.refresh();
        }
    }
}
