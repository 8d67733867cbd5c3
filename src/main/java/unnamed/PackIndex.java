package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Index of the records of a PRC file stored in record stores: per record its 4-byte type code
 * (typeCodes), 2-byte id (resourceIds), file offset and size, and where it was stored (the number of
 * the data store and the record id in it).
 */
final class PackIndex {

    /**
     * Every array has recordCount entries, and index i in each array describes the same record.
     */
    int recordCount;
    int[] typeCodes;
    int[] resourceIds;
    int[] offsets;
    int[] sizes;
    int[] storeNumbers;
    int[] recordIds;

    PackIndex(int count) {
        recordCount = count;
        typeCodes = new int[count];
        resourceIds = new int[count];
        offsets = new int[count];
        sizes = new int[count];
        storeNumbers = new int[count];
        recordIds = new int[count];
    }

    /**
     * Layout is a 4-byte count, then six 4-byte ints per record in field order, 24 bytes each; 3
     * records take 76 bytes. write must keep the same order.
     */
    static PackIndex read(DataInputStream in) throws IOException {
        int count = in.readInt();
        // A negative count would fail when the arrays are allocated, so it is rejected here as an
        // IOException.
        if (count < 0) {
            throw new IOException("bad record count");
        }
        PackIndex index = new PackIndex(count);
        for (int i = 0; i < count; i++) {
            index.typeCodes[i] = in.readInt();
            index.resourceIds[i] = in.readInt();
            index.offsets[i] = in.readInt();
            index.sizes[i] = in.readInt();
            index.storeNumbers[i] = in.readInt();
            index.recordIds[i] = in.readInt();
        }
        return index;
    }

    void write(DataOutputStream out) throws IOException {
        out.writeInt(recordCount);
        for (int i = 0; i < recordCount; i++) {
            out.writeInt(typeCodes[i]);
            out.writeInt(resourceIds[i]);
            out.writeInt(offsets[i]);
            out.writeInt(sizes[i]);
            out.writeInt(storeNumbers[i]);
            out.writeInt(recordIds[i]);
        }
    }
}
