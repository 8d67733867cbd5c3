package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import lib.dict.core.DictionaryPart;
import lib.gui.core.StreamUtil;

/**
 * Application state shared by the screens, and the settings kept in record 1 of the record store
 * AppConfig.stateKey.
 */
public final class AppState {

	static DictionaryPart dictionaryA;
	static DictionaryPart dictionaryB;
	/** The document shown by the article screen. */
	static HtmlTextParser document;
	static History history;

	// persisted
	private static String language;
	private static int prcSource;
	private static String prcFolder = "";
	private static LangPair direction;
	private static boolean hasDirection;
	private static String word = "";
	private static boolean suggestionsEnabled = true;
	private static int downloadMode = 1;
	private static String storageRoot;
	private static String displayPath;
	private static int productCount;
	private static Vector downloads = new Vector();
	private static DownloadProgress fileProgress;

	// this run only
	private static int selectedIndex;
	private static int searchMode;
	private static int state;
	private static String anchor;
	private static String errorMessage;
	private static String errorTitle;
	private static boolean signed;
	/** Set while the settings are read: saves asked for meanwhile (by RecentList) are skipped. */
	private static boolean loading;

	private AppState() {
	}

	static void init(MIDlet midlet) {
		dictionaryA = new DictionaryPart(AppConfig.serviceCodeA);
		// dictionaryB stays null when serviceCodeB is null or empty.
		if (AppConfig.serviceCodeB != null && AppConfig.serviceCodeB.length() > 0) {
			dictionaryB = new DictionaryPart(AppConfig.serviceCodeB);
		}
		history = new History();
	}

	// --- dictionary direction and query

	static LangPair getDirection() {
		return direction;
	}

	static void setDirection(LangPair pair) {
		direction = pair;
	}

	static boolean hasDirection() {
		return hasDirection;
	}

	static void setHasDirection(boolean has) {
		hasDirection = has;
	}

	/** Makes pair the direction the next screen reads, and saves it. */
	static void storeDirection(LangPair pair) {
		direction = pair;
		// hasDirection always follows whether pair is null.
		hasDirection = pair != null;
		save();
	}

	static void setSelectedIndex(int index) {
		selectedIndex = index;
	}

	static int getSelectedIndex() {
		return selectedIndex;
	}

	/** 0 by word, 1 by index from the search list, 2 by index from the info list or a link. */
	static void setSearchMode(int mode) {
		searchMode = mode;
	}

	static int getSearchMode() {
		return searchMode;
	}

	static void setWord(String query) {
		// Null becomes "", so getWord never returns null.
		word = query == null ? "" : query;
	}

	static String getWord() {
		return word;
	}

	/** Adds the query to the recent list (which saves the settings). */
	static void commitQuery() {
		// An empty word or a missing direction adds nothing and triggers no save.
		if (word.length() > 0 && direction != null) {
			RecentList.add(word, direction);
		}
	}

	/** The label of the article to scroll to, or null. */
	static void setAnchor(String label) {
		anchor = label;
	}

	static String getAnchor() {
		return anchor;
	}

	static void setState(int s) {
		state = s;
	}

	static int getHistoryCount() {
		return history == null ? 0 : history.size();
	}

	// --- settings

	static boolean isLanguageUnset() {
		return language == null || language.length() == 0;
	}

	static String getLanguage() {
		return language;
	}

	static void setLanguage(String lang) {
		language = lang;
	}

	/** 0 no downloaded dictionary, 1 in record stores, 2 in files. */
	static int getPrcSource() {
		return prcSource;
	}

	static void setPrcSource(int source) {
		prcSource = source;
	}

	/** The folder URL of the downloaded PRC files. */
	static String getPrcFolder() {
		return prcFolder;
	}

	static void setPrcFolder(String folder) {
		prcFolder = folder == null ? "" : folder;
	}

	static void clearDocument() {
		document = null;
	}

	static void setErrorMessage(String message) {
		errorMessage = message;
	}

	static String getErrorMessage() {
		return errorMessage;
	}

	static void setErrorTitle(String title) {
		errorTitle = title;
	}

	static String getErrorTitle() {
		return errorTitle;
	}

	static void setSigned(boolean b) {
		signed = b;
	}

	static boolean isRestricted() {
		return !signed;
	}

	static boolean isSuggestionsEnabled() {
		return suggestionsEnabled;
	}

	/** 1 into record stores, 2 into files. */
	static int getDownloadMode() {
		return downloadMode;
	}

	static void setDownloadMode(int mode) {
		downloadMode = mode;
	}

	/** The file system root to download into; the first root of the device until one is set. */
	static String getStorageRoot() {
		// The first root found is kept. When there is none, or no file API, "" is returned and the
		// lookup runs again on the next call.
		if (storageRoot == null) {
			try {
				Enumeration roots = FileSystemRegistry.listRoots();
				if (roots.hasMoreElements()) {
					storageRoot = (String) roots.nextElement();
				}
			} catch (Throwable e) {
				// no file system access
			}
		}
		return storageRoot == null ? "" : storageRoot;
	}

	static void setStorageRoot(String root) {
		storageRoot = root;
	}

	static void setDisplayPath(String path) {
		displayPath = path;
	}

	static String getDisplayPath() {
		return displayPath;
	}

	/** True when the main PRC file is in the folder getPrcFolder(). */
	static boolean checkLibrary() {
		FileConnection file = null;
		try {
			file = (FileConnection) Connector.open(prcFolder + AppConfig.serviceCodeA + ".prc", Connector.READ);
			return file.exists() && !file.isDirectory();
		} catch (Exception e) {
			return false;
		} finally {
			if (file != null) {
				try {
					file.close();
				} catch (IOException e) {
				}
			}
		}
	}

