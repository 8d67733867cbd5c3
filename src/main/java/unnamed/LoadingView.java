/*
 * Shows the screen captured at the start of loading beneath the centred popup while
 * DownloadControl runs. For roughly the first two seconds the capture is drawn as is. After that
 * it is dimmed in place and drawn dimmed on every later paint. The frame counters it reads are the
 * static ones TaskView keeps for all its subclasses.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import lib.gui.core.GraphicsContext;
import lib.gui.core.Popup;

public final class LoadingView extends TaskView {

    private Image image;
    private boolean darkened = false;
    
    public LoadingView(AppController controller) {
        super(AppController.getCanvas());
        setVisible(false);
        app = controller;
    }

    public final boolean paint() {
        frameCount++;
        long frames = getFrameCount();
        double fps = getFps();
        long samples = getSampleCount();
        if (image != null && !darkened) {
            // Elapsed time is estimated from frames drawn and the averaged rate: 30 frames at 20
            // fps is 1500 ms, so the capture is still drawn undimmed. With no rate yet, wall-clock
            // time since onShow is used.
            if ((frames == 0 || samples == 0 || fps == 0) ? (System.currentTimeMillis() - frameStart < 2000) : (frames * 1000.0 / fps < 2000)) {
                canvas.drawImage(image, 0, 0, Graphics.LEFT|Graphics.TOP);
                return false;
            }
        }
        if (image != null) {
            // Darkening is applied to the captured image itself, so it must happen only once. The
            // darkened flag guards this, and the work for the next step is then scheduled.
            if (!darkened) {
                // darken the captured screen once
                GraphicsContext overlay = new GraphicsContext(image);
                overlay.fillRect(0, 0, image.getWidth(), image.getHeight(), 0x77000000);

                darkened = true;
                runLater(this);
            }
            canvas.drawImage(image, 0, 0, Graphics.LEFT|Graphics.TOP);
        }
        return true;
    }

    public final void onShow() {
        image = AppController.getCanvas().getBuffer();
        darkened = false;

        frameStart = System.currentTimeMillis();
        frameCount = 0;

        DownloadControl.getInstance().start();
        Popup popup = app.getPopup();
        popup.setParent(this);
        popup.setBounds((width - popup.getWidth()) / 2, (height - popup.getHeight()) / 2, popup.getWidth(), popup.getHeight());
        popup.setVisible(true);
        popup.invalidate();
        popup.start();

        invalidate();
        setVisible(true);
        repaint();
    }

    public final void run() {
        repaint();
    }

    public final void update() {
        if (!isVisible()) {
            // Dropping the image lets the capture be collected once the view is hidden, and
            // refresh redraws the canvas without it.
            image = null;
            AppController.getCanvas().refresh();
        }
    }
}
