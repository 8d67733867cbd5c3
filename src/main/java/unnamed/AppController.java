package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import lib.dict.core.Dictionary;
import lib.dict.core.DictionaryException;
import lib.dict.core.IndexException;
import lib.dict.core.LoadException;
import lib.gui.core.Popup;
import lib.gui.core.RootCanvas;
import lib.gui.core.Screen;
import lib.gui.event.Action;
import lib.gui.event.ActionHandler;

/**
 * Builds the root canvas, the shared text view, the busy popup, the screens and the menu commands.
 * It listens to every menu bar: a chosen command goes to the current screen's handler first, and
 * its default action runs when the handler returns true.
 */
public final class AppController implements ActionHandler, CommandListener, Runnable {

	/**
	 * Both are set by the constructor; clearCache reaches the article screen through the last
	 * controller built.
	 */
	private static RootCanvas canvas;
	private static AppController instance;

	// Screen ids the MIDlet class shows directly.
	public final int errorScreen = 15;
	public final int downloadScreen = 2;

	public TextView textView;
	private final SlovoEd midlet;
	private final Popup popup;
	private final Hashtable commands = new Hashtable();
	private final SearchScreen search;
	private final GameView article;
	private final TranslateScreen info;
	private final HelpScreen help;
	private final DownloadScreen download;
	private final LoadingView loading;
	private final MessageScreen message;
	private Screen current;
	private ActionHandler handler;
	private Vector roots;
	private boolean shown;

	public AppController(SlovoEd midlet) {
		this.midlet = midlet;
		instance = this;
		// A JAD attribute can point the two download URLs at another server.
		String url = midlet.getAppProperty("Download-Url");
		if (url != null) {
			AppConfig.downloadUrl = url;
		}
		url = midlet.getAppProperty("Update-Url");
		if (url != null) {
			AppConfig.updateUrl = url;
		}
		canvas = new RootCanvas(midlet);
		canvas.setFullScreen(true);
		textView = new TextView(canvas, null, 0, 0, canvas.getWidth(), canvas.getHeight(), null, null);
		popup = new Popup(null, 0, 0, 40, 40);

		// Ids passed to show must be registered here: getCommand returns null for any other id,
		// and show hands that null to the screen's handler. The third argument is the priority.
		addCommand(1, "shdd.about", 10);
		addCommand(2, "shdd.ok", 10);
		addCommand(3, "shdd.translate", 40);
		addCommand(4, "shdd.stop", 10);
		addCommand(5, "shdd.help", 5);
		addCommand(6, "shdd.exit", 0);
		addCommand(14, "IDS_MENU_CHECK_UPDATES", 8);
		addCommand(20, "shdd.history", 30);
		addCommand(21, "shdd.go", 40);
		addCommand(37, "IDS_OTHER_DICTIONARY", 9);
		addCommand(38, "shdd.info", 10);
		addCommand(39, "shdd.back", 1);
		addCommand(48, "shdd.previous", 20);
		addCommand(49, "shdd.next", 20);

		search = new SearchScreen(this);
		article = new GameView(this);
		info = new TranslateScreen(this);
		help = new HelpScreen(this);
		download = new DownloadScreen(this);
		loading = new LoadingView(this);
		message = new MessageScreen(this);
	}

	private void addCommand(int id, String key, int priority) {
		// Hashtable needs object keys, and Integer compares by value, so the fresh Integer in
		// getCommand finds this entry.
		commands.put(new Integer(id), new ViewBinder(id, Strings.get(key), priority));
	}

	public static RootCanvas getCanvas() {
		return canvas;
	}

	public final Display getDisplay() {
		return Display.getDisplay(midlet);
	}

	public final SlovoEd getMidlet() {
		return midlet;
	}

	public final Popup getPopup() {
		return popup;
	}

	/**
	 * Returns the command with this id, or null when the program has none.
	 */
	public final ViewBinder getCommand(int id) {
		return (ViewBinder) commands.get(new Integer(id));
	}

