package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import lib.gui.core.StreamUtil;

/**
 * One product of the download catalog. read mirrors the per-entry part of SaveState.write.
 */
final class ChapterEntry {

    int id;
    int priority;
    Hashtable names = new Hashtable();
    String updated;
    String url;
    int size;
    LangPair dictionary;
    LangPair dictionary2;

    void read(DataInputStream in) throws IOException {
        id = in.readInt();
        priority = in.readInt();
        // the count was written as one byte
        int count = in.readByte() & 0xff;
        // A fresh table is made on every read, so names from an earlier read never carry over.
        names = new Hashtable();
        for (int i = 0; i < count; i++) {
            String key = in.readUTF();
            names.put(key, in.readUTF());
        }
        updated = StreamUtil.readString(in);
        url = StreamUtil.readString(in);
        size = in.readInt();
        dictionary = LangPair.read(in);
        // A boolean flag comes before the optional second pair. When it is false, dictionary2 is
        // left null.
        dictionary2 = in.readBoolean() ? LangPair.read(in) : null;
    }
}
