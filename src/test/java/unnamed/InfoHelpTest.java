/*
 * Tests the info screen, help screen, message screen and loading view against two tiny
 * dictionaries, 02E5 and its reverse 02E6, compiled at class setup and served by a local file
 * server. install runs the first-run download with the default save location, waits for the search
 * screen, then waits for the catalog to fill. All tests share the static controller and AppState's
 * statics, so each test sets the direction it relies on first. await, field and shown poll the
 * canvas and read private state by reflection; shown joins the message title with the shared text
 * view's words, white space removed.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import lib.dict.core.DictionaryPart;
import lib.dict.tools.DictionaryCompiler;
import lib.dict.tools.FileServer;
import lib.gui.core.Popup;
import lib.gui.core.Screen;

import org.junit.BeforeClass;
import org.junit.Test;

/** Info screen, help screen, messages, loading popup. */
public class InfoHelpTest {

    /**
     * Set once by install and used by every test; the phone is not restarted between tests.
     */
    static AppController app;

    /** Two small directions whose headwords carry a byte-order mark and end markers. */
    @BeforeClass
    public static void install() throws Exception {
        File dir = Files.createTempDirectory("info").toFile();
        // Each row is code, source language, target language, id and the headword lines, each
        // headword starting with "=".
        String[][] parts = {{"02E5", "ital", "engl", "1", "=! Nota\n=\ufeffalfa/0\n=beta/\n=gamma\n"},
                {"02E6", "engl", "ital", "2", "=delta/0\n=eco\n"}};
        for (String[] p : parts) {
            File src = new File(dir, p[0] + ".txt");
            // Gives every headword a body line: "=delta/0\n=eco\n" becomes "=delta/0\n0 x\n=eco\n0
            // x\n".
            String words = p[4].replace("\n", "\n0 x\n");
            // The header fields precede the words, and the file is written as UTF-8 so the
            // byte-order mark character reaches the compiler as a multi-byte sequence.
            Files.write(src.toPath(), ("code: " + p[0] + "\nsource: " + p[1] + "\ntarget: " + p[2] + "\nid: "
                    + p[3] + "\ntitle: t\n" + words).getBytes("UTF-8"));
            DictionaryCompiler.compile(src, new File(dir, p[0] + ".prc"));
        }
        // Port 0 takes any free port; the download and update URLs below end in 2640 and 2641
        // under /files/.
        FileServer server = FileServer.start(0, dir);
        String url = "http://127.0.0.1:" + server.getPort() + "/files/";
        app = Phone.start(Files.createTempDirectory("phone").toFile(),
                "Download-Url: " + url + "2640", "Update-Url: " + url + "2641").controller();
        List list = null;
        // Polls every 20 ms for up to ten seconds for the save-location list to appear.
        for (long end = System.currentTimeMillis() + 10000; list == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            list = app.getDisplay().getCurrent() instanceof List ? (List) app.getDisplay().getCurrent() : null;
        }
        // Confirms the list with its current selection, which starts the download into the chosen
        // place.
        app.commandAction(List.SELECT_COMMAND, list);
        await(SearchScreen.class);
        // the search screen goes on to build the catalog, which clears the shared text view
        for (long end = System.currentTimeMillis() + 10000; AppState.getProductCount() == 0
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
    }

    /**
     * Returns the current screen as soon as it is an instance of type, polling every 20 ms; after
     * ten seconds it fails and names the screen actually shown.
     */
    static Screen await(Class<?> type) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            if (type.isInstance(AppController.getCanvas().getCurrent())) {
                return AppController.getCanvas().getCurrent();
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " but " + AppController.getCanvas().getCurrent());
    }

