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
    int version;
    Hashtable properties = new Hashtable();
    String title;
    String url;
    int size;
    LangPair location;
    LangPair bookmark;

    void read(DataInputStream in) throws IOException {
        id = in.readInt();
        version = in.readInt();
        // the count was written as one byte
        int count = in.readByte() & 0xff;
        properties = new Hashtable();
        for (int i = 0; i < count; i++) {
            String key = in.readUTF();
            properties.put(key, in.readUTF());
        }
        title = StreamUtil.readString(in);
        url = StreamUtil.readString(in);
        size = in.readInt();
        location = LangPair.read(in);
        bookmark = in.readBoolean() ? LangPair.read(in) : null;
    }
}
