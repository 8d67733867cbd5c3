/*
 * Keeps up to 20 recently used title and language-pair items, newest first, in static state shared
 * across the app. It writes and reads them as a count followed by title and LangPair pairs.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class RecentList {

    private static Vector recent = new Vector();
    private static boolean loaded = false;

    public static int size() {
        return recent.size();
    }

    public static void add(String title, LangPair dictionary) {
        RecentItem item = new RecentItem(title, dictionary);
        // An equal item already in the list is moved to the front rather than duplicated; a new
        // one goes to the front and the 21st item drops off.
        if (!recent.contains(item)) {
            recent.insertElementAt(item, 0);
            if (recent.size() > 20) {
                recent.setSize(20);
            }
        } else {
            Object old = recent.elementAt(recent.indexOf(item));
            recent.removeElement(old);
            recent.insertElementAt(item, 0);
        }
        AppState.save();
    }

    public static String getTitle(int index) {
        return ((RecentItem) recent.elementAt(index)).getTitle();
    }

    public static LangPair getDictionary(int index) {
        return ((RecentItem) recent.elementAt(index)).getDictionary();
    }

    public static void save(DataOutputStream dos) throws IOException {
        int size = recent.size();
        dos.writeInt(size);
        // Items are written oldest first because load re-adds each through add, which inserts at
        // the front: list A,B,C is written C,B,A and reads back as A,B,C.
        for (int i = size - 1; i >= 0; --i) {
            dos.writeUTF(getTitle(i));
            getDictionary(i).write(dos);
        }
    }

    public static void load(DataInputStream dis) throws IOException {
        if (!loaded) {
            loaded = true;
            recent.removeAllElements();
            int size = dis.readInt();
            for (int i = 0; i < size; ++i) {
                String title = dis.readUTF();
                LangPair dict = LangPair.read(dis);
                RecentList.add(title, dict);
            }
        }
    }
}
