package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import lib.dict.tools.FileServer;
import lib.gui.core.Label;
import lib.gui.core.Screen;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The first-run download into record stores or files, and opening the downloaded dictionary. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DownloadTest {

    static final String MEMORY = Strings.get("shdd.internalMemory");
    static final File PRC = new File(System.getProperty("prcDir"));
    static FileServer server;
    static Stall stall;
    static Phone phone;
    static String[] jad;

    @BeforeClass
    public static void start() throws Exception {
        server = FileServer.start(0, PRC);
        // Stall serves the sample file itself, so the test controls when the body stops and when
        // it resumes.
        stall = new Stall(Files.readAllBytes(new File(PRC, "02E5.prc").toPath()));
        stall.start();
        File dir = Files.createTempDirectory("dl").toFile();
        new File(dir, "root2").mkdir(); // root2/Bookhouse will be a file
        // root3 has no Bookhouse folder yet, so a download there has to create it.
        new File(dir, "root3").mkdir();
        // The download address goes to Stall; the update address goes through the file server's
        // redirect path.
        jad = new String[] {"Download-Url: http://127.0.0.1:" + stall.socket.getLocalPort() + "/a",
            "Update-Url: http://127.0.0.1:" + server.getPort() + "/redirect/2641"};
        phone = Phone.start(dir, jad);
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
        // Closing the socket makes accept throw, which ends Stall's loop.
        stall.socket.close();
    }

    /** The first run into record stores: Stop in the last record, then the same choice resumes with a
     * Range request from the saved offset; 02E6 comes through a redirect; then it opens from the stores. */
    @Test
    public void a_recordsStopResumeThenOpen() throws Exception {
        choose(MEMORY);
        String key = AppConfig.prcKey + "02E5";
        // Waits until 741 bytes are saved as progress; the rest of the first 1000 bytes sits in
        // the last, unfinished record.
        until(() -> AppState.findDownload(key) != null && AppState.findDownload(key).downloaded == 741);
        AppController app = phone.controller();
        // Two private fields deep: the controller's download view, then its progress label.
        Label progress = (Label) field(field(app, "download"), "progressBar");
        assertEquals("603 b (" + CatalogLoader.formatSize(AppConfig.totalSize) + ")", progress.getText());
        // Stop must come while a thread is inside downloadRecords reading the last record, or the
        // resume would start at another offset.
        until(() -> Thread.getAllStackTraces().values().stream() // inside the last record
                .anyMatch(t -> Arrays.toString(t).matches(".*readByte.*downloadRecords.*")));
        app.onCommand(app.getCommand(4)); // Stop: back to the choice
        // Stall handles one connection at a time, so the held one must finish before the resumed
        // request can be accepted.
        stall.release.countDown();
        until(() -> !app.getPopup().isVisible());
        choose(MEMORY);
        searchShown();
        // Stall records the Range header of the latest request; the resume asked from byte 741.
        assertEquals("bytes=741-", stall.range);
        assertEquals(1, AppState.getPrcSource());
        assertEquals(1, RecordStore.openRecordStore(key, false).getNumRecords()); // the index
        assertEquals(6, RecordStore.openRecordStore(key + "0", false).getNumRecords());
        assertEquals(6, RecordStore.openRecordStore(AppConfig.prcKey + "02E60", false).getNumRecords());
        // the same resume from a server that ignores the range: the stored part of its body is skipped
        RecordDownload cut = AppState.findDownload(key);
        // Progress is set back by hand, since the first resume has already completed it.
        cut.complete = false;
        cut.downloaded = 741;
        AppState.setRecordProgress(cut);
        stall.ignoreRange = true;
        app.showScreen(2);
        choose(MEMORY);
        searchShown();
        stall.ignoreRange = false;
        // Record 7 holds bytes 741 onward: the server resent bytes 0..740, and they were skipped
        // rather than stored twice.
        assertArrayEquals(Arrays.copyOfRange(stall.data, 741, stall.data.length),
                RecordStore.openRecordStore(key + "0", false).getRecord(7));
    }

    /** Files under root1/Bookhouse/: the partial 02E5.prc.tmp is completed and renamed, then opened. */
    @Test
    public void b_filesResumeTmpThenOpen() throws Exception {
        File dir = new File(phone.files, "root1/Bookhouse");
        dir.mkdirs();
        byte[] prcBytes = Files.readAllBytes(new File(PRC, "02E5.prc").toPath());
        // A 1000-byte .tmp file, as an interrupted download leaves it; the resume must continue
        // from byte 1000.
        Files.write(new File(dir, "02E5.prc.tmp").toPath(), Arrays.copyOf(prcBytes, 1000));
        phone.controller().showScreen(2);
        choose("root1/");
        searchShown();
        assertEquals(2, AppState.getPrcSource());
        assertEquals("file:///root1/Bookhouse/", AppState.getPrcFolder());
        assertArrayEquals(prcBytes, Files.readAllBytes(new File(dir, "02E5.prc").toPath()));
        assertArrayEquals(Files.readAllBytes(new File(PRC, "02E6.prc").toPath()),
                Files.readAllBytes(new File(dir, "02E6.prc").toPath()));
        assertFalse(new File(dir, "02E5.prc.tmp").exists());
        // the same resume from a server that ignores the range
        new File(dir, "02E5.prc").delete();
        Files.write(new File(dir, "02E5.prc.tmp").toPath(), Arrays.copyOf(prcBytes, 1000));
        stall.ignoreRange = true;
        phone.controller().showScreen(2);
        choose("root1/");
        searchShown();
        // Reset at once: the flag lives on the shared Stall, and later requests expect ranges to
        // be honoured.
        stall.ignoreRange = false;
        assertArrayEquals(prcBytes, Files.readAllBytes(new File(dir, "02E5.prc").toPath()));
    }

    /** Needs a and b. A restart is a new MIDlet on the same record stores and files. */
    @Test
    public void c_restartOpensSavedSourceOrResetsIt() throws Exception {
        // Test b left files as the saved source, so the restart opens them.
        restart();
        assertEquals(2, AppState.getPrcSource());
        searchShown();
        // Changed and saved by hand; restart clears only the in-memory copy.
        AppState.setPrcSource(1); // the stores of a are still there
        AppState.save();
        restart();
        assertEquals(1, AppState.getPrcSource());
        searchShown();
        AppState.setPrcSource(2);
        AppState.save();
        // With the file gone, the saved source cannot open and the error screen shows.
        assertTrue(new File(phone.files, "root1/Bookhouse/02E5.prc").delete());
        restart();
        until(() -> AppController.getCanvas().getCurrent() instanceof MessageScreen);
        assertEquals("Initialization error of the dictionary databases.", AppState.getErrorMessage());
        restart(); // the source was reset: the download is offered again
        until(() -> current() instanceof List);
    }

    /** Needs a (the stores and progress of 02E5). Codes 1-4, the failed library check and a
     * dictionary that does not open. */
    @Test
    public void d_errorsGiveTheirMessages() throws Exception {
        // A plain file named Bookhouse occupies the folder's name, so the download folder cannot
        // be created.
        new File(phone.files, "root2/Bookhouse").createNewFile();
        fails("root2/", "Access to the file system denied.");
        long size = AppConfig.fileSizeA;
        // A size that no free space can hold; it is restored right after.
        AppConfig.fileSizeA = Long.MAX_VALUE;
        fails("root3/", "root3/ lacks free space. Please provide some free space and retry.");
        AppConfig.fileSizeA = size;
        // A port that was just closed, so nothing listens there and connecting fails.
        ServerSocket dead = new ServerSocket(0);
        dead.close();
        AppConfig.downloadUrl = "http://127.0.0.1:" + dead.getLocalPort() + "/files/2640";
        fails("root3/", Strings.get("shdd.error.failed_to_connect"));
        String key = AppConfig.prcKey + "02E5";
        RecordStore.deleteRecordStore(key);
        // The index store is replaced by one holding a single one-byte record while progress says
        // 741, so the resume into memory cannot save.
        RecordStore.openRecordStore(key, true).addRecord(new byte[1], 0, 1);
        RecordDownload cut = new RecordDownload();
        cut.name = key;
        cut.downloaded = 741;
        AppState.setRecordProgress(cut);
        fails(MEMORY, "Failed to save the data to the internal memory.");
        File book = new File(phone.files, "root3/Bookhouse/02E5.prc");
        book.mkdir(); // taken as done, but not a file
        fails("root3/", Strings.format(Strings.get("shdd.cantFindPrcOnFlash"),
                new String[] {"02E5.prc", "root3/Bookhouse/"}));
        book.delete();
        Files.write(book.toPath(), new byte[] {'x'}); // taken as done, but does not open
        fails("root3/", "Initialization error of the dictionary databases.");
        // After the failed open the source stays 0, so the next start offers the download again.
        assertEquals(0, AppState.getPrcSource());
    }

    static void fails(String place, String message) throws Exception {
        phone.controller().showScreen(2);
        choose(place);
        until(() -> AppController.getCanvas().getCurrent() instanceof MessageScreen);
        assertEquals(message, AppState.getErrorMessage());
    }

    static void restart() throws Exception {
        AppState.setPrcSource(0); // this run's memory goes: only what was saved counts
        AppState.setPrcFolder("");
        // Keeps the current record store manager so the new MIDlet sees the same stores.
        Phone.records = MIDletBridge.getRecordStoreManager();
        phone = Phone.start(phone.files, jad);
    }

    /** Picks the entry starting with place in the save-location list, as a user would. */
    static void choose(String place) throws Exception {
        // until returns the list once it is current; anything else maps to null and is tried
        // again.
        List list = (List) until(() -> current() instanceof List ? current() : null);
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).startsWith(place)) {
                list.setSelectedIndex(i, true);
                phone.controller().commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        // No entry starts with place; the error names it.
        throw new AssertionError(place);
    }

    static Displayable current() throws Exception {
        return phone.controller().getDisplay().getCurrent();
    }

    /** Waits for the search screen and checks it lists the sample headwords. */
    static void searchShown() throws Exception {
        SearchScreen s = (SearchScreen) until(() -> {
            Screen screen = AppController.getCanvas().getCurrent();
            // The wait ends only once the List is gone, so a search screen still under the
            // location list does not count.
            return screen instanceof SearchScreen && screen.isVisible() && !(current() instanceof List) ? screen : null;
        });
        // Rows 1, 2 and 5 of the sample dictionary; a different or half-written dictionary gives
        // other words.
        assertEquals("acqua albero cane", s.getWordAt(1) + " " + s.getWordAt(2) + " " + s.getWordAt(5));
    }

    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static Object until(Callable<?> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        for (Object v; System.currentTimeMillis() < end; Thread.sleep(20)) {
            // Both null and Boolean.FALSE mean not yet; any other value, true included, ends the
            // wait and is returned.
            if ((v = condition.call()) != null && !Boolean.FALSE.equals(v)) {
                return v;
            }
        }
        throw new AssertionError("timed out");
    }

    /** Serves 02E5.prc: a plain request gets 1000 bytes (into the last record, at 741), then the line
     * hangs until release and the rest follows; a Range request gets the rest with 206, or is taken
     * as a plain one while ignoreRange is set. */
    static final class Stall extends Thread {
        /**
         * Bound to the loopback address only, with a backlog of 5.
         */
        final ServerSocket socket = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        final CountDownLatch release = new CountDownLatch(1);
        final byte[] data;
        volatile String range;
        /**
         * Both are written by the test thread and read by the server thread, hence volatile.
         */
        volatile boolean ignoreRange;

        Stall(byte[] data) throws Exception {
            this.data = data;
            setDaemon(true);
        }

        public void run() {
            try {
                while (true) {
                    try (Socket s = socket.accept()) {
                        BufferedReader in = new BufferedReader(
                                new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
                        String from = null;
                        // Reads headers up to the blank line; only a Range header is kept.
                        for (String l; (l = in.readLine()) != null && l.length() > 0;) {
                            if (l.toLowerCase().startsWith("range:")) {
                                from = l.substring(6).trim();
                            }
                        }
                        // range records what was asked, even when ignoreRange then drops it.
                        range = from;
                        from = ignoreRange ? null : from;
                        OutputStream out = s.getOutputStream();
                        // Only the digits of the header are kept: "bytes=741-" gives 741.
                        int start = from == null ? 0 : Integer.parseInt(from.replaceAll("\\D", ""));
                        out.write(((from == null ? "HTTP/1.0 200 OK" : "HTTP/1.0 206 Partial")
                                + "\r\nContent-Length: " + (data.length - start) + "\r\n\r\n").getBytes("ISO-8859-1"));
                        out.write(data, start, from == null ? 1000 : data.length - start);
                        out.flush();
                        if (from == null) {
                            // Holds this connection until release; no other request is accepted
                            // meanwhile.
                            release.await();
                            out.write(data, 1000, data.length - 1000);
                        }
                    }
                }
            } catch (Exception e) {
                // closed
            }
        }
    }
}
