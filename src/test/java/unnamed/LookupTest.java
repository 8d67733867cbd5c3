/*
 * Drives word lookup end to end on the sample dictionary, installed by a first-run download into
 * the first listed save location. show and open put the direction and word into AppState, then
 * show the search screen and, for open, run command 3; key and focus move through the article in
 * the shared text view, and keys and choose feed raw key codes through the emulator and wait for
 * the display thread. The phone, the controller, the search screen, AppState.document and the
 * history persist across tests, so each test sets its own direction, and the history tests clear
 * the history first. Private widgets are read by reflection to check selection, scrolling and menu
 * state.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import lib.dict.core.Dictionary;
import lib.dict.core.DictionaryPart;
import lib.dict.tools.DictionaryCompiler;
import lib.dict.tools.FileServer;
import lib.gui.core.Label;
import lib.gui.core.MenuBar;
import lib.gui.core.RootCanvas;
import lib.gui.core.Screen;
import lib.gui.core.SuggestionBar;
import lib.gui.core.TextField;
import lib.gui.core.WordList;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Looking words up: search screen, article, translate from the article, history. */
public class LookupTest {
    /**
     * Shared by all tests; install creates it once.
     */
    static Phone phone;
    static AppController app;
    /**
     * The controller's own search screen, so reference comparisons against the canvas's current
     * screen hold.
     */
    static SearchScreen search;
    /**
     * itEn is the sample's direction as read from its header; enIt is its reverse.
     */
    static LangPair itEn, enIt;

    /** Installs the sample dictionary the way a user does: first-run download into internal memory. */
    @BeforeClass
    public static void install() throws Exception {
        FileServer server = FileServer.start(0, new File(System.getProperty("prcDir")));
        String url = "Url: http://127.0.0.1:" + server.getPort() + "/files/264";
        phone = Phone.start(Files.createTempDirectory("lookup").toFile(), "Download-" + url + "0", "Update-" + url + "1");
        app = phone.controller();
        final Display display = Display.getDisplay(phone.midlet);
        List list = (List) waitFor(new Callable() {
            public Object call() {
                return display.getCurrent() instanceof List ? display.getCurrent() : null;
            }
        });
        // Entry 0 is the first save location in the list.
        list.setSelectedIndex(0, true);
        app.commandAction(List.SELECT_COMMAND, list);
        search = (SearchScreen) get(app, "search");
        waitFor(new Callable() {
            public Object call() {
                return canvas().getCurrent() == search && search.isVisible() ? search : null;
            }
        });
        Dictionary dictionary = phone.midlet.getDictionary();
        itEn = new LangPair(dictionary.getHeader().getSourceLanguage(), dictionary.getHeader().getTargetLanguage());
        enIt = itEn.reverse();
    }

    /**
     * Only null means "not yet": any other value, Boolean.FALSE included, ends the wait and is
     * returned; after 20 seconds the assertion fails.
     */
    static Object waitFor(Callable condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        Object o;
        while ((o = condition.call()) == null) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        return o;
    }

    static RootCanvas canvas() {
        return AppController.getCanvas();
    }

    /**
     * Uses the runtime class, so only fields declared directly on that class are found.
     */
    static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The search screen in direction pos with the query word. */
    static void show(String word, LangPair pos) {
        AppState.setDirection(pos);
        AppState.setWord(word);
        app.showScreen(39);
    }

    /** Looks word up from the search screen with command 3. */
    static void open(String word, LangPair pos) {
        show(word, pos);
        command(3);
    }

    static void command(int id) {
        app.onCommand(app.getCommand(id));
    }

    static String selected() throws Exception {
        // The headword at the word list's selected row, as the search screen reports it.
        return search.getWordAt(((WordList) get(search, "wordList")).getSelectedIndex());
    }

    static String field() throws Exception {
        return ((TextField) get(search, "searchField")).getBuffer().toString();
    }

    /**
     * Words of the article currently parsed into AppState.document, not a copy.
     */
    static Word word(int i) {
        return (Word) AppState.document.items.elementAt(i);
    }

    static String title() {
        // Item 0 of the document is the article's headword, which is valid only when the article
        // view is showing.
        assertTrue(canvas().getCurrent() instanceof GameView);
        return word(0).text;
    }

    static int find(String text) {
        // Returns the first word with that text; there is no bound, so a missing word ends in
        // ArrayIndexOutOfBoundsException.
        for (int i = 0;; i++) {
            if (word(i).text.equals(text)) {
                return i;
            }
        }
    }