	/**
	 * Shows the first screen, unless one was already shown.
	 */
	public final void start() {
		// shown is set by show and by showChooser, so start does nothing once any screen has been
		// displayed.
		if (!shown) {
			showSearch();
		}
	}

	/**
	 * Makes the screen current: the one shown before is hidden, and the commands offered are
	 * handed to the screen's handler, which attaches them to its bar.
	 */
	private void show(Screen screen, ActionHandler screenHandler, int[] offered) {
		shown = true;
		canvas.activate();
		Screen previous = canvas.getCurrent();
		// Both are hidden because they can differ: showChooser sets current to null without
		// telling the canvas.
		if (previous != null && previous != screen) {
			previous.setVisible(false);
		}
		if (current != null && current != screen) {
			current.setVisible(false);
		}
		current = screen;
		handler = screenHandler;
		canvas.show(screen);
		for (int i = 0; i < offered.length; i++) {
			screenHandler.onSelect(getCommand(offered[i]));
		}
	}

	public final void onSelect(Action action) {
		if (handler != null) {
			handler.onSelect(action);
		}
	}

	/**
	 * A command chosen on a bar: the screen handles it first, and true from it runs the default
	 * action.
	 */
	public final boolean onCommand(Action action) {
		// Returns false whether or not the default action ran.
		if (handler == null || handler.onCommand(action)) {
			perform(action.getId());
		}
		return false;
	}

	/**
	 * Runs the command through the current screen's handler. Returns the id for showScreen when the
	 * default action is still to be done, or 0 when the screen handled it.
	 */
	public final int resolveScreen(int id) {
		ViewBinder command = getCommand(id);
		// With no handler, as while the save-location list is showing, the id is always returned.
		if (handler == null || handler.onCommand(command)) {
			return id;
		}
		return 0;
	}

	/**
	 * Ids 16 and 17 mean different things in different screens, so they are read together with the
	 * current screen: 16 is the end of a download (DownloadScreen), About (TranslateScreen) or a
	 * read error (SearchScreen); 17 opens the selected entry (TranslateScreen) or is an error
	 * (DownloadScreen). Command ids (3 and the others) run their default action.
	 */
	public final void showScreen(int id) {
		switch (id) {
			case 0:
				return;
			case 2:
				showChooser();
				return;
			case 3:
				// Fire on the word list or on the article: the screen stores its selection first.
				onCommand(getCommand(3));
				return;
			case 15:
				showError();
				return;
			case 16:
				if (current == download) {
					openDownloaded();
				} else if (current == info) {
					showAbout();
				} else {
					showError();
				}
				return;
			case 17:
				if (current == info) {
					translate(true);
				} else {
					showError();
				}
				return;
			case 26:
				AppState.setErrorTitle(Strings.get("shdd.error"));
				AppState.setErrorMessage(Strings.format(Strings.get("shdd.cantFindPrcOnFlash"), new String[]{
						AppConfig.serviceCodeA + ".prc", AppState.getDisplayPath()}));
				showError();
				return;
			case 40:
				showMessage(Strings.get("shdd.registration"), Strings.get("shdd.reg_message"));
				return;
			case 44:
				showError();
				return;
			// The fallback in perform shows the search screen, so an id it does not know ends
			// there.
			default:
				perform(id);
		}
	}

	/**
	 * The default action of a command.
	 */
	private void perform(int id) {
		switch (id) {
			case 1:
				showAbout();
				break;
			case 2:
			case 4:
				// Ends a message, a stopped download or load: back to the dictionary when one is
				// open, else to the download choice.
				if (AppState.getPrcSource() != 0) {
					showSearch();
				} else {
					showChooser();
				}
				break;
			case 3:
				translate(true);
				break;
			case 5:
				// The help screen is made current before the text view is moved under it.
				show(help, help, new int[]{39});
				// The help text is drawn by the shared text view, which the help screen never adopts.
				textView.setParent(help);
				help.showHelp();
				break;
			case 6:
				midlet.destroyApp(true);
				break;
			case 37:
				showCatalog();
				break;
			case 38:
				show(info, info, new int[]{21, 39});
				info.updateView();
				break;
			case 20:
			case 48:
			case 49:
				// History opens the current entry's article again; there, and after each step,
				// Previous and Next are offered on its bar (enterScreen only keeps them on it).
				translate(false);
				article.onSelect(getCommand(48));
				article.onSelect(getCommand(49));
				break;
			default:
				showSearch();
				break;
		}
	}

