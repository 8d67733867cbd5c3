// Stand-in for the maker's UI toolkit: shows an image loaded from a jar resource.
package lib.gui.core;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageView extends Component {
    private Image image;

    public ImageView(Component parent) {
        super(parent, 0, 0, 0, 0);
    }

    public void loadImage(String resourcePath) throws IOException {
        if (resourcePath == null) {
            throw new IOException("no image path");
        }
        try {
            image = Image.createImage(resourcePath);
        } catch (RuntimeException e) {
            throw new IOException(resourcePath);
        }
        width = image.getWidth();
        height = image.getHeight();
    }

    public boolean paint() {
        if (image != null) {
            canvas.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        return true;
    }
}
