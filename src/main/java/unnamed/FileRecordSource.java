package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import lib.dict.core.BinaryReader;
import lib.dict.core.DictionaryException;
import lib.dict.core.RecordBuffer;
import lib.dict.core.RecordSource;

/**
 * Reads the records of a PRC file at prefix + name + ".prc" (prefix is a file:/// folder URL).
 * The header (76 bytes skipped, a 16-bit count, then per record a 32-bit type code, a 16-bit id
 * and a 32-bit offset) is read on open; a record runs to the next one's offset, the last to the
 * end of the file.
 */
public class FileRecordSource implements RecordSource {

    /** The name of the opened PRC, without folder and extension. */
    protected String name;
    private String path;
    private boolean opened;
    private int count;
    private int[] types;
    private int[] ids;
    private int[] offsets;

    /** Stream left open after the last read, and its position, so later records skip forward. */
    private InputStream current;
    private long position;

    public synchronized void open(String prefix, String name) {
        // The stream of any previously opened file is dropped before switching files.
        closeStream();
        opened = false;
        this.name = name;
        path = (prefix == null ? "" : prefix) + name + ".prc";
        InputStream in = null;
        try {
            in = openStream(path);
            DataInputStream data = new DataInputStream(in);
            skipFully(data, 76);
            int n = BinaryReader.readShort(data);
            int[] newTypes = new int[n];
            int[] newIds = new int[n];
            int[] newOffsets = new int[n];
            for (int i = 0; i < n; i++) {
                newTypes[i] = BinaryReader.readInt(data);
                newIds[i] = BinaryReader.readShort(data);
                newOffsets[i] = BinaryReader.readInt(data);
            }
            // Fields change only after the whole header has been read; a failed open leaves opened
            // false.
            count = n;
            types = newTypes;
            ids = newIds;
            offsets = newOffsets;
            opened = true;
        } catch (IOException e) {
            // not opened: reads report 515
        } catch (RuntimeException e) {
            // no access, bad URL or a cut header
        } finally {
            close(in);
        }
    }

    public synchronized void readRecord(RecordBuffer buf, String code, int type) throws DictionaryException {
        if (!opened) {
            throw new DictionaryException(515);
        }
        // Packs the first four chars of code into a big-endian int, one low byte each, so "abcd"
        // becomes 0x61626364; code needs at least four chars.
        int pack = ((code.charAt(0) & 0xff) << 24) + ((code.charAt(1) & 0xff) << 16)
                + ((code.charAt(2) & 0xff) << 8) + (code.charAt(3) & 0xff);
        int i = 0;
        // Linear search; with duplicate type and id, the first entry wins.
        while (i < count && !(types[i] == pack && ids[i] == type)) {
            i++;
        }
        if (i == count) {
            throw new DictionaryException(516);
        }
        // With no buffer the call only checks that the record exists.
        if (buf == null) {
            return;
        }
        try {
            // Offsets are unsigned 32-bit values, so the mask keeps values at or above 0x80000000
            // from going negative.
            long offset = offsets[i] & 0xffffffffL;
            // Only a backward seek reopens the file; forward reads reuse the open stream and skip
            // offset - position bytes.
            if (current == null || position > offset) {
                closeStream();
                current = openStream(path);
                position = 0;
            }
            skipFully(current, offset - position);
            position = offset;
            byte[] data;
            if (i + 1 < count) {
                // A record ends where the next one starts, so offsets are expected to rise; a
                // negative length is refused.
                int length = offsets[i + 1] - offsets[i];
                if (length < 0) {
                    throw new IOException("bad record offset");
                }
                data = new byte[length];
                int done = 0;
                while (done < length) {
                    int read = current.read(data, done, length - done);
                    if (read < 0) {
                        throw new IOException("short record");
                    }
                    done += read;
                }
                position += length;
            } else {
                // The last record runs to end of file, so the stream is spent afterwards and
                // closed.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] chunk = new byte[2048];
                int read;
                while ((read = current.read(chunk, 0, chunk.length)) > 0) {
                    out.write(chunk, 0, read);
                }
                data = out.toByteArray();
                closeStream();
            }
            buf.data = data;
            buf.length = data.length;
        } catch (IOException e) {
            // Dropping the stream on failure makes the next read reopen from the start, since
            // position no longer matches.
            closeStream();
            throw new DictionaryException(516);
        } catch (SecurityException e) {
            closeStream();
            throw new DictionaryException(515);
        }
    }

    public synchronized void close() {
        closeStream();
    }

    /** Opens the PRC file at path for reading from its start. */
    protected InputStream openStream(String path) throws IOException {
        // A bare path is taken as an absolute file URL.
        String url = path.startsWith("file:") ? path : "file:///" + path;
        final FileConnection file = (FileConnection) Connector.open(url, Connector.READ);
        final InputStream in;
        try {
            in = file.openInputStream();
        } catch (IOException e) {
            // The connection is released here because the wrapper that would close it was never
            // made.
            close(file);
            throw e;
        }
        // closing the stream closes the connection too
        return new InputStream() {
            public int read() throws IOException {
                return in.read();
            }

            public int read(byte[] b, int off, int len) throws IOException {
                return in.read(b, off, len);
            }

            public long skip(long n) throws IOException {
                return in.skip(n);
            }

            public int available() throws IOException {
                return in.available();
            }

            public void close() throws IOException {
                try {
                    in.close();
                } finally {
                    file.close();
                }
            }
        };
    }

    private void closeStream() {
        close(current);
        current = null;
    }

    private static void close(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    private static void close(Connection c) {
        try {
            c.close();
        } catch (IOException e) {
        }
    }

    /** Skips exactly n bytes, reading when skip makes no progress. */
    private static void skipFully(InputStream in, long n) throws IOException {
        while (n > 0) {
            long skipped = in.skip(n);
            // A skip of zero does not mean end of file; reading one byte either makes progress or
            // proves the end.
            if (skipped <= 0) {
                if (in.read() < 0) {
                    throw new IOException("end of file");
                }
                skipped = 1;
            }
            n -= skipped;
        }
    }
}
