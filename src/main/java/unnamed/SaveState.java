package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import lib.gui.core.StreamUtil;

/**
 * Saved book state. read must consume fields in exactly the order write produces them.
 */
public final class SaveState {

	Vector chapters;
	String language;
	int bookId;
	int revision;
	String name;
	String author;
	String publisher;
	String description;

	public final void write(DataOutputStream output) throws IOException {

		output.writeInt(bookId);
		output.writeInt(revision);

		StreamUtil.writeString(output, name);
		StreamUtil.writeString(output, author);
		StreamUtil.writeString(output, publisher);
		StreamUtil.writeString(output, language);

		output.writeInt(chapters.size());
		for (int i = 0; i < chapters.size(); i++) {
			ChapterEntry entry;
			entry = (ChapterEntry) chapters.elementAt(i);
			output.writeInt(entry.id);
			output.writeInt(entry.version);
			// The property count is written as a single byte, so only the low 8 bits of the size
			// are stored.
			output.writeByte(entry.properties.size());
			Enumeration keys = entry.properties.keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				output.writeUTF(key);
				output.writeUTF((String) entry.properties.get(key));
			}
			StreamUtil.writeString(output, entry.title);
			StreamUtil.writeString(output, entry.url);
			output.writeInt(entry.size);
			entry.location.write(output);
			// the bookmark is optional, a flag tells whether it follows
			if (entry.bookmark != null) {
				output.writeBoolean(true);
				entry.bookmark.write(output);
			} else {
				output.writeBoolean(false);
			}
		}
	}

	public final void read(DataInputStream input) throws IOException {

		bookId = input.readInt();
		revision = input.readInt();

		name = StreamUtil.readString(input);
		author = StreamUtil.readString(input);
		publisher = StreamUtil.readString(input);
		language = StreamUtil.readString(input);

		int len = input.readInt();
		// An existing vector is cleared and reused. A new one is sized from the stored count.
		if (chapters == null) {
			chapters = new Vector(len);
		} else {
			chapters.removeAllElements();
		}

		for (int i = 0; i < len; i++) {
			ChapterEntry entry = new ChapterEntry();
			entry.read(input);
			chapters.addElement(entry);
		}
	}
}
