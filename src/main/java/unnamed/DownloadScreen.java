/*
 * Downloads one or two PRC files named by AppConfig, either as whole files on the device file
 * system or record by record into RMS record stores, as chosen by AppState.getDownloadMode().
 * startDownload lays out the message text and the progress label, then starts the DownloadControl,
 * whose task is this screen's run method. run calls fetchToFile or downloadRecords for the main
 * URL and then the update URL, turns their integer result codes and exceptions into a localized
 * error message, and picks the next screen. Both paths resume partial downloads with HTTP Range
 * requests and save their progress through AppState. The bytesDone counter and the progress label
 * are shared by every reading helper.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import lib.dict.core.BinaryReader;
import lib.dict.core.DictionaryException;
import lib.dict.core.RecordBuffer;
import lib.gui.core.Label;
import lib.gui.core.MenuBar;
import lib.gui.core.Popup;
import lib.gui.core.Screen;
import lib.gui.core.UrlUtil;
import lib.gui.event.Action;
import lib.gui.event.ActionHandler;

/**
 * Implements ActionHandler for the menu and Runnable so that DownloadControl, given this screen
 * through setTask, can run the download body.
 */
public final class DownloadScreen extends Screen implements ActionHandler, Runnable {

    private AppController app;
    private MenuBar menu;
    /**
     * A text label used as the progress display, placed just below the message text each time
     * startDownload runs.
     */
    private Label progressBar;
    private DownloadControl downloader;
    
    /**
     * Built once when the screen is constructed, so the total shown after the counter is
     * AppConfig.totalSize at that moment. refreshProgress and readChunk append it to the formatted
     * bytesDone.
     */
    private final String sizeSuffix =
        " (" + CatalogLoader.formatSize(AppConfig.totalSize) + ")";
    /**
     * Byte count shown on the label, summed over both files of a run. run resets it to zero. It
     * grows by the size already on the device or recorded when a download resumes, and by every
     * read in readChunk.
     */
    private long bytesDone;
    
    
    /**
     * Pointer events go to the shared text view, which startDownload attaches to this screen and
     * sizes to its message text.
     */
    public final boolean pointerPressed(int x, int y) {
        return this.app.textView.pointerPressed(x, y);
    }

    public final boolean pointerReleased(int x, int y) {
        return this.app.textView.pointerReleased(x, y);
    }

    public final boolean pointerDragged(int x, int y) {
        return this.app.textView.pointerDragged(x, y);
    }
    
    /**
     * Builds the hidden screen with its menu, progress label and download control. Nothing is
     * fetched until startDownload calls downloader.start().
     */
    public DownloadScreen(AppController app) {
        super(AppController.getCanvas());
        this.setVisible(false);
        this.app = app;
        this.menu = new MenuBar(this, 36);
        this.menu.setListener(this.app);
        this.menu.setMode((byte) -2);
        DisplayManager.style(this.menu);
        this.progressBar = 
            new Label(this, 0, 0, this.width, 10, "");
        DisplayManager.style(this.progressBar);
        // The control holds the cancel flag that every loop below polls, and it runs this screen
        // as its task.
        this.downloader = new DownloadControl();
        this.downloader.setTask(this);
    }

    public final void onSelect(Action command) {
        ViewBinder.show((ViewBinder) command, this.menu);
    }
    
    /**
     * Must be called to begin a download. It rebuilds the two-message text, sizes the view to that
     * text, shows the label at zero and starts the task.
     */
    public final void startDownload() {
        TextContent content = new TextContent();
        content.addMessage(
             Strings.get("shdd.network_phase_3"),
             (byte)0, false, false, 0, 
             true, false, true, false, null, true);
        
        content.addMessage(
             Strings.get("shdd.stopMessage"),
             (byte)0, false, false, 0, 
             true, false, true, false, null, true);
            
        // The text view is shared with other screens, so its key handler, parent and listener are
        // reset before it gets this content.
        this.app.textView.setKeyHandler(null);
        this.app.textView.setParent(this);
        // The view is first given the full screen so getContentHeight measures the text at full
        // width. It is then shrunk to that height so the progress label can sit 3 pixels below it.
        this.app.textView.setBounds(0, 0, this.getWidth(), this.getHeight());
        this.app.textView.setListener(null);
        this.app.textView.setDocument(content);
        int contentHeight = this.app.textView.getContentHeight();
        this.app.textView.setBounds(0, 0, this.getWidth(), contentHeight);
        this.progressBar.setPosition(0, this.app.textView.getY() + 
            this.app.textView.getHeight() + 3);
        this.bytesDone = 0;
        this.progressBar.setVisible(true);
        this.refreshProgress();
        this.menu.activate();
        this.setVisible(true);
        this.repaint();
        // Starting comes last, so run sees the final layout when it places the busy popup under
        // the progress label.
        this.downloader.start();
    }
    
