package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a PRC file bundled in the application jar as "/" + name + ".prc".
 */
public final class ResourceRecordSource extends FileRecordSource {

    protected InputStream openStream(String path) throws IOException {
        // The path argument is ignored, so name "en" opens "/en.prc".
        InputStream in = getClass().getResourceAsStream("/" + name + ".prc");
        // A missing resource gives null here, which is turned into an IOException.
        if (in == null) {
            throw new IOException("no resource " + name);
        }
        return in;
    }
}