    /**
     * Looks the field up on the given type, not on the runtime class, so fields declared in a
     * superclass such as Component.parent are reachable too.
     */
    static Object field(Object o, Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The message screen's title and the shared text view's text, without white space. */
    static String shown() throws Exception {
        HtmlTextParser doc = (HtmlTextParser) field(app.textView, TextView.class, "document");
        Screen s = AppController.getCanvas().getCurrent();
        // Only a message screen contributes a title; for any other screen the text starts empty.
        StringBuilder b = new StringBuilder(s instanceof MessageScreen
                ? ((lib.gui.core.Label) field(s, MessageScreen.class, "title")).getText() : "");
        // A null document yields the title alone.
        for (Enumeration e = doc == null ? null : doc.items.elements(); e != null && e.hasMoreElements(); ) {
            b.append(((Word) e.nextElement()).text);
        }
        // Comparing without white space lets checks like "Version:1.0" match however the words
        // were spaced or wrapped.
        return b.toString().replaceAll("\\s+", "");
    }

    /**
     * The direction of the open dictionary as read from its header, so tests need not know the
     * language codes.
     */
    static LangPair forward() {
        return new LangPair(app.getMidlet().getDictionary().getHeader().getSourceLanguage(),
                app.getMidlet().getDictionary().getHeader().getTargetLanguage());
    }

    @Test
    public void infoScreenMovesFocusOpensAboutAndArticles() throws Exception {
        AppState.setDirection(forward());
        app.showScreen(38);
        TranslateScreen info = (TranslateScreen) await(TranslateScreen.class);
        // The four headwords of 02E5 in the order this screen lists them, with the markers from
        // the source not shown.
        assertEquals("beta gamma Nota alfa ", info.getWordAt(0) + " " + info.getWordAt(1) + " "
                + info.getWordAt(2) + " " + info.getWordAt(3) + " ");
        info.onKeyPressed(-5, Canvas.FIRE); // About has the focus first
        await(MessageScreen.class);
        // shown() is passed as the failure message so a failing run prints the text that was
        // displayed.
        assertTrue(shown(), shown().contains("Version:1.0"));
        app.showScreen(38);
        info.onKeyPressed(-2, Canvas.DOWN); // down into the list, row 0
        info.onKeyPressed(-2, Canvas.DOWN); // row 1
        info.onKeyPressed(-5, Canvas.FIRE); // opens gamma
        await(GameView.class);
        // Two DOWN presses land on row 1, so opening it leaves index 1 selected.
        assertEquals(1, AppState.getSelectedIndex());
        app.showScreen(38);
        info.onKeyPressed(-2, Canvas.DOWN);
        info.onKeyPressed(-1, Canvas.UP); // up from row 0 returns to About
        // With the focus back on About, command 21 opens the same version message as FIRE did.
        app.onCommand(app.getCommand(21));
        await(MessageScreen.class);
        assertTrue(shown().contains("Version:1.0"));
    }

    @Test
    public void rowsAreCachedPerDictionaryAndReadErrorsShowTheErrorScreen() throws Exception {
        AppState.setDirection(forward());
        app.showScreen(38);
        TranslateScreen info = (TranslateScreen) await(TranslateScreen.class);
        assertEquals("alfa", info.getWordAt(3));
        // The same screen object serves the other direction's rows once the direction changes: row
        // 0 becomes delta, the first headword of 02E6.
        AppState.setDirection(forward().reverse());
        assertEquals("delta", info.getWordAt(0));
        AppState.setDirection(forward());
        assertEquals("beta", info.getWordAt(0));
        // The title lets the loop below recognise the error screen by "T15".
        AppState.setErrorTitle("T15");
        // Row 4 is one past the four headwords of 02E5.
        info.getWordAt(4); // past the last row: the dictionary cannot read it
        for (long end = System.currentTimeMillis() + 5000; !shown().contains("T15"); Thread.sleep(20)) {
            assertTrue(System.currentTimeMillis() < end); // the error screen is shown on the display thread
        }
    }

    @Test
    public void helpNamesTheMenuAndTheDirectionOnlyWhenItCanChange() throws Exception {
        AppState.setDirection(forward());
        app.showScreen(5);
        // the shared text view is painted on the help screen
        assertSame(await(HelpScreen.class), field(app.textView, lib.gui.core.Component.class, "parent"));
        assertTrue(shown(), shown().contains("Translate-translateselectedword"));
        assertTrue(shown().contains("Info-informationabout"));
        assertTrue(shown().contains("Directions-changedirection"));
        String codeB = AppConfig.serviceCodeB;
        try {
            // With code B empty, the Directions line depends only on whether a reverse dictionary
            // is currently open.
            AppConfig.serviceCodeB = "";
            app.showScreen(5);
            assertTrue(shown().contains("Directions-changedirection")); // a reverse is open
            // Reopening with only dictionaryA leaves no reverse, so the next help drops the
            // Directions line.
            app.getMidlet().getDictionary().open(AppConfig.prcKey, "02E5",
                    new DictionaryPart[]{AppState.dictionaryA}, new RecordStorage());
            app.showScreen(5);
            assertFalse(shown().contains("Directions"));
            AppState.setDirection(forward().reverse()); // no reverse to turn to: the open one helps
            app.showScreen(5);
            assertTrue(shown(), shown().contains("Translate-translateselectedword"));
            AppState.setDirection(forward());
            AppConfig.serviceCodeB = codeB;
            app.showScreen(5);
            assertTrue(shown().contains("Directions-changedirection"));
        } finally {
            // Restores code B and reopens all dictionaries so later tests again find both
            // directions.
            AppConfig.serviceCodeB = codeB;
            app.getMidlet().getDictionary().open(AppConfig.prcKey, "02E5", app.getMidlet().getDictionaries(),
                    new RecordStorage());
        }
    }

    @Test
    public void messageScreenShowsEveryCallersTextAndOkReturns() throws Exception {
        AppState.setDisplayPath("root1/Bookhouse/");
        // ids and expect run in parallel: each expect entry holds "|"-separated fragments, so
        // screen 26 must show "Error!", "02E5.prc" and "root1/Bookhouse/".
        int[] ids = {15, 16, 17, 26, 40, 44};
        String[] expect = {"Tt|Mm", "Tt|Mm", "Tt|Mm", "Error!|02E5.prc|root1/Bookhouse/", "Registration|Ifyou", "Tt|Mm"};
        for (int i = 0; i < ids.length; i++) {
            // Starting from the search screen gives OK (command 2) a place to return to, which
            // await checks.
            app.showScreen(39); // from the search screen
            AppState.setErrorTitle("Tt");
            AppState.setErrorMessage("Mm");
            app.showScreen(ids[i]);
            await(MessageScreen.class);
            String text = shown();
            for (String part : expect[i].split("\\|")) {
                assertTrue(ids[i] + ": " + text, text.contains(part));
            }
            app.onCommand(app.getCommand(2));
            await(SearchScreen.class);
        }
        AppState.setErrorMessage("Mm\r\nNn"); // one line break, no blank line
        app.showScreen(17);
        await(MessageScreen.class);
        Vector items = ((HtmlTextParser) field(app.textView, TextView.class, "document")).items;
        // The loop has no bound: if "Mm" is never found, elementAt throws
        // ArrayIndexOutOfBoundsException and the test fails.
        for (int i = 0;; i++) {
            if (((Word) items.elementAt(i)).text.equals("Mm")) {
                assertEquals("Nn", ((Word) items.elementAt(i + 1)).text);
                break;
            }
        }
    }

    @Test
    public void loadingViewShowsTheScreenTwoSecondsThenDarkensOnceAndStops() throws Exception {
        // The controller's private loading view; it must become the current screen once
        // openDownloaded runs.
        LoadingView view = (LoadingView) field(app, AppController.class, "loading");
        Popup popup = app.getPopup();
        // the loader waits for the dictionary index meanwhile (the store is closed by the loader)
        RecordStore index = RecordStore.openRecordStore(AppConfig.prcKey + AppConfig.serviceCodeA, false);
        synchronized (index) {
            // openDownloaded is private, so it is reached by reflection and runs on the test
            // thread.
            Method open = AppController.class.getDeclaredMethod("openDownloaded");
            open.setAccessible(true);
            open.invoke(app);
            assertSame(view, AppController.getCanvas().getCurrent());
            assertTrue(popup.isVisible());
            // The popup is centred: a 240-pixel view with a 200-pixel popup puts it at x = (240 -
            // 200) / 2 = 20.
            assertEquals((view.getWidth() - popup.getWidth()) / 2, popup.getX());
            assertEquals((view.getHeight() - popup.getHeight()) / 2, popup.getY());
            // The top-left pixel of the view's image, read before and after the darkening.
            Image image = (Image) field(view, LoadingView.class, "image");
            int[] px = new int[1];
            image.getRGB(px, 0, 1, 0, 0, 1, 1);
            int before = px[0];
            // the display thread paints under the canvas's stack lock: these paints take it too
            synchronized (field(AppController.getCanvas(), lib.gui.core.RootCanvas.class, "stack")) {
            TaskView.setSampleCount(0); // no rate yet: wall time
            assertFalse(view.paint());
            TaskView.setSampleCount(1);
            TaskView.setFps(10);
            TaskView.frameStart -= 10000;
            TaskView.setFrameCount(5); // 0.6 s at 10 fps, whatever the clock says
            assertFalse(view.paint());
            TaskView.setFrameCount(100);
            // One hundred frames at 10 fps is ten seconds, past the two-second mark, so this paint
            // darkens and reports it.
            assertTrue(view.paint());
            image.getRGB(px, 0, 1, 0, 0, 1, 1);
            int dark = px[0];
            // Only the lowest byte, the blue channel, is compared; darkening must lower it.
            assertTrue((dark & 0xff) < (before & 0xff));
            // A second paint past the mark leaves the pixel as it was: the image darkens once.
            view.paint();
            image.getRGB(px, 0, 1, 0, 0, 1, 1);
            assertEquals(dark, px[0]);
            }
            view.onCommand(app.getCommand(4));
            assertTrue(DownloadControl.getInstance().isCancelled());
            assertFalse(popup.isVisible() || view.isVisible());
            // Stopping records one more sample and a new rate, so the count goes from 1 to 2 and
            // the fps set above no longer holds.
            assertEquals(2, TaskView.getSampleCount());
            assertTrue(TaskView.getFps() != 10);
        }
        // Once the store's lock is released the loader finishes opening; this waits up to five
        // seconds for 02E5's four headwords.
        for (long end = System.currentTimeMillis() + 5000; app.getMidlet().getDictionary().getWordCount() != 4
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        assertEquals(4, app.getMidlet().getDictionary().getWordCount()); // opened, yet
        assertSame(view, AppController.getCanvas().getCurrent()); // the stopped loader shows nothing
    }
}
