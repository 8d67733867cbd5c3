/*
 * MIDlet entry point that shows a canvas at once, then opens the dictionary and starts the
 * controller on a background thread. run tries the built-in resources first and, if that fails,
 * the source saved in AppState: a record store or a file folder. It then waits for the canvas to
 * be marked ready, preloads fonts and builds the AppController. If no dictionary opened, it resets
 * the saved source and chooses an error or download screen, and keeps the splash visible for at
 * least one second before starting the controller.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import lib.dict.core.Dictionary;
import lib.dict.core.DictionaryException;
import lib.dict.core.DictionaryPart;
import lib.dict.core.LoadException;
import lib.gui.core.Font;

public class SlovoEd extends MIDlet implements Runnable {

	private Dictionary dictionary;
	private Canvas canvas;
	private AppController controller;
	/**
	 * Set on the first startApp, so later calls only refresh the canvas.
	 */
	private boolean started = false;
	/**
	 * Set to true by markReady; run waits on the canvas while it is false.
	 */
	private boolean surfaceReady = false;
	/**
	 * Three slots, of which run fills the first two from AppState; the third stays null.
	 */
	private DictionaryPart[] dictionaries;

	public static int screenWidth;
	public static int screenHeight;
	public static int titleFontSize = 17;
	public static int smallFontSize = 12;
	public static int bodyFontSize = 14;
	public static int hintFontSize = 16;
	public static int normalFontSize = 14;
	public static int largeFontSize = 17;
	public static String logoPath;


	protected final void startApp() {

		if (!started) {

			// The application counts as signed if either the JAR signature or the certificate
			// attribute is present.
			String signature = getAppProperty("MIDlet-Jar-RSA-SHA1");
			String certificate = getAppProperty("MIDlet-Certificate-1-1");
			AppState.setSigned(signature != null || certificate != null);

			canvas = new MainCanvas(this, null);
			canvas.setFullScreenMode(true);
			Display.getDisplay(this).setCurrent(canvas);
			canvas.repaint();

			started = true;
			// Loading happens on a separate thread so the canvas shown above can paint in the
			// meantime.
			new Thread(this).start();
		}
		else {
			AppController.getCanvas().refresh();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {

		// The dictionary is closed only when it came from a saved source other than 0.
		int source = AppState.getPrcSource();
		if (source != 0) {
			dictionary.close();
		}

		Session.getInstance().close();

		this.notifyDestroyed();
	}


	/**
	 * Loads settings and the interface language before the dictionary, falling back to the default
	 * strings when no language is stored yet.
	 */
	public void run() {

		long startTime = System.currentTimeMillis();

		AppState.init(this);
		AppState.loadSettings(this);
		if (AppState.isLanguageUnset()) {
			Strings.loadDefault();
			AppState.setLanguage(Strings.getLanguage());
		} else {
			Strings.load(AppState.getLanguage());
		}
		dictionary = new Dictionary();

		dictionaries = new DictionaryPart[3];
		dictionaries[0] = AppState.dictionaryA;
		dictionaries[1] = AppState.dictionaryB;

		boolean isValidFile = false;
		try {
			// Built-in resources are tried first; if they fail, the source saved in AppState
			// decides: 1 opens the record store named by prcKey, 2 opens the saved folder, and any
			// other value leaves the dictionary unopened.
			dictionary.open("", AppConfig.serviceCodeA, dictionaries, new ResourceRecordSource());
			isValidFile = true;
		} catch (DictionaryException e) {
		} catch (LoadException e) {
		}

		if(!isValidFile) {
			int source = AppState.getPrcSource();
			if(source == 1) {
				try {
					dictionary.open(AppConfig.prcKey, AppConfig.serviceCodeA, dictionaries, new RecordStorage());
					isValidFile = true;
				} catch (DictionaryException e) {
					// ignoring
				} catch (LoadException e) {
					// ignoring
				}
			} else if(source == 2) {
				try {
					String folder = AppState.getPrcFolder();
					dictionary.open(folder,
							AppConfig.serviceCodeA, dictionaries, new FileRecordSource());
					isValidFile = true;
				} catch (DictionaryException e) {
					// ignoring
				} catch (LoadException e) {
					// ignoring
				}
			}
		}

		// Blocks until the canvas is marked ready; if it already is, the wait is skipped.
		synchronized (canvas) {
			if (!surfaceReady) {
				try {
					canvas.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		canvas = null;

		// With cacheSize 128 or 0, as set in AppConfig, all 30 listed font files are preloaded.
		Font.preload(AppConfig.cacheSize, false, AppConfig.fontFiles);

		controller = new AppController(this);

		// After a failed open the saved source is reset to 0 and saved, so the next launch tries
		// the built-in resources again.
		if (!isValidFile) {

			AppState.clearDocument();
			try {
				dictionary.release();
			} catch (DictionaryException e) {
				// ignoring
			}
			int source = AppState.getPrcSource();
			AppState.setPrcFolder("");
			AppState.setPrcSource(0);
			AppState.save();

			// A failed saved source leads to the error screen, and no saved source at all leads to
			// the download screen.
			if (source != 0) {
				AppState.setErrorMessage(Strings.get("shdd.error.cant_init_downloaded_prc"));
				AppState.setErrorTitle(Strings.get("shdd.error"));
				controller.showScreen(controller.errorScreen);
			} else {
				controller.showScreen(controller.downloadScreen);
			}
		}


		long readyTime = System.currentTimeMillis();
		// Keeps the splash up for at least one second: if loading took 300 ms, the thread waits
		// another 700 ms.
		if (1000 > readyTime - startTime) {
			try {
				synchronized (this) {
					this.wait(1000 - (readyTime - startTime));
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// The controller starts only after the whole load sequence above has finished.
		controller.start();
	}

	public final Dictionary getDictionary() {
		return dictionary;
	}

	public final DictionaryPart[] getDictionaries() {
		return dictionaries;
	}

	/**
	 * The direction can be switched when the build names a second direction code.
	 */
	public static boolean canSwitchDirection() {
		return AppConfig.serviceCodeB != null && AppConfig.serviceCodeB.length() > 0;
	}

	public static boolean isFullVersion() {

		String s = "true";
		if (!"true".equals(s) && !s.startsWith("$") && s.length() != 0) return false;
		return true;
	}

	/**
	 * Always sets surfaceReady to true, whatever ready is, and returns true.
	 */
	static boolean markReady(SlovoEd app, boolean ready) {
		return app.surfaceReady = true;
	}
}
