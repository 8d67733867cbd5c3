/* Stand-in for the maker's dictionary engine: big-endian number reading. */
package lib.dict.core;

import java.io.DataInputStream;
import java.io.IOException;

public final class BinaryReader {
    private BinaryReader() {
    }

    /** Unsigned 16-bit big-endian value. */
    public static int readShort(DataInputStream in) throws IOException {
        return in.readUnsignedShort();
    }

    /** 32-bit big-endian value. */
    public static int readInt(DataInputStream in) throws IOException {
        return in.readInt();
    }
}