    /** Presses a key on the current screen and returns the text at the focus. */
    static String key(int keyCode, int gameAction) {
        // The key goes to the current screen, and the result is the caret text of the shared text
        // view afterwards.
        canvas().getCurrent().onKeyPressed(keyCode, gameAction);
        return app.textView.getCaretText();
    }

    /** Moves the focus right to the word text, inside a link or not. */
    static void focus(String text, boolean link) {
        // Steps RIGHT until both the caret text and its being inside a link (its block tag is a
        // Record) match; the assertion fails as soon as onKeyPressed returns true before that.
        while (!(app.textView.getCaretText().equals(text)
                && AppState.document.blockTags.get(word(app.textView.getFocusIndex())) instanceof Record == link)) {
            assertFalse("no " + text, app.textView.onKeyPressed(0, Canvas.RIGHT));
        }
    }

    @Test
    public void keysOnTheSearchScreenMeetTheLicenceGate() throws Exception {
        show("", itEn);
        // A keypad digit on the search screen opens the registration message instead of typing,
        // and the field stays empty.
        search.onKeyPressed('2', 0);
        Screen screen = canvas().getCurrent();
        assertTrue(screen instanceof MessageScreen && screen.isVisible());
        assertEquals(Strings.get("shdd.registration"), ((Label) get(screen, "title")).getText());
        assertEquals("", field());
    }

    @Test
    public void typedTextMovesTheWordListAndTheReverseDictionaryServesTheOtherDirection() throws Exception {
        show("", itEn);
        assertEquals(itEn.getDisplayName(), ((Label) get(search, "headerLabel")).getText());
        SuggestionBar keys = (SuggestionBar) get(search, "suggestionList");
        // Key '6' on the suggestion bar types "m", and the list jumps to the first headword
        // starting with it.
        keys.onKeyPressed('6', 0);
        assertEquals("m", field());
        assertEquals("mangiare", selected());
        keys.onKeyPressed('a', 0);
        keys.onKeyPressed('r', 0);
        assertEquals("mare", selected());
        ((WordList) get(search, "wordList")).onKeyPressed(0, Canvas.DOWN);
        assertEquals("notte", selected());
        assertEquals("notte", field());
        search.openSearchBox();
        final Display display = Display.getDisplay(phone.midlet);
        TextBox box = (TextBox) waitFor(new Callable() {
            public Object call() {
                return display.getCurrent() instanceof TextBox ? display.getCurrent() : null;
            }
        });
        box.setString("Pane");
        // A null command is enough for the search screen to take the box's text; "Pane" arrives
        // lowercased.
        search.commandAction(null, box);
        assertEquals("pane", field());
        assertEquals("pane", selected());

        // The second direction is served by the reverse dictionary, with its own header label.
        show("do", enIt);
        assertEquals(enIt.getDisplayName(), ((Label) get(search, "headerLabel")).getText());
        assertFalse(itEn.getDisplayName().equals(enIt.getDisplayName()));
        assertEquals("dog", selected());
    }

    @Test
    public void anExactMatchWinsAmongTheHeadwordsSharingThePrefix() throws Exception {
        show("can", itEn);
        assertEquals("cane", selected());
        File src = new File(phone.files, "root1/x/src.txt");
        src.getParentFile().mkdirs();
        FileWriter out = new FileWriter(src);
        // Three headwords where "Roma" and "roma" differ only in case and "romano" extends them.
        out.write("code: 02E5\nsource: ital\ntarget: engl\nid: 1\ntitle: t\n= Roma\n1 Rome\n= roma\n1 rum\n= romano\n1 roman\n");
        out.close();
        DictionaryCompiler.compile(src, new File(src.getParentFile(), "02E5.prc"));
        Dictionary own = new Dictionary();
        own.open("file:///root1/x/", "02E5", new DictionaryPart[] {new DictionaryPart("02E5")}, new FileRecordSource());
        // The screen's private dictionary is swapped for this one and put back in finally, so
        // later tests keep the sample.
        Field f = SearchScreen.class.getDeclaredField("dictionary");
        f.setAccessible(true);
        Object sample = f.get(search);
        f.set(search, own);
        try {
            // Each pair is query and expected selection: the exact case wins ("roma"), otherwise
            // the first headword sharing the prefix ignoring case ("rom" and "ROMA" both give
            // "Roma").
            String[][] cases = {{"roma", "roma"}, {"rom", "Roma"}, {"ROMA", "Roma"}, {"romano", "romano"}};
            for (int i = 0; i < cases.length; i++) {
                ((TextField) get(search, "searchField")).setText(cases[i][0]);
                // Rereads the field against the swapped dictionary, as after a dictionary change.
                search.onDictionaryChanged();
                assertEquals(cases[i][0], cases[i][1], selected());
            }
        } finally {
            f.set(search, sample);
        }
    }