    /**
     * Only command 4 stops the download; other commands just hide the screen.
     */
    public final boolean onCommand(Action command) {
        if (command.getId() == 4) {
            this.downloader.cancel();
        }

        // Every command, stopping or not, ends with the screen hidden and the shared text view's
        // handlers cleared. Returning true marks the command as handled.
        this.setVisible(false);
        this.app.textView.setKeyHandler(null);
        this.app.textView.setListener(null);
        return true;
    }
    
    /**
     * Download body. It shows a busy popup, fetches the configured files in the mode stored in
     * AppState, and then shows screen 16 on success, screen 44 for a connection failure, or screen
     * 17 for any other error. If the download was cancelled, no screen is shown.
     */
    public final void run() {
        int progressBottom = this.progressBar.getY() + this.progressBar.getHeight();
        // The popup is centred in the space between the bottom of the progress label and the menu
        // bar.
        int freeHeight = this.getHeight() - progressBottom - this.menu.getBarHeight();
        Popup indicator = this.app.getPopup();
        indicator.setParent(this);
        indicator.setPosition((this.width - indicator.getWidth()) / 2, 
            progressBottom + (freeHeight - indicator.getHeight()) / 2);
        indicator.setVisible(true);
        indicator.start();
        String errorMessage = null;
        // Holds the code of the latest helper call. A nonzero code is rethrown as IOException so
        // the IOException handler below can choose a message from it.
        int result = 0;
        
        try {
            int mode = AppState.getDownloadMode();
            this.bytesDone = 0;
            this.refreshProgress();


            // Mode 1 stores the file in record stores. The update file, if any, is fetched only
            // after the main one returns 0.
            if (mode == 1) {
                result = this.downloadRecords(AppConfig.downloadUrl,
                                         AppConfig.prcKey, AppConfig.serviceCodeA);

                if (result != 0) {
                    throw new IOException();
                }
                
                if (AppConfig.updateUrl.length() > 0) {
                    // A cancel between files returns at once. The finally below still hides the
                    // popup, and no next screen is shown.
                    if (this.downloader.isCancelled()) {
                        return;
                    }

                    result = this.downloadRecords(AppConfig.updateUrl,
                                             AppConfig.prcKey, AppConfig.serviceCodeB);

                    if (result != 0) {
                        throw new IOException();
                    }
                }

                if (this.downloader.isCancelled()) {
                    return;
                }
                // The PRC source is recorded as record stores only after both files have
                // completed.
                AppState.setPrcSource(1);
                AppState.save();
            } else if (mode == 2) {
                DownloadProgress progress = new DownloadProgress();

                try {
                    progress.path = AppState.getStorageRoot();

                    result = this.fetchToFile(AppConfig.downloadUrl, progress,
                                            AppConfig.serviceCodeA, AppConfig.fileSizeA);

                    if (result != 0) {
                        throw new IOException();
                    }
                    
                    if (AppConfig.updateUrl.length() > 0) {
                        if (this.downloader.isCancelled()) {
                            return;
                        }

                        result = this.fetchToFile(AppConfig.updateUrl, progress,
                                                AppConfig.serviceCodeB, AppConfig.fileSizeB);

                        if (result != 0) {
                            throw new IOException();
                        }
                    }
                    
                    // Builds the same folder path that fetchToFile used, adding the file URL
                    // scheme when the stored root lacks it.
                    String folder = AppState.getStorageRoot() + "Bookhouse/";
                    
                    if (folder.indexOf("file:///") == -1) {
                        folder = "file:///" + folder;
                    }

                    if (this.downloader.isCancelled()) {
                        return;
                    }

                    // The folder is stored before checkLibrary, which can then look at it. If the
                    // check fails, the path is saved without the scheme and screen 26 is shown
                    // instead of the success screen.
                    AppState.setPrcFolder(folder);
                    if (AppState.checkLibrary()) {
                        AppState.setPrcSource(2);
                    } else {
                        String displayPath = folder;
                        if (folder.indexOf("file:///") != -1) {
                            displayPath = displayPath.substring(8);
                        }

                        AppState.setDisplayPath(displayPath);
                        AppState.save();
                        this.app.showScreen(26);
                        return;
                    }
                } finally {
                    // Runs on success, error, cancel and the early returns alike, so the bytes
                    // counted so far are saved for the next attempt.
                    AppState.setFileProgress(progress);
                    AppState.save();
                }
            }
        } catch (OutOfMemoryError e) {
            errorMessage = Strings.get("shdd.out_of_memory");

        } catch (IOException e) {
            // The codes come from fetchToFile and downloadRecords. A cancel throws before a new
            // code is stored, so result stays 0, the default leaves the message null, and the
            // cancel check below ends the run quietly.
            switch (result) {
            case 1:
                errorMessage = Strings.get("shdd.fileSystemAccessError");
                break;
            case 2:
                String pattern = Strings.get("shdd.freeSpaceNotAvailable");
                String root = AppState.getStorageRoot();
                if (root.indexOf("file:///") != -1) {
                    root = root.substring(8);
                }

                int slash = root.indexOf('/');
                if (slash != -1) {
                    root = root.substring(0, slash + 1);
                }

                errorMessage = Strings.format(pattern, new String[] {root});
                break;
            case 3:
                errorMessage = Strings.get("shdd.error.failed_to_connect");
                break;
            case 4:
                errorMessage = Strings.get("shdd.error.cant_write_to_storage");
                break;
            default:
                break;
            }
        } catch (SecurityException e) {
            errorMessage = Strings.get("shdd.error.failed_to_connect");
        } catch (InvalidRecordIDException e) {
            errorMessage = Strings.get("shdd.error.cant_write_to_storage");
        } catch (RecordStoreNotFoundException e) {
            errorMessage = Strings.get("shdd.error.cant_write_to_storage");
        } catch (RecordStoreException e) {
            errorMessage = Strings.get("shdd.error.cant_write_to_storage");
        } catch (DictionaryException e) {
            errorMessage = Strings.get("shdd.error.cant_init_downloaded_prc");
        } finally {
            // The popup is hidden and stopped on every exit, including the early returns inside
            // the try.
            Popup busy = this.app.getPopup();
            busy.setVisible(false);
            busy.stop();
        }
        
        if (this.downloader.isCancelled()) {
            return;
        }

        // Without an error message the download counts as finished.
        if (errorMessage == null) {
            this.app.showScreen(16);
            return;
        }

        AppState.setErrorMessage(errorMessage);
        AppState.setErrorTitle(Strings.get("shdd.error"));
        // Code 3 means the network failed, so that case gets its own screen.
        if (result == 3) {
            this.app.showScreen(44);
            return;
        }
        this.app.showScreen(17);
    }
    
