// Stand-in for the maker's UI toolkit: busy animation (a ring of dots, one highlighted per frame).
package lib.gui.core;

public class Popup extends Component {
    private volatile boolean running;
    private int frame;

    public Popup(Component parent, int x, int y, int w, int h) {
        super(parent, x, y, w, h);
    }

    public void start() {
        if (running) {
            return;
        }
        running = true;
        new Thread(new Runnable() {
            public void run() {
                while (running) {
                    frame++;
                    repaint();
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }).start();
    }

    public void stop() {
        running = false;
    }

    public boolean paint() {
        int d = Math.max(3, Math.min(width, height) / 6);
        int r = Math.min(width, height) / 2 - d;
        int cx = width / 2, cy = height / 2;
        for (int i = 0; i < 8; i++) {
            double a = Math.PI * i / 4;
            int x = cx + (int) (r * Math.cos(a)) - d / 2;
            int y = cy + (int) (r * Math.sin(a)) - d / 2;
            canvas.setColor(i == frame % 8 ? 0x0095e0 : 0x909090);
            canvas.fillRect(x, y, d, d);
        }
        return true;
    }
}