    /** In a Greek article the pipe is a separator inside the word, not a piece of its own. */
    @Test
    public void aGreekArticleKeepsThePipeInsideItsWord() throws Exception {
        File src = new File(phone.files, "root1/y/src.txt");
        src.getParentFile().mkdirs();
        // The Greek translation carries a "|" between its letters.
        Files.write(src.toPath(), "code: 02E5\nsource: engl\ntarget: gree\nid: 1\ntitle: t\n= word\n1 \u03bb\u03ad\u03be|\u03b7\n"
                .getBytes("UTF-8"));
        DictionaryCompiler.compile(src, new File(src.getParentFile(), "02E5.prc"));
        Dictionary own = new Dictionary();
        own.open("file:///root1/y/", "02E5", new DictionaryPart[] {new DictionaryPart("02E5")}, new FileRecordSource());
        HtmlTextParser article = new HtmlTextParser();
        own.getArticle(0, article);
        article.flush();
        // Item 1 is the first word after the headword; the whole translation must be one word,
        // pipe included.
        assertEquals("\u03bb\u03ad\u03be|\u03b7", ((Word) article.items.elementAt(1)).text);
    }

    @Test
    public void translateOpensTheSelectedHeadwordsArticle() throws Exception {
        open("casa", itEn);
        assertEquals("casa", title());
        // Type 3 marks the headword at the head of the article.
        assertEquals(3, word(0).type);
        int house = find("house");
        // The comma after "house" is its own word, joined to it without a space.
        assertTrue(word(house + 1).text.equals(",") && word(house + 1).joined);
        // The link's record keeps the target word and its label, "2" for this link.
        Record link = (Record) AppState.document.blockTags.get(word(find("casale")));
        assertEquals("casale", link.name);
        assertEquals("2", link.label);
        assertTrue(AppState.document.blockTags.get(word(find("Modi"))) instanceof PlaceholderHandler);
        // The focus starts on item 1, the first word after the headword.
        assertEquals(1, app.textView.getFocusIndex());
        assertEquals("house", key(0, Canvas.RIGHT));
        assertEquals("home", key(0, Canvas.RIGHT));
        assertEquals("house", key(0, Canvas.LEFT));
        assertEquals("firm", key(0, Canvas.DOWN));
        assertEquals("house", key(0, Canvas.UP));
        // Key '9' moves the focus on to "casale" and '3' back to "casa".
        assertEquals("casale", key('9', 0));
        assertEquals("casa", key('3', 0));
        // This article fits the view, so it does not scroll.
        assertEquals(Boolean.FALSE, get(app.textView, "scrollable"));

        show("pan", itEn);
        ((WordList) get(search, "wordList")).onKeyPressed(-5, Canvas.FIRE);
        assertEquals("pane", title());
    }

    @Test
    public void aTableIsLaidOutRowByRowAndATallArticleScrolls() throws Exception {
        open("essere", itEn);
        int io = find("io");
        // "io" and "sono" sit in the same table row, one word apart, so they share a baseline, as
        // does "am"; "tu" is a later row and "be" comes before the table.
        assertEquals("sono", word(io + 2).text);
        assertEquals(word(io).baseline, word(io + 2).baseline);
        assertEquals(word(io).baseline, word(find("am")).baseline);
        assertTrue(word(find("tu")).baseline > word(io).baseline);
        assertTrue(word(find("be")).baseline < word(io).baseline);
        // A 40-pixel view is too short for this article, so it must scroll.
        app.textView.setBounds(0, 0, canvas().getWidth(), 40);
        assertEquals(Boolean.TRUE, get(app.textView, "scrollable"));
        // The scroll bar's maximum equals the full content height.
        assertEquals(new Integer(app.textView.getContentHeight()), get(app.textView.getScrollBar(), "maximum"));
        key('9', 0);
        assertTrue(((Integer) get(app.textView, "scrollOffset")).intValue() > 0);
    }

    @Test
    public void fireOnAWordOfTheArticleLooksItUp() throws Exception {
        open("cane", itEn);
        focus("dog", false);
        // FIRE on a plain word, not a link, looks it up in the reverse direction.
        key(-5, Canvas.FIRE);
        assertEquals("dog", title());
        assertEquals(enIt, AppState.getDirection());
    }