    /*
     * Downloads a file into the storage folder, resuming a partial ".tmp" file.
     * Returns 0 on success, 1 on a file system error, 2 when free space is short
     * and 3 when the connection fails.
     */
    private int fetchToFile(String url, DownloadProgress progress, String name, long expectedSize)
            throws IOException {
        HttpConnection connection = null;
        DataInputStream input = null;
        OutputStream output = null;
        FileConnection file = null;

        try {
            // Cancel exceptions thrown outside the inner try blocks leave this method, so run gets
            // them with result unchanged.
            if (this.downloader.isCancelled()) {
                throw new IOException("Interrupted by user");
            }

            String folder = progress.path + "Bookhouse/";
            if (folder.indexOf("file:///") == -1) {
                folder = "file:///" + folder;
            }

            // The Bookhouse folder is created if it is missing. Any failure here returns 1 and
            // closes the directory connection.
            FileConnection directory = null;
            try {
                directory = (FileConnection)Connector.open(folder);
                if (!directory.exists()) {
                    directory.mkdir();
                }
            } catch (IOException e) {
                return 1;
            } catch (SecurityException e) {
                return 1;
            } finally {
                if (directory != null) {
                    directory.close();
                }
            }

            String fileName = folder + name + ".prc";
            long fileSize;

            try {
                file = (FileConnection)Connector.open(fileName);
                // A .prc file is only ever made by the rename at the end, so its presence means
                // the file is complete. Its size is counted and no connection is made.
                if (file.exists()) {
                    long existingSize = file.fileSize();
                    this.bytesDone += existingSize;
                    progress.downloaded += existingSize;
                    return 0;
                }

                file.close();
                // Partial data lives in a .tmp file, whose current length is where the download
                // resumes.
                file = (FileConnection)Connector.open(fileName + ".tmp");
                if (!file.exists()) {
                    file.create();
                }

                fileSize = file.fileSize();
            } catch (IOException e) {
                return 1;
            } catch (SecurityException e) {
                return 1;
            }

            // Bytes already on disk count toward both the label and the saved progress before any
            // network work.
            this.bytesDone += fileSize;
            this.refreshProgress();
            if (!this.progressBar.isVisible()) {
                this.progressBar.setVisible(true);
            }

            progress.downloaded += fileSize;
            // Only the missing part must fit. For example, an expected size of 5,000,000 with
            // 1,000,000 on disk needs 4,000,000 bytes free, so 3,000,000 available returns 2.
            if (expectedSize - fileSize > file.availableSize()) {
                return 2;
            }

            try {
                connection = (HttpConnection)Connector.open(UrlUtil.prepare(url));
                // Asks the server for the bytes from the .tmp length onward, for example
                // "bytes=1000000-".
                connection.setRequestProperty("Range", "bytes=" + fileSize + "-");

                // Follows redirects until a non-redirect answer comes. The header name is tried in
                // both letter cases, a relative path is put after the host, and a missing scheme
                // becomes http. Each new connection repeats the Range header.
                while (connection.getResponseCode() == 301 || connection.getResponseCode() == 302) {
                    String location = connection.getHeaderField("location");
                    if (location == null) {
                        location = connection.getHeaderField("Location");
                    }

                    if (location == null) {
                        throw new IOException("wrong redirect response!");
                    }

                    if (location.startsWith("/") || location.startsWith("\\")) {
                        location = connection.getHost() + location;
                    }

                    if (!location.startsWith("http://") && !location.startsWith("https://")) {
                        location = "http://" + location;
                    }

                    connection.close();
                    connection = (HttpConnection)Connector.open(location);
                    connection.setRequestProperty("Range", "bytes=" + fileSize + "-");
                }

                int responseCode = connection.getResponseCode();
                // 206 is a partial response to the Range request. 200 is accepted too, as the
                // server may ignore the range; its body starts at byte 0, so the bytes already in
                // the .tmp file are skipped.
                if (responseCode != 200 && responseCode != 206) {
                    throw new IOException();
                }

                input = connection.openDataInputStream();
                if (responseCode == 200 && !this.skipBytes(input, fileSize)) {
                    throw new IOException();
                }
                // The output stream opens at the .tmp length, so new bytes are appended after the
                // stored part.
                output = file.openOutputStream(fileSize);
            } catch (IOException e) {
                return 3;
            } catch (SecurityException e) {
                return 3;
            }

            if (this.downloader.isCancelled()) {
                throw new IOException("Interrupted by user");
            }

            try {
                // Each pass reads up to 2048 bytes through readChunk, which also advances the
                // label. A shorter read means the stream has ended and stops the loop.
                while (true) {
                    byte[] buffer = new byte[2048];
                    int read = this.readChunk(buffer, input, 2048);
                    output.write(buffer, 0, read);
                    progress.downloaded += read;
                    if (read != 2048) {
                        break;
                    }
                    // This cancel is inside the try, so it ends up as code 1. run still ends
                    // quietly because it checks isCancelled before reporting.
                    if (this.downloader.isCancelled()) {
                        throw new IOException("Interrupted by user");
                    }
                }
            } catch (EOFException e) {
                // end of the stream, the file is complete
            } catch (IOException e) {
                return 1;
            }

            this.refreshProgress();
            try {
                // The rename to .prc happens only after the whole body is written, which is what
                // the existence check above relies on.
                file.rename(name + ".prc");
            } catch (IOException e) {
                return 1;
            }
            return 0;
        } finally {
            // Closes everything that was opened. Close errors are printed and do not change the
            // returned code.
            try {
                if (file != null) {
                    file.close();
                }

                if (input != null) {
                    input.close();
                }

                if (output != null) {
                    output.close();
                }

                if (connection != null) {
                    connection.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Shows the running byte count followed by the fixed total suffix.
     */
    private void refreshProgress() {
        this.progressBar.setText(CatalogLoader.formatSize(this.bytesDone) + this.sizeSuffix);
        this.progressBar.repaint();
    }
    
    
    /*
     * Downloads a PRC file record by record into record stores.
     * Returns 0 on success, 3 when the connection fails and 4 when the
     * index can't be stored.
     */
    private int downloadRecords(String url, String storePrefix, String name)
            throws IOException, RecordStoreException, DictionaryException {
        /*
         * Check if already exist in the store
         * if yes, and finished return 0;
         * if yes, and started, then go on from the downloadedBytes
         */
        RecordDownload progress = new RecordDownload();
       
        // The index store is named with the prefix and name. Record data goes into stores with the
        // same name plus a number, starting with "0".
        String storeName = storePrefix + name;    
        progress.name = storeName;
        
        // Progress saved by an earlier run is added to the counter. A download already marked
        // complete returns 0 without opening a connection.
        RecordDownload previous = AppState.findDownload(storeName);
        boolean resume = previous != null;
        if (resume) {
            this.bytesDone = this.bytesDone + previous.downloaded;
            this.refreshProgress();
            if (previous.complete) {
                return 0;
            }
        }

        DataInputStream stream = null;
        RecordStore store = null;
        // A connection failure returns 3 before the try whose finally closes resources.
        HttpConnection connection;
        try {
            connection = (HttpConnection)Connector.open(UrlUtil.prepare(url));
        } catch (IOException e) {
            return 3;
        } catch (SecurityException e) {
            return 3;
        }

        // Every exit from here on, early returns included, goes through the finally at the end,
        // which closes the store, the stream and the connection.
        try {
        PackIndex index;
        // A fresh start deletes the first data store so that records from an older attempt are not
        // mixed in.
        if (!resume) {
            try {
                RecordStore.deleteRecordStore(storeName + "0");
            } catch (RecordStoreNotFoundException e) {
            }

            try {
                while (connection.getResponseCode() == 301 || connection.getResponseCode() == 302) {
                    String location = connection.getHeaderField("location");
                    if (location == null) {
                        location = connection.getHeaderField("Location");
                    }

                    if (location == null) {
                        throw new IOException("wrong redirect response!");
                    }

                    if (location.startsWith("/") || location.startsWith("\\")) {
                        location = connection.getHost() + location;
                    }

                    if (!location.startsWith("http://") && !location.startsWith("https://")) {
                        location = "http://" + location;
                    }

                    connection.close();
                    connection = (HttpConnection)Connector.open(location);
                }

                // A fresh start reads from byte 0, so only a full 200 answer is accepted here.
                if (connection.getResponseCode() != 200) {
                    throw new IOException();
                }

                if (this.downloader.isCancelled()) {
                    throw new IOException("Interrupted by user");
                }

                stream = connection.openDataInputStream();
                // The header is 76 skipped bytes, a 2-byte count and 10 bytes per entry. With 5
                // records that is 78 + 50 = 128 bytes, so a first offset of 200 skips 72 more
                // bytes to reach the first record.
                index = this.readIndex(stream);
                int headerSize = 78 + 10 * index.recordCount;
                if (index.offsets[0] > headerSize) {
                    this.skipBytes(stream, index.offsets[0] - headerSize);
                }
            } catch (IOException e) {
                return 3;
            }

            try {
                // The index is saved before any record, so a resumed run can read it back from the
                // store.
                saveIndex(index, storeName);
            } catch (IOException e) {
                return 4;
            }

            // Progress is a byte position in the PRC file. It starts at the first record's offset,
            // which is also the Range value a resumed run will ask for.
            progress.downloaded = index.offsets[0];
            AppState.setRecordProgress(progress);
            AppState.save();
        } else {
            // On resume, the index is read from record 1 of the index store, the only record
            // saveIndex writes.
            store = RecordStore.openRecordStore(storeName, false);
            byte[] data = store.getRecord(1);
            DataInputStream indexStream = new DataInputStream(new ByteArrayInputStream(data));

            try {
                index = PackIndex.read(indexStream);
            } catch (IOException e) {
                return 4;
            }

            store.closeRecordStore();
        }

        int storeIndex = 0;
        int firstRecord = 0;
        if (resume) {
            try {
                // Requests the file from the saved byte position. Redirects are followed as on the
                // fresh path, with the header repeated on each new connection.
                connection.setRequestProperty("Range", "bytes=" + previous.downloaded + "-");

                while (connection.getResponseCode() == 301 || connection.getResponseCode() == 302) {
                    String location = connection.getHeaderField("location");
                    if (location == null) {
                        location = connection.getHeaderField("Location");
                    }

                    if (location == null) {
                        throw new IOException("wrong redirect response!");
                    }

                    if (location.startsWith("/") || location.startsWith("\\")) {
                        location = connection.getHost() + location;
                    }

                    if (!location.startsWith("http://") && !location.startsWith("https://")) {
                        location = "http://" + location;
                    }

                    connection.close();
                    connection = (HttpConnection)Connector.open(location);
                    connection.setRequestProperty("Range", "bytes=" + previous.downloaded + "-");
                }

                int responseCode = connection.getResponseCode();
                if (responseCode != 200 && responseCode != 206) {
                    throw new IOException();
                }

                stream = connection.openDataInputStream();
                // A server that ignores the range sends the file from byte 0 with 200: the part
                // stored already is skipped.
                if (responseCode == 200 && !this.skipBytes(stream, previous.downloaded)) {
                    throw new IOException();
                }
            } catch (IOException e) {
                return 3;
            }

            // Finds the first record not yet stored by adding record sizes to the first offset
            // until the sum equals the saved position. For example, offset 100, sizes 50 and 70,
            // and a saved position of 220 give firstRecord 2. A position equal to the first offset
            // leaves it at 0.
            storeIndex = previous.storeIndex;
            long offset = index.offsets[0];
            for (int i = 0; i < index.recordCount; i++) {
                offset += index.sizes[i];
                if (offset == previous.downloaded) {
                    firstRecord = i + 1;
                    break;
                }
            }

            progress.downloaded = previous.downloaded;
            progress.storeIndex = storeIndex;
        }

        // This cancel is not caught here, so it reaches run, whose cancel check ends quietly.
        if (this.downloader.isCancelled()) {
            throw new IOException();
        }

        String recordStoreName = storeName + storeIndex;

            RecordBuffer buffer = new RecordBuffer();

            for (int i = firstRecord; i < index.recordCount; i++) {
                // The index holds no size for the last record, so its bytes are read one at a time
                // until the stream ends.
                if (i == index.recordCount - 1) {
                    // the last record runs until the end of the stream
                    byte[] lastRecord = new byte[65536];
                    int count = 0;

                    try {
                        while (true) {
                            lastRecord[count] = stream.readByte();
                            count++;
                            if (this.downloader.isCancelled()) {
                                throw new IOException("Interrupted by user.");
                            }
                        }
                    } catch (EOFException | ArrayIndexOutOfBoundsException e) {
                        // Reading stops at end of stream or when the 65536-byte array is full.
                        // Either way, the bytes read so far become the record, and their count is
                        // written into the index as its size.
                        buffer.data = new byte[count];
                        index.sizes[index.recordCount - 1] = count;
                        System.arraycopy(lastRecord, 0, buffer.data, 0, count);
                        buffer.length = count;
                    } catch (IOException e) {
                        return 3;
                    }
                } else {
                    try {
                        // The buffer is reused and grows only when a record is larger than any
                        // before it. A short read raises DictionaryException 516, which run
                        // reports as a failure to initialise the file.
                        int size = index.sizes[i];
                        buffer.length = size;
                        if (buffer.data == null || buffer.length > buffer.data.length) {
                            buffer.data = new byte[buffer.length];
                        }

                        if (this.readChunk(buffer.data, stream, size) != size) {
                            throw new DictionaryException(516);
                        }
                    } catch (IOException e) {
                        return 3;
                    }
                }

                try {
                    // After each record, progress and the index are saved, so an interrupted run
                    // resumes right after the last stored record.
                    store = RecordStore.openRecordStore(recordStoreName, true);
                    store.addRecord(buffer.data, 0, buffer.length);
                    progress.downloaded += buffer.length;
                    // The record ID is taken as the record count after adding. This holds as long
                    // as records are only ever added to these stores.
                    index.recordIds[i] = store.getNumRecords();
                    index.storeNumbers[i] = storeIndex;
                    store.closeRecordStore();
                    AppState.setRecordProgress(progress);
                    AppState.save();

                    try {
                        saveIndex(index, storeName);
                    } catch (IOException e) {
                        return 4;
                    } catch (RecordStoreException e) {
                        // the record is stored already: only the index could not be saved
                        return 4;
                    }
                } catch (RecordStoreException e) {
                    // the current store is full, continue in the next one
                    storeIndex++;
                    // The next store is deleted first, so a resumed run that fills the current
                    // store again starts that store empty before writing the record that failed.
                    recordStoreName = storeName + storeIndex;

                    try {
                        if (store != null) {
                            store.closeRecordStore();
                        }
                    } catch (RecordStoreException closeError) {
                    }

                    try {
                        RecordStore.deleteRecordStore(recordStoreName);
                    } catch (RecordStoreNotFoundException deleteError) {
                    }

                    // Failures from this retry are not caught here and reach run as a storage
                    // error.
                    store = RecordStore.openRecordStore(recordStoreName, true);
                    store.addRecord(buffer.data, 0, buffer.length);
                    progress.downloaded += buffer.length;
                    progress.storeIndex = storeIndex;
                    index.recordIds[i] = store.getNumRecords();
                    index.storeNumbers[i] = storeIndex;
                    store.closeRecordStore();
                    AppState.setRecordProgress(progress);
                    AppState.save();

                    try {
                        saveIndex(index, storeName);
                    } catch (IOException saveError) {
                        return 4;
                    }
                }

                if (this.downloader.isCancelled()) {
                    throw new IOException();
                }
            }

            // Completion is saved, so a later call with the same store name returns 0 at once.
            progress.complete = true;
            AppState.setRecordProgress(progress);
            AppState.save();
            return 0;
        } finally {
            // Closes the store, stream and connection on every exit. Close errors are only
            // printed.
            try {
                if (store != null) {
                    try {
                        store.closeRecordStore();
                    } catch (RecordStoreException e) {
                        e.printStackTrace();
                    }
                }

                if (stream != null) {
                    stream.close();
                }

                if (connection != null) {
                    connection.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    
    /**
     * Replaces the index store with a new one holding the serialized index as its single record,
     * so the resume path can always read it with getRecord(1).
     */
    private static void saveIndex(PackIndex index, String storeName)
            throws IOException, RecordStoreException {
        try {
            RecordStore.deleteRecordStore(storeName);
        } catch (RecordStoreException e) {
        }

        RecordStore store = RecordStore.openRecordStore(storeName, true);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytes);
        index.write(output);
        byte[] data = bytes.toByteArray();
        store.addRecord(data, 0, data.length);
        output.close();
        bytes.close();
        store.closeRecordStore();
    }

    /**
     * Reads the PRC header: it skips 76 bytes, reads a 2-byte record count, then 10-byte entries
     * of type code (4), resource id (2) and offset (4).
     */
    private PackIndex readIndex(DataInputStream stream) throws IOException {
        skipBytes(stream, 76L);
        // A count of zero or less is rejected before any array is sized from it.
        int count = BinaryReader.readShort(stream);
        if (count <= 0) {
            throw new IOException("Invalid record count");
        }
        PackIndex index = new PackIndex(count);

        for (int i = 0; i < count; ++i) {
            index.typeCodes[i] = BinaryReader.readInt(stream);
            index.resourceIds[i] = BinaryReader.readShort(stream);
            index.offsets[i] = BinaryReader.readInt(stream);
            if (this.downloader.isCancelled()) {
                throw new IOException("Interrupted by user");
            }
        }

        if (index.offsets[0] < 0) {
            throw new IOException("Invalid record offset");
        }

        // Each size is the gap to the next offset, and offsets must not decrease. For example,
        // offsets 100, 150 and 220 give sizes 50 and 70. The last size stays unset until
        // downloadRecords reads that record.
        for (int i = 0; i < count - 1; ++i) {
           if (index.offsets[i + 1] < index.offsets[i]) {
               throw new IOException("Invalid record offset");
           }
           index.sizes[i] = index.offsets[i + 1] - index.offsets[i];
        }
       
        return index;
    }

    /**
     * Reads into buffer from offset 0 until length bytes arrive or the stream ends, updating
     * bytesDone and the label after each read. A negative length means the whole buffer. The
     * return value is below length only at end of stream.
     */
    private int readChunk(byte[] buffer, InputStream stream, int length)
            throws IOException {
        int total = 0;
        if (length < 0) {
            length = buffer.length;
        }

        int read;
        // Each read asks for at most a tenth of AppConfig.totalSize and never more than what is
        // still missing.
        while ((read = stream.read(buffer, total, Math.min(length - total, AppConfig.totalSize / 10))) != -1) {
            total += read;
            this.bytesDone += read;
            this.progressBar.setText(CatalogLoader.formatSize(this.bytesDone) + this.sizeSuffix);
            this.progressBar.repaint();

            if (total >= length) {
                break;
            }

            if (this.downloader.isCancelled()) {
                throw new IOException("Interrupted by user.");
            }
        }

        return total;
    }

    /**
     * Discards count bytes from the stream. It returns false if the stream ends first or skip
     * makes no progress, and it throws on cancel.
     */
    private boolean skipBytes(DataInputStream stream, long count) throws IOException {
        
        if (count == 0L) {
            return true;
        }

        // When AppConfig.isSamsung is set, bytes are read and discarded instead of using skip. For
        // example, 2500 bytes are read as 1024, 1024 and 452.
        if (AppConfig.isSamsung) {
            long remaining = count;

            do {
                int chunk;
                // Counts above Integer.MAX_VALUE are handled in int-sized chunks.
                if (remaining > Integer.MAX_VALUE) {
                    chunk = Integer.MAX_VALUE;
                    remaining -= Integer.MAX_VALUE;
                } else {
                    chunk = (int) remaining;
                    remaining = 0L;
                }

                byte[] buffer = new byte[Math.min(chunk, 1024)];
                int done = 0;

                do {
                    int read = stream.read(buffer, 0, Math.min(chunk - done, 1024));
                    if (read < 0) {
                        return false;
                    }
                    done += read;
                    if (this.downloader.isCancelled()) {
                        throw new IOException("Interrupted by user.");
                    }
                } while (done < chunk);
            } while (remaining > 0L);
        } else {
            long skipped;
            do {
                // skip may drop fewer bytes than asked, so it is repeated until the count reaches
                // zero.
                skipped = stream.skip(count);
                if (skipped <= 0L) {
                    return false;
                }
                count -= skipped;
            } while (count > 0L);
        }

        return true;
    }
}