	private void showSearch() {
		show(search, search, new int[]{3, 5, 6});
		search.refreshView();
	}

	private void showError() {
		showMessage(AppState.getErrorTitle(), AppState.getErrorMessage());
	}

	private void showMessage(String title, String text) {
		show(message, message, new int[]{2});
		message.show(title, text);
	}

	private void showAbout() {
		String version = midlet.getAppProperty("MIDlet-Version");
		String vendor = midlet.getAppProperty("MIDlet-Vendor");
		// JAD attributes that are missing become empty strings before they are formatted in.
		version = version == null ? "" : version;
		vendor = vendor == null ? "" : vendor;
		showMessage(Strings.get("shdd.about"),
				Strings.format(Strings.get("shdd.about_text0"), new String[]{version}) + "\n"
				+ Strings.format(Strings.get("shdd.about_text1"), new String[]{vendor}) + "\n"
				+ Strings.get("shdd.about_text2") + Strings.get("shdd.about_text3") + "\n"
				+ Strings.get("shdd.about_text5") + Strings.get("shdd.about_text6") + "\n"
				+ Strings.get("shdd.about_text7") + vendor);
	}

	/**
	 * Lists the catalog's products with their names in the interface language and their sizes.
	 */
	private void showCatalog() {
		SaveState catalog = CatalogLoader.loadCatalog();
		StringBuffer text = new StringBuffer(Strings.get("IDS_SELECT_PRODUCT_FOR_DOWNLOAD"));
		// A null catalog leaves only the heading.
		for (int i = 0; catalog != null && i < catalog.products.size(); i++) {
			ChapterEntry product = (ChapterEntry) catalog.products.elementAt(i);
			String name = (String) product.names.get(AppState.getLanguage());
			// The fallback is the first value in Hashtable enumeration order, which is not
			// defined, so it can be any of the product's names.
			if (name == null && !product.names.isEmpty()) {
				name = (String) product.names.elements().nextElement();
			}
			text.append("\n").append(name).append(" (").append(CatalogLoader.formatSize(product.size)).append(")");
		}
		showMessage(Strings.get("IDS_DOWNLOADABLE_DICTIONARIES"), text.toString());
	}

	/**
	 * Opens the article of the entry AppState names (by word in mode 0, by index otherwise) in the
	 * direction AppState holds, and adds it to the history when asked.
	 */
	private void translate(boolean addToHistory) {
		Dictionary dictionary = midlet.getDictionary();
		LangPair pair = new LangPair(dictionary.getHeader().getSourceLanguage(),
				dictionary.getHeader().getTargetLanguage());
		// The reverse dictionary is used only when the wanted direction is not the header's pair
		// and a reverse exists; otherwise the forward one is searched.
		if (!AppState.getDirection().equals(pair) && dictionary.getReverse() != null) {
			dictionary = dictionary.getReverse();
		}
		try {
			int index = AppState.getSelectedIndex();
			if (AppState.getSearchMode() == 0) {
				String word = AppState.getWord();
				// The array is one longer than the word, so it ends in a zero char.
				char[] query = new char[word.length() + 1];
				word.getChars(0, word.length(), query, 0);
				index = dictionary.findIndex(query);
			}
			// An exception from here on skips the history entry and leaves the article screen
			// unshown.
			dictionary.getArticle(index, new HtmlTextParser());
			if (addToHistory) {
				HistoryEntry entry = new HistoryEntry();
				entry.setName(dictionary.getWord(index));
				entry.setDictionary(dictionary);
				AppState.history.add(entry);
			}
		} catch (DictionaryException e) {
			e.printStackTrace();
			AppState.setErrorTitle(Strings.get("shdd.error"));
			AppState.setErrorMessage(Strings.get("shdd.error.cant_init_downloaded_prc"));
			showError();
			return;
		} catch (IndexException e) {
			e.printStackTrace();
			showSearch();
			return;
		}
		show(article, article, new int[]{39});
		article.enterScreen();
	}