    @Test
    public void aLinksLabelDecidesDirectionAndSearch() throws Exception {
        // link dir (label) i = 0..3: from article, the link's word, the article it opens
        String[][] cases = {{"cane", "gatto", "gatto"}, {"cane", "dog", "dog"},
            {"casa", "casale", "casale"}, {"casalinga", "house", "house"}};
        for (int i = 0; i < cases.length; i++) {
            open(cases[i][0], itEn);
            focus(cases[i][1], true);
            command(3);
            assertEquals(cases[i][2], title());
            assertEquals(i == 1 || i == 3 ? enIt : itEn, AppState.getDirection());
            assertEquals(i < 2 ? 0 : 2, AppState.getSearchMode());
        }
        // an anchor: the article starts at its label
        open("casale", itEn);
        focus("casa", true);
        command(3);
        assertEquals("casa", title());
        // The anchor opens the article at its label, so "Modi" follows the headword directly.
        assertEquals("Modi", word(1).text);

        // a word not in the dictionary cancels: the article stays
        open("casa", itEn);
        focus("casale", true);
        ((Record) AppState.document.blockTags.get(word(app.textView.getFocusIndex()))).name = "casolare";
        command(3);
        assertEquals("casa", title());
        assertTrue(canvas().getCurrent().isVisible());
    }

    static boolean historyShown() throws Exception {
        Object bar = get(get(app, "article"), "menuBar");
        // The menu bar's shown table holds Boolean.TRUE for command 20 when it is offered.
        return ((Hashtable) get(bar, "shown")).get(app.getCommand(20)) == Boolean.TRUE;
    }

    /** Presses and releases the keys on the phone's keypad and waits until the MIDlet has handled them. */
    static void keys(int... codes) throws Exception {
        DisplayAccess access = MIDletBridge.getMIDletAccess(phone.midlet).getDisplayAccess();
        for (int code : codes) {
            access.keyPressed(code);
            access.keyReleased(code);
        }
        final CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after the key events already queued, so the latch opening means they
        // have been handled; the wait gives up after ten seconds.
        canvas().getDisplay().callSerially(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    /** Chooses the command on the article's bar as a user does: Menu (left soft key), down to it, Select. */
    static void choose(int id) throws Exception {
        // Key -6 opens the article's menu; the command's position in its items is the number of
        // DOWN presses (-2) before Select (-5).
        keys(-6);
        Object bar = get(get(app, "article"), "menuBar");
        int at = ((Vector) get(bar, "items")).indexOf(app.getCommand(id));
        assertTrue("not offered: " + id, at >= 0 && ((MenuBar) bar).isOpen());
        for (int i = 0; i < at; i++) {
            keys(-2);
        }
        keys(-5);
    }

    @Test
    public void historyStepsBackAndForward() throws Exception {
        AppState.history.clear();
        open("casa", itEn);
        open("cane", itEn);
        focus("dog", false);
        command(3);
        // casa, cane, then dog reached from cane's article: three entries.
        assertEquals(3, AppState.getHistoryCount());
        assertTrue(historyShown());
        choose(20);
        assertEquals("dog", title());
        choose(48);
        assertEquals("cane", title());
        choose(48);
        assertEquals("casa", title());
        choose(49);
        assertEquals("cane", title());
        choose(49);
        assertEquals("dog", title());
        // Stepping back and forward restores each entry's direction as well, and leaves the count
        // unchanged.
        assertEquals(enIt, AppState.getDirection());
        assertEquals(3, AppState.getHistoryCount());
    }

    @Test
    public void historyEnds() throws Exception {
        AppState.history.clear();
        open("casa", itEn);
        open("pane", itEn);
        choose(20);
        // Forward at the newest entry stays on "pane"; below, back at the oldest stays on "casa".
        choose(49);
        assertEquals("pane", title());
        choose(48);
        choose(48);
        assertEquals("casa", title());
        open("vino", itEn);
        // Opening "vino" while "casa" is current drops "pane", the entry after it, leaving two.
        assertEquals(2, AppState.getHistoryCount());
        choose(20);
        choose(48);
        assertEquals("casa", title());
        choose(49);
        assertEquals("vino", title());

        AppState.history.clear();
        // With the history empty, stepping back keeps the current article.
        choose(48);
        assertEquals("vino", title());
        assertEquals(0, AppState.getHistoryCount());
        assertFalse(historyShown());
    }
}
