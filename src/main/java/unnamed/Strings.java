package unnamed;

import java.util.Hashtable;

/**
 * Interface texts by key. Only the built-in English table exists, so every language reads it.
 */
final class Strings {

	private static final String DEFAULT_LANGUAGE = "English";

	/**
	 * Built on first use by table() under the class lock. It stays null until the first lookup or
	 * load.
	 */
	private static Hashtable table;
	private static String language = DEFAULT_LANGUAGE;

	/** Builds the lookup table from StringTable once. */
	private static synchronized Hashtable table() {
		if (table == null) {
			String[][] entries = StringTable.getEntries();
			// A capacity of twice the entry count stays above the default load factor limit, so
			// filling never rehashes.
			table = new Hashtable(entries.length * 2);
			for (int i = 0; i < entries.length; i++) {
				// When a key appears twice, the later entry's text wins.
				table.put(entries[i][0], entries[i][1]);
			}
		}
		return table;
	}

	/** The text of key, or the key itself when there is none. */
	static String get(String key) {
		if (key == null) {
			return "";
		}
		Object value = table().get(key);
		return value == null ? key : (String) value;
	}

	/** The text of key in lang; only English is built in, so this is get(key). */
	static String translate(String key, String lang) {
		return get(key);
	}

	/**
	 * Replaces each %s of the pattern with the next argument; extra %s stay as they are.
	 */
	static String format(String text, String[] args) {
		// text must not be null. args may be null, and then every %s stays. For example, "%s of
		// %s" with {"3"} gives "3 of %s".
		StringBuffer out = new StringBuffer(text.length() + 16);
		int arg = 0;
		int from = 0;
		int at;
		while ((at = text.indexOf("%s", from)) != -1) {
			out.append(text.substring(from, at));
			if (args != null && arg < args.length) {
				out.append(args[arg++]);
			} else {
				out.append("%s");
			}
			from = at + 2;
		}
		out.append(text.substring(from));
		return out.toString();
	}

	/** Selects the UI language; an unavailable one falls back to the default. */
	static void load(String lang) {
		String[] available = getAvailableLanguages();
		// The language is reset first, so an unknown or null lang ends on the default rather than
		// on the previous choice.
		language = DEFAULT_LANGUAGE;
		for (int i = 0; i < available.length; i++) {
			if (available[i].equals(lang)) {
				language = lang;
			}
		}
		// Building the table here keeps the first get from paying for it.
		table();
	}

	static void loadDefault() {
		load(DEFAULT_LANGUAGE);
	}

	static String getLanguage() {
		return language;
	}

	static String[] getAvailableLanguages() {
		return new String[]{DEFAULT_LANGUAGE};
	}
}