	/**
	 * Opens the downloaded dictionary behind the loading view; run() does the work.
	 */
	private void openDownloaded() {
		// run below is handed to DownloadControl as its task; the loading view offers no commands.
		DownloadControl.getInstance().setTask(this);
		show(loading, loading, new int[0]);
		loading.onShow();
	}

	/**
	 * The loader's task: opens the dictionary from the source the download recorded.
	 */
	public final void run() {
		Dictionary dictionary = midlet.getDictionary();
		boolean opened = false;
		try {
			// The dictionary open now is released before the downloaded one is opened into the
			// same object.
			dictionary.release();
			if (AppState.getPrcSource() == 1) {
				dictionary.open(AppConfig.prcKey, AppConfig.serviceCodeA, midlet.getDictionaries(), new RecordStorage());
			} else {
				dictionary.open(AppState.getPrcFolder(), AppConfig.serviceCodeA, midlet.getDictionaries(), new FileRecordSource());
			}
			opened = true;
		} catch (DictionaryException e) {
			e.printStackTrace();
		} catch (LoadException e) {
			e.printStackTrace();
		}
		// After a cancel, nothing changes: no screen is shown and the saved state stays.
		if (DownloadControl.getInstance().isCancelled()) {
			return;
		}
		loading.onCommand(getCommand(2));
		if (opened) {
			showSearch();
			return;
		}
		// The source is reset and saved, so the failed dictionary is not opened again. Command 2's
		// default action then goes to the download choice, since the source is 0.
		AppState.setPrcSource(0);
		AppState.setPrcFolder("");
		AppState.save();
		AppState.setErrorTitle(Strings.get("shdd.error"));
		AppState.setErrorMessage(Strings.get("shdd.error.cant_init_downloaded_prc"));
		showError();
	}

	/**
	 * Asks where the dictionary is to be saved: the internal memory (record stores) or a file
	 * root with its free space.
	 */
	private void showChooser() {
		List list = new List(Strings.get("shdd.choosePrcSavePath"), Choice.IMPLICIT);
		list.append(Strings.get("shdd.internalMemory"), null);
		// List entry i + 1 is root i, because entry 0 is the internal memory. Both are added only
		// after the root's sizes are read, so a root that throws is in neither, and the exception
		// ends the listing.
		roots = new Vector();
		try {
			Enumeration e = FileSystemRegistry.listRoots();
			while (e.hasMoreElements()) {
				String root = (String) e.nextElement();
				FileConnection file = (FileConnection) Connector.open("file:///" + root);
				String space = Strings.format(Strings.get("shdd.freeSpace"), new String[]{
						CatalogLoader.formatSize(file.availableSize()), CatalogLoader.formatSize(file.totalSize())});
				file.close();
				roots.addElement(root);
				list.append(root + " " + space, null);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		list.setCommandListener(this);
		// With no screen handler, bar commands run their default action directly, and onSelect
		// calls are dropped until show runs again.
		shown = true;
		current = null;
		handler = null;
		getDisplay().setCurrent(list);
	}

	/**
	 * A choice in the save-location list starts the download there.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		int index = ((List) displayable).getSelectedIndex();
		// No selection (-1) counts as internal memory.
		if (index <= 0) {
			AppState.setDownloadMode(1);
		} else {
			AppState.setDownloadMode(2);
			AppState.setStorageRoot((String) roots.elementAt(index - 1));
		}
		AppState.save();
		show(download, download, new int[]{4});
		download.startDownload();
	}

	/**
	 * Frees the article kept for the article screen when that screen is not showing.
	 */
	static void clearCache() {
		// The document is kept while the article screen is visible.
		if (instance != null && !instance.article.isVisible()) {
			instance.textView.setDocument(null);
			AppState.document = null;
		}
	}
}
