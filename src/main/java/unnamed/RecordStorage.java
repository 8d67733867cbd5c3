/*
 * Serves dictionary records kept in the MIDP record management system. open reads an index from
 * record 1 of a store named by prefix plus name. readRecord then uses that index to map a
 * four-character type code and a resource id to a separate store and record id, and loads the
 * bytes into the caller's RecordBuffer. Each store is opened only for a single read and closed
 * again in a finally block, so no store stays open between calls.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import lib.dict.core.DictionaryException;
import lib.dict.core.RecordBuffer;
import lib.dict.core.RecordSource;

/**
 * @see lib.dict.core.RecordSource
 **/
public final class RecordStorage implements RecordSource {
    /**
     * Becomes true only after the index was read without error, and readRecord refuses to work
     * until then.
     */
    private boolean opened = false;
    private String storeName;
    /**
     * Index entries sit at the same position across its arrays, pairing a type code and resource
     * id with a store number and record id.
     */
    private PackIndex recordIndex;

    public final void open(String storePrefix, String name) {
        storeName = storePrefix + name;

        RecordStore recordStore = null;
        try {
            // The store is opened without creating it, so a missing store fails instead of coming
            // back empty. Any failure returns early and leaves opened false.
            byte data[] = (recordStore = RecordStore.openRecordStore(storeName, false)).getRecord(1);
            ByteArrayInputStream byteInputStream = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(byteInputStream);
            recordIndex = PackIndex.read(in);
            in.close();
            byteInputStream.close();
        } catch (InvalidRecordIDException iridex) {
            iridex.printStackTrace();
            return;
        } catch (RecordStoreNotFoundException rsnfex) {
            rsnfex.printStackTrace();
            return;
        } catch (RecordStoreException rsex) {
            rsex.printStackTrace();
            return;
        } catch (IOException ioex) {
            ioex.printStackTrace();
            return;
        } finally {
            if (recordStore != null)
                try {
                    recordStore.closeRecordStore();
                } catch (RecordStoreException e) {
                    e.printStackTrace();
                }
        }
        opened = true;
    }

    /**
     * @see lib.dict.core.RecordSource#readRecord(lib.dict.core.RecordBuffer, java.lang.String, int)
     */
    public final void readRecord(RecordBuffer container, String code, int recordType)
            throws DictionaryException {
        if (opened == false)
            throw new DictionaryException(515);

        // Packs the first four chars one byte each, first char highest, as Language.packCode does
        // but with each char masked to 8 bits; the code needs at least four chars.
        int pack = ((code.charAt(0) &
                0xff) << 24) + ((code.charAt(1) & 0xff) << 16) + ((code.charAt(2) & 0xff) << 8) + (code.charAt(3) & 0xff);
        int position = -1;
        for (int i = 0; i < recordIndex.recordCount; ++i) {
            if (pack == recordIndex.typeCodes[i] && recordType == recordIndex.resourceIds[i]) {
                position = i;
                break;
            }
        }
        // Code 515 is thrown when open has not succeeded, and 516 when no entry matches or the
        // record cannot be read.
        if (position == -1)
            throw new DictionaryException(516);
        // A null container only checks that a matching entry exists.
        if (container == null) return;

        RecordStore recordStore = null;
        try {
            // Each record lives in its own store, named from the base name plus a per-entry
            // suffix. Read failures are printed and thrown as code 516.
            recordStore = RecordStore.openRecordStore(storeName + recordIndex.storeNumbers[position], false);
            container.data = recordStore.getRecord(recordIndex.recordIds[position]);
            container.length = container.data.length;
        } catch (InvalidRecordIDException iridex) {
            iridex.printStackTrace();
            throw new DictionaryException(516);
        } catch (RecordStoreNotFoundException rsnfex) {
            rsnfex.printStackTrace();
            throw new DictionaryException(516);
        } catch (RecordStoreException rsex) {
            rsex.printStackTrace();
            throw new DictionaryException(516);
        } finally {
            if (recordStore != null)
                try {
                    recordStore.closeRecordStore();
                } catch (RecordStoreException e) {
                    e.printStackTrace();
                }
        }
    }

    /**
     * No store is held open between calls, so there is nothing to release here.
     */
    public final void close() {
    }
}
