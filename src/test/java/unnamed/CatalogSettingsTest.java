/*
 * Integration tests that start the application on an emulated phone, with a local file server
 * supplying the sample dictionary, then check the catalog, the recent list, settings persistence
 * and exit. install runs once per class, so every test shares one phone, one controller and the
 * installed dictionary, and AppState changes carry over between tests. field reads private state
 * by reflection. The exit test restarts the application on the same record stores to see what the
 * store alone preserves.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import lib.dict.core.Dictionary;
import lib.dict.tools.FileServer;
import lib.gui.core.TextField;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Catalog, recent list, settings across restarts, exit. */
public class CatalogSettingsTest {

    static Phone phone;
    static AppController app;

    /** Downloads the sample dictionary into the record stores and waits for the search screen. */
    @BeforeClass
    public static void install() throws Exception {
        FileServer server = FileServer.start(0, new File(System.getProperty("prcDir")));
        // The server's port is read back with getPort to build the download and update URLs passed
        // as JAD attributes.
        String url = "http://127.0.0.1:" + server.getPort() + "/files/";
        start("Download-Url: " + url + "2640", "Update-Url: " + url + "2641");
        // One 20-second deadline covers the wait for the List and the wait for a nonzero product
        // count; awaitSearch keeps its own 10-second limit.
        long end = System.currentTimeMillis() + 20000;
        while (!(app.getDisplay().getCurrent() instanceof List)) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        // Fires the List's select command on the list itself, as a user pressing select would.
        app.commandAction(List.SELECT_COMMAND, app.getDisplay().getCurrent());
        awaitSearch();
        // the search screen goes on to build the catalog, which clears the shared text view
        while (AppState.getProductCount() == 0) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * Each start gets a fresh temporary folder; with no arguments, as on restart, no JAD
     * attributes are given.
     */
    static void start(String... jad) throws Exception {
        phone = Phone.start(Files.createTempDirectory("phone").toFile(), jad);
        app = phone.controller();
    }

    static void awaitSearch() throws Exception {
        // The failure message is the current screen's toString, which shows which screen start-up
        // stopped at.
        for (long end = System.currentTimeMillis() + 10000; !(AppController.getCanvas().getCurrent() instanceof SearchScreen); ) {
            assertTrue("" + AppController.getCanvas().getCurrent(), System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * getDeclaredField searches only type itself, so type must be the declaring class, not a
     * subclass; o is null for a static field.
     */
    static Object field(Object o, Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void writeCatalog(byte[] bytes) throws Exception {
        // Opening with false fails if the catalog store does not exist yet, rather than creating
        // an empty one.
        RecordStore store = RecordStore.openRecordStore(AppConfig.catalogKey, false);
        store.setRecord(1, bytes, 0, bytes.length);
        store.closeRecordStore();
    }

    @Test
    public void otherDictionariesListsTheKnownProductsWithSizes() throws Exception {
        app.showScreen(39);
        app.onCommand(app.getCommand(37));
        String text = "";
        for (Object w : ((HtmlTextParser) field(app.textView, TextView.class, "document")).items) {
            text += ((Word) w).text;
        }
        // All whitespace is stripped after joining the words, so the check does not depend on how
        // the text was split into words.
        text = text.replaceAll("\\s+", "");
        assertTrue(text, text.contains("Italian-EnglishDictionary(1.6Mb)"));
        assertTrue(text, text.contains("German-EnglishDictionary(931.7Kb)"));
    }

    @Test
    public void aProductWhoseLanguagePairIsRejectedIsLeftOut() throws Exception {
        // Three products: an unrecognised language name, a plain pair, and a pair given as ISO
        // codes; only the first should be dropped.
        String xml = "<c><catalog id='1' version='1'>"
                + "<product id='1' priority='1'><component type='dict' from_lang='Elvish' to_lang='English'/></product>"
                + "<product id='2' priority='2'><component type='dict' from_lang='German' to_lang='English'/></product>"
                + "<product id='3' priority='3'><component type='dict' from_lang='fi' to_lang='zh'/></product>"
                + "</catalog></c>";
        SaveState catalog = new SaveState();
        CatalogLoader.parseCatalog(new ByteArrayInputStream(xml.getBytes("UTF-8")), catalog, true);
        assertEquals(2, catalog.products.size());
        assertEquals(2, ((ChapterEntry) catalog.products.elementAt(0)).id);
        assertEquals("finn-chin", ((ChapterEntry) catalog.products.elementAt(1)).dictionary.toString()); // ISO codes
    }

    @Test
    public void catalogIsReadFromTheStoreAndRebuiltWhenUnreadable() throws Exception {
        SaveState one = new SaveState();
        one.products = new Vector();
        // A catalog holding only the second loaded product is written over the stored record, so
        // the next load must yield just that one product.
        one.products.addElement(CatalogLoader.loadCatalog().products.elementAt(1));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        one.write(new DataOutputStream(bytes));
        writeCatalog(bytes.toByteArray());
        assertEquals(1, Pending.count());
        assertEquals(2650, ((ChapterEntry) CatalogLoader.loadCatalog().products.elementAt(0)).id);
        // A one-byte record cannot be read as a catalog. Resetting the count first shows that the
        // rebuild sets it again.
        writeCatalog(new byte[]{1});
        AppState.setProductCount(0);
        assertEquals(2, Pending.count());
        assertEquals(2, AppState.getProductCount());
        RecordStore store = RecordStore.openRecordStore(AppConfig.catalogKey, false);
        assertEquals(1, store.getNumRecords());
        assertTrue(store.getRecord(1).length > 100); // written back over the bad record
        store.closeRecordStore();
    }

    @Test
    public void shellTextsFollowTheLocaleRules() throws Exception {
        // The language is restored in finally because every test shares AppState.
        String lang = AppState.getLanguage();
        try {
            SaveState catalog = new SaveState();
            AppState.setLanguage("Italian"); // the device language ends the search
            CatalogLoader.parseCatalog(getClass().getResourceAsStream("/catalog.xml"), catalog, false);
            assertEquals("Dizionario|Prima versione|Completo|Dizionari per telefoni Java",
                    catalog.shellDescription + "|" + catalog.changes + "|" + catalog.conditions + "|" + catalog.description);
            ChapterEntry product = (ChapterEntry) catalog.products.elementAt(0);
            assertEquals("Dizionario Italiano-Inglese 2011-03-01", product.names.get("Italian") + " " + product.updated);
            assertNotNull(product.dictionary2);
            AppState.setLanguage("French"); // English replaces a block before it
            CatalogLoader.parseCatalog(getClass().getResourceAsStream("/catalog.xml"), catalog, false);
            assertEquals("Dictionary|First version|Full|Dictionaries for Java phones",
                    catalog.shellDescription + "|" + catalog.changes + "|" + catalog.conditions + "|" + catalog.description);
            String xml = "<c><catalog id='1' version='1'/><shell><strings locale='English'><description>E"
                    + "</description></strings><strings locale='German'><description>G</description></strings>"
                    + "</shell></c>"; // but no later block replaces English
            // The language is still French, which has no block here, so the English block is used
            // and the German block after it is ignored.
            CatalogLoader.parseCatalog(new ByteArrayInputStream(xml.getBytes("UTF-8")), catalog, false);
            assertEquals("E", catalog.shellDescription);
        } finally {
            AppState.setLanguage(lang);
        }
    }

    @Test
    public void committedLookupGoesToTheRecentList() throws Exception {
        app.showScreen(39);
        ((TextField) field(AppController.getCanvas().getCurrent(), SearchScreen.class, "searchField")).setText("casa");
        app.onCommand(app.getCommand(3));
        assertEquals("casa", RecentList.getTitle(0));
        assertEquals(AppState.getDirection(), RecentList.getDictionary(0));
    }

    @Test
    public void recentListKeepsTwentyNewestFirstAndMovesARepeatToTheFront() throws Exception {
        // There are 21 codes for a list that keeps 20, so en falls off the end and de becomes the
        // oldest.
        String[] codes = {"en", "de", "fr", "es", "ru", "it", "nl", "ja", "hr", "cs", "et", "el", "hu", "la", "lt",
                "pl", "pt", "ro", "sr", "sl", "sv"};
        for (String code : codes) {
            RecentList.add(code, new LangPair("uk-" + code));
        }
        assertEquals(20, RecentList.size());
        assertEquals("sv", RecentList.getTitle(0));
        assertEquals("de", RecentList.getTitle(19));
        // uk-pl is already present. The old entry is removed rather than kept, as sv stays second
        // and the size stays 20, even though the new title differs.
        RecentList.add("again", new LangPair("uk-pl"));
        assertEquals(20, RecentList.size());
        assertEquals("again sv", RecentList.getTitle(0) + " " + RecentList.getTitle(1));
        assertEquals(new LangPair("uk-pl"), RecentList.getDictionary(0));
    }

    @Test
    public void exitClosesTheDictionaryAndSessionAndSettingsSurviveARestart() throws Exception {
        app.showScreen(39);
        // The dictionary is taken before exit so that its opened array can be checked afterwards.
        Dictionary dictionary = app.getMidlet().getDictionary();
        // Each setting gets a value that the reset below changes, so a restart that lost it would
        // fail the final comparison.
        RecentList.add("ultima", new LangPair("en-de"));
        AppState.setLanguage("English");
        AppState.setPrcFolder("file:///root1/x/");
        AppState.storeDirection(AppState.getDirection().reverse());
        AppState.setDownloadMode(2);
        AppState.setStorageRoot("root1/");
        AppState.setDisplayPath("root1/x/");
        AppState.setProductCount(7);
        RecordDownload recordProgress = new RecordDownload();
        recordProgress.name = "02E5";
        // A value above the int range checks that the byte offset survives as a full long.
        recordProgress.downloaded = 1234567890123L;
        recordProgress.complete = true;
        recordProgress.storeIndex = 3;
        AppState.setRecordProgress(recordProgress);
        DownloadProgress fileProgress = new DownloadProgress();
        fileProgress.path = "root1/";
        fileProgress.downloaded = 99;
        AppState.setFileProgress(fileProgress);
        AppState.save();
        // The reversed direction is kept as text to compare after the restart.
        String saved = AppState.getDirection().toString();
        ((TextField) field(AppController.getCanvas().getCurrent(), SearchScreen.class, "searchField")).setText("cane");
        app.onCommand(app.getCommand(6)); // commits the query, then exits
        // After exit, the dictionary's first opened slot is null, the shared loader control is
        // cancelled, and the emulator's current MIDlet is no longer this one.
        assertNull(((String[]) field(dictionary, Dictionary.class, "opened"))[0]);
        assertTrue(DownloadControl.getInstance().isCancelled());
        assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());

        // what only the record store keeps is cleared before the second start
        AppState.setLanguage(null);
        AppState.setPrcSource(0);
        AppState.setPrcFolder("");
        AppState.setDirection(null);
        AppState.setHasDirection(false);
        AppState.setWord("");
        AppState.setDownloadMode(1);
        AppState.setStorageRoot(null);
        AppState.setDisplayPath(null);
        AppState.setProductCount(0);
        AppState.setFileProgress(null);
        // The same object may still be held by AppState, so its name is cleared; findDownload can
        // then succeed only if the restart reloads the entry from the store.
        recordProgress.name = "";
        ((Vector) field(null, RecentList.class, "recent")).removeAllElements();
        // The first run's record store manager is kept in Phone.records before the restart, so the
        // second start sees the same stores.
        Phone.records = MIDletBridge.getRecordStoreManager();
        start();
        awaitSearch();
        // The prc source reads back as 1 even though the reset set it to 0, and the word is cane,
        // committed by the exit command.
        assertEquals("English|1|file:///root1/x/|" + saved + "|cane|2|root1/|root1/x/|99",
                AppState.getLanguage() + "|" + AppState.getPrcSource() + "|" + AppState.getPrcFolder() + "|"
                + AppState.getDirection() + "|" + AppState.getWord() + "|" + AppState.getDownloadMode() + "|"
                + AppState.getStorageRoot() + "|" + AppState.getDisplayPath() + "|"
                + AppState.getFileProgress().downloaded);
        assertTrue(AppState.hasDirection());
        assertEquals(7, AppState.getProductCount());
        RecordDownload restored = AppState.findDownload("02E5");
        assertEquals(1234567890123L, restored.downloaded);
        assertTrue(restored.complete);
        assertEquals(3, restored.storeIndex);
        // cane is newest because the exit command committed it after ultima was added.
        assertEquals("cane ultima", RecentList.getTitle(0) + " " + RecentList.getTitle(1));
    }
}