	static RecordDownload findDownload(String name) {
		for (int i = 0; i < downloads.size(); i++) {
			RecordDownload download = (RecordDownload) downloads.elementAt(i);
			if (download.name != null && download.name.equals(name)) {
				return download;
			}
		}
		return null;
	}

	/** Stores the progress of a download, replacing the one of the same name. */
	static void setRecordProgress(RecordDownload progress) {
		// A progress with a null name never matches and is always appended.
		RecordDownload old = findDownload(progress.name);
		if (old == null) {
			downloads.addElement(progress);
		} else {
			// It is replaced at the same position, so the saved order stays.
			downloads.setElementAt(progress, downloads.indexOf(old));
		}
	}

	static void setFileProgress(DownloadProgress progress) {
		fileProgress = progress;
	}

	static DownloadProgress getFileProgress() {
		return fileProgress;
	}

	static void setProductCount(int count) {
		productCount = count;
	}

	static int getProductCount() {
		return productCount;
	}

	// --- storage

	/** Writes the settings to record 1 of the state store. Failures are only printed. */
	static synchronized void save() {
		if (loading) {
			return;
		}
		RecordStore store = null;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			write(out);
			out.close();
			byte[] data = bytes.toByteArray();
			// The store is created when missing. In a new store, setRecord fails on the missing
			// record 1, and addRecord then creates it as the first record, with id 1.
			store = RecordStore.openRecordStore(AppConfig.stateKey, true);
			try {
				store.setRecord(1, data, 0, data.length);
			} catch (InvalidRecordIDException e) {
				store.addRecord(data, 0, data.length);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		} finally {
			closeStore(store);
		}
	}

	/** Reads the settings; a missing store or record leaves the defaults. */
	static synchronized void loadSettings(MIDlet midlet) {
		RecordStore store = null;
		// This is set before anything is read, so RecentList.load cannot write a half-read state
		// back. The finally block clears it even when reading fails.
		loading = true;
		try {
			store = RecordStore.openRecordStore(AppConfig.stateKey, false);
			// An empty record comes back as null and leaves the defaults.
			byte[] data = store.getRecord(1);
			if (data != null) {
				read(new DataInputStream(new ByteArrayInputStream(data)));
			}
		} catch (RecordStoreNotFoundException e) {
			// first run
		} catch (InvalidRecordIDException e) {
		} catch (RecordStoreException e) {
			e.printStackTrace();
		} catch (IOException e) {
			// an old or cut record: what was read is kept
			e.printStackTrace();
		} finally {
			loading = false;
			closeStore(store);
		}
	}

	/**
	 * The field order here must match read exactly; a field added to one must be added at the same
	 * place in the other.
	 */
	private static void write(DataOutputStream out) throws IOException {
		StreamUtil.writeString(out, language);
		out.writeInt(prcSource);
		StreamUtil.writeString(out, prcFolder);
		out.writeBoolean(hasDirection);
		out.writeBoolean(direction != null);
		if (direction != null) {
			direction.write(out);
		}
		StreamUtil.writeString(out, word);
		out.writeBoolean(suggestionsEnabled);
		out.writeInt(downloadMode);
		StreamUtil.writeString(out, storageRoot);
		StreamUtil.writeString(out, displayPath);
		out.writeInt(productCount);
		out.writeInt(downloads.size());
		for (int i = 0; i < downloads.size(); i++) {
			RecordDownload download = (RecordDownload) downloads.elementAt(i);
			StreamUtil.writeString(out, download.name);
			out.writeLong(download.downloaded);
			out.writeBoolean(download.complete);
			out.writeInt(download.storeIndex);
		}
		out.writeBoolean(fileProgress != null);
		if (fileProgress != null) {
			StreamUtil.writeString(out, fileProgress.path);
			out.writeLong(fileProgress.downloaded);
		}
		RecentList.save(out);
	}

	private static void read(DataInputStream in) throws IOException {
		language = StreamUtil.readString(in);
		prcSource = in.readInt();
		setPrcFolder(StreamUtil.readString(in));
		hasDirection = in.readBoolean();
		direction = in.readBoolean() ? LangPair.read(in) : null;
		// A stored hasDirection counts only when a direction was stored with it.
		hasDirection = hasDirection && direction != null;
		setWord(StreamUtil.readString(in));
		suggestionsEnabled = in.readBoolean();
		downloadMode = in.readInt();
		storageRoot = StreamUtil.readString(in);
		displayPath = StreamUtil.readString(in);
		productCount = in.readInt();
		int count = in.readInt();
		// The floor of 1 keeps a negative count from a damaged record from making Vector throw;
		// the loop then reads no entries.
		Vector list = new Vector(Math.max(count, 1));
		for (int i = 0; i < count; i++) {
			RecordDownload download = new RecordDownload();
			download.name = StreamUtil.readString(in);
			download.downloaded = in.readLong();
			download.complete = in.readBoolean();
			download.storeIndex = in.readInt();
			list.addElement(download);
		}
		// The list is replaced only after every entry has been read, so a cut record keeps the
		// previous list.
		downloads = list;
		// A false flag leaves fileProgress as it was.
		if (in.readBoolean()) {
			fileProgress = new DownloadProgress();
			fileProgress.path = StreamUtil.readString(in);
			fileProgress.downloaded = in.readLong();
		}
		RecentList.load(in);
	}

	private static void closeStore(RecordStore store) {
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (RecordStoreException e) {
			}
		}
	}
}
