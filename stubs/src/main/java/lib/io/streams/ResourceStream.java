/* Stand-in for the maker's dictionary engine: an InputStream wrapper over a resource stream. */
package lib.io.streams;

import java.io.IOException;
import java.io.InputStream;

public class ResourceStream extends InputStream {
    private final InputStream in;

    public ResourceStream(InputStream in) {
        this.in = in;
    }

    public int read() throws IOException {
        return in.read();
    }

    public int read(byte[] b, int off, int len) throws IOException {
        return in.read(b, off, len);
    }

    public void close() throws IOException {
        in.close();
    }
}
