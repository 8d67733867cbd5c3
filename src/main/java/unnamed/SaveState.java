package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import lib.gui.core.StreamUtil;

/**
 * The download catalog as saved in its record store. read must consume fields in exactly the order write produces them.
 */
public final class SaveState {

	Vector products;
	String descriptionLanguage;
	int id;
	int version;
	String shellDescription;
	String changes;
	String conditions;
	String description;

	public final void write(DataOutputStream output) throws IOException {

		output.writeInt(id);
		output.writeInt(version);

		StreamUtil.writeString(output, shellDescription);
		StreamUtil.writeString(output, changes);
		StreamUtil.writeString(output, conditions);
		StreamUtil.writeString(output, descriptionLanguage);

		output.writeInt(products.size());
		for (int i = 0; i < products.size(); i++) {
			ChapterEntry entry;
			entry = (ChapterEntry) products.elementAt(i);
			output.writeInt(entry.id);
			output.writeInt(entry.priority);
			// The name count is written as a single byte, so only the low 8 bits of the size
			// are stored.
			output.writeByte(entry.names.size());
			Enumeration keys = entry.names.keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				output.writeUTF(key);
				output.writeUTF((String) entry.names.get(key));
			}
			StreamUtil.writeString(output, entry.updated);
			StreamUtil.writeString(output, entry.url);
			output.writeInt(entry.size);
			entry.dictionary.write(output);
			// the second dictionary is optional, a flag tells whether it follows
			if (entry.dictionary2 != null) {
				output.writeBoolean(true);
				entry.dictionary2.write(output);
			} else {
				output.writeBoolean(false);
			}
		}
	}

	public final void read(DataInputStream input) throws IOException {

		id = input.readInt();
		version = input.readInt();

		shellDescription = StreamUtil.readString(input);
		changes = StreamUtil.readString(input);
		conditions = StreamUtil.readString(input);
		descriptionLanguage = StreamUtil.readString(input);

		int len = input.readInt();
		// An existing vector is cleared and reused. A new one is sized from the stored count.
		if (products == null) {
			products = new Vector(len);
		} else {
			products.removeAllElements();
		}

		for (int i = 0; i < len; i++) {
			ChapterEntry entry = new ChapterEntry();
			entry.read(input);
			products.addElement(entry);
		}
	}
}
