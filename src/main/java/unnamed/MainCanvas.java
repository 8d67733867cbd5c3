/*
 * Paints a white screen with the bundled logo centred. On its first paint it publishes the screen
 * size and logo path to SlovoEd, marks the midlet ready and notifies any thread waiting on this
 * canvas's monitor.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Splash canvas shown while the application starts. Its first paint gives the screen size and
 * wakes the start-up thread waiting on it.
 */
final class MainCanvas extends Canvas {

    private static final String LOGO = "/logo.png";

    private final SlovoEd midlet;
    private Image logo;
    private boolean ready;

    MainCanvas(SlovoEd midlet, Object unused) {
        this.midlet = midlet;
        try {
            // If the image is missing or cannot be decoded, logo stays null and paint draws only
            // the white background.
            logo = Image.createImage(LOGO);
        } catch (IOException e) {
            logo = null;
        } catch (RuntimeException e) {
            logo = null;
        }
    }

    protected void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        g.setColor(0xffffff);
        g.fillRect(0, 0, w, h);
        if (logo != null) {
            g.drawImage(logo, w / 2, h / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        // The ready flag limits the hand-off to the first paint, so later repaints neither
        // overwrite the size nor notify again.
        if (!ready) {
            ready = true;
            SlovoEd.screenWidth = w;
            SlovoEd.screenHeight = h;
            SlovoEd.logoPath = LOGO;
            // notify needs this monitor held; the start-up thread must wait on this same canvas
            // object to be woken.
            synchronized (this) {
                SlovoEd.markReady(midlet, true);
                notify();
            }
        }
    }
}
