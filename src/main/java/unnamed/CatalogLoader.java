/*
 * Loads the product catalog, preferring a serialized copy in record 1 of the record store named by
 * AppConfig.catalogKey. Otherwise it parses the bundled /catalog.xml resource and saves the result
 * back to that record. Parsing is a chain of pull-parser loops: parseCatalog scans the document
 * and hands the catalog element to parseCatalogElement and, when fullMode is false, the shell
 * element to parseShell, and both use readText for element bodies. Each nested loop starts at the
 * parser's current event and stops on the event that ended it, so the caller's loop resumes from
 * there. formatSize is a separate helper that renders byte counts.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import lib.gui.core.Font;
import lib.io.streams.ResourceStream;
import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

// Parser event types: 1 end of document, 2 start tag, 3 end tag, 4 text.
public final class CatalogLoader {
    /**
     * Returns the cached catalog when record 1 reads back cleanly; a missing store, a missing
     * record or a read error is printed and control falls through to the rebuild from XML below.
     */
    static SaveState loadCatalog() {
        InputStream iStream = null;
        DataInputStream dis = null;
        SaveState cachedCatalog = null;

        RecordStore store = null;
        try {
            // Opening with createIfNecessary false means this read never creates an empty store; a
            // first run lands in the RecordStoreNotFoundException branch instead.
            store = RecordStore.openRecordStore(AppConfig.catalogKey, false);
            byte [] bytes = store.getRecord(1);
            iStream = new ByteArrayInputStream(bytes);
            dis = new DataInputStream(iStream);

            cachedCatalog = new SaveState();
            cachedCatalog.read(dis);
            return cachedCatalog;
        } catch (RecordStoreNotFoundException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The finally block also runs on the successful return, so the streams and store are
            // closed before the cached catalog reaches the caller; each close has its own try so
            // one failure does not skip the others.
            try {
                if (dis != null) {
                    dis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                if (iStream != null) {
                    iStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
        }
        // Reached whenever the cached copy was not returned; the caches are released, the
        // collector is requested and the thread sleeps one second, so that what those calls free
        // can be reclaimed before the full parse allocates the catalog.
        Font.releaseCache();

        AppController.clearCache();
        System.gc();
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        String name = "/catalog.xml";
        SaveState catalog = new SaveState();
        // The resource is looked up through SaveState's class, and the leading slash makes the
        // name absolute on the class path; a missing resource yields null and the caller gets no
        // catalog.
        iStream = catalog.getClass().getResourceAsStream(name);

        if (iStream == null) {
            return null;
        }
        ResourceStream stream = new ResourceStream(iStream);

        // fullMode true means shell elements are ignored and every product's updated value is
        // replaced by a fixed default in parseCatalogElement.
        parseCatalog(stream, catalog, true);
        try {
            iStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        RecordStore rs = null;
        try {
            // Opened with createIfNecessary true; record 1 is overwritten if the store holds any
            // record, otherwise addRecord creates it, and in a new store the first added record
            // gets id 1, the id the cached read uses.
            rs = RecordStore.openRecordStore(AppConfig.catalogKey, true);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(buffer);
            catalog.write(dos);

            // DataOutputStream writes straight through to the ByteArrayOutputStream, so the array
            // is complete here even before the streams are closed.
            byte[] bytes = buffer.toByteArray();
            dos.close();
            buffer.close();

            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, bytes, 0, bytes.length);
            } else {
                rs.addRecord(bytes, 0, bytes.length);
            }
            // The product count and app state are saved only after the record write succeeds; any
            // exception in this block is printed and the parsed catalog is still returned.
            AppState.setProductCount(catalog.products.size());
            AppState.save();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // the store is closed whether the write succeeded or not
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
        }
        return catalog;
    }

    /**
     * Clears or creates the product list (initial capacity 10, growing by 20), then walks the
     * whole document as UTF-8. The listed exceptions are printed and swallowed, so the catalog
     * keeps whatever was parsed before the failure. The reader is closed in every case, which also
     * closes the input stream passed in.
     */
    public static void parseCatalog(InputStream input, SaveState catalog, boolean fullMode) {
        if (catalog.products == null) {
            catalog.products = new Vector(10, 20);
        } else {
            catalog.products.removeAllElements();
        }
        InputStreamReader reader = null;
        try {
            reader = new InputStreamReader(input, "UTF-8");
            KXmlParser parser = new KXmlParser();
            parser.setInput(reader);
            int eventType = parser.getEventType();
            while (true) {
                if (eventType == 1) {
                    break;
                }
                String name = parser.getName();
                switch (eventType) {
                    case 2:
                        // A catalog element is consumed by parseCatalogElement up to its end tag;
                        // the next() below then moves past it. In full mode a shell element is not
                        // handled, and its children are simply stepped over by this loop.
                        if (name.equals("catalog")) {
                            parseCatalogElement(parser, catalog, fullMode);
                        } else if (name.equals("shell") && !fullMode) {
                            parseShell(parser, catalog);
                        }
                        break;
                }
                eventType = parser.next();
            }
        } catch (java.lang.SecurityException e) {
            e.printStackTrace();
        } catch (java.lang.NullPointerException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Chooses one strings block by locale and copies its description, changes and conditions into
     * the catalog. Until a block matching AppState's language appears, an English block replaces
     * any earlier choice and a non-English block replaces only a non-English choice; a match ends
     * the search. With language French and blocks German, English, French: German is taken,
     * English replaces it, French replaces English. With Russian the same blocks end on English,
     * since French cannot replace it.
     */
    private static void parseShell(KXmlParser parser, SaveState catalog) throws XmlPullParserException, IOException {
        int eventType = parser.getEventType();
        String defaultLocaleName = AppState.getLanguage();
        boolean deviceLocaleFound = false;
        boolean blockSelected = false;
        String selectedLocale = null;
        while (eventType != 1) {
            String name = parser.getName();
            switch (eventType) {
                case 2:
                    if (name.equals("strings")) {
                        if (!deviceLocaleFound) {
                            String currentLocale = parser.getAttributeValue(null, "locale");
                            if (currentLocale.equals(defaultLocaleName)) {
                                blockSelected = true;
                                deviceLocaleFound = true;
                                selectedLocale = currentLocale;
                            } else if (currentLocale.equals("English")) {
                                blockSelected = true;
                                selectedLocale = currentLocale;
                            } else if (selectedLocale == null || !selectedLocale.equals("English")) {
                                blockSelected = true;
                                selectedLocale = currentLocale;
                            } else {
                                blockSelected = false;
                            }
                        } else {
                            blockSelected = false;
                        }
                    } else if (blockSelected) {
                        if (name.equals("description")) {
                            // Each later selected block overwrites only the texts it contains,
                            // which is how English or the device language replaces an earlier
                            // choice.
                            catalog.shellDescription = readText(parser);
                        } else if (name.equals("changes")) {
                            catalog.changes = readText(parser);
                        } else if (name.equals("conditions")) {
                            catalog.conditions = readText(parser);
                        }
                    }
                    break;
                case 3:
                    if (name.equals("shell")) {
                        return;
                    }
                    break;
            }
            eventType = parser.next();
        }
        // End of document before the shell end tag is reported as IOException, which parseCatalog
        // catches.
        throw new IOException();
    }

    /**
     * Called on the catalog start tag: reads its numeric id and version, then consumes events up
     * to the catalog end tag, adding one ChapterEntry per product and choosing the catalog
     * description. A missing or non-numeric id or version makes Integer.parseInt throw
     * NumberFormatException, which propagates out of parseCatalog.
     */
    private static void parseCatalogElement(KXmlParser parser, SaveState catalog, boolean fullMode) throws XmlPullParserException, IOException {
        catalog.id = Integer.parseInt(parser.getAttributeValue(null, "id"));
        catalog.version = Integer.parseInt(parser.getAttributeValue(null, "version"));

        int eventType = parser.getEventType();
        boolean foundDefaultDescription = false;
        String defaultLocaleName = AppState.getLanguage();
        while (eventType != 1) {
            String name = parser.getName();
            switch (eventType) {
                case 2:
                    if (name.equals("product")) {
                        // Each product runs its own loop from its start tag to its end tag;
                        // setting eventType to 1 there leaves the loop without reading past the
                        // end tag, so the outer next() moves on from it.
                        ChapterEntry product = new ChapterEntry();
                        product.id = Integer.parseInt(parser.getAttributeValue(null, "id"));
                        product.priority = Integer.parseInt(parser.getAttributeValue(null, "priority"));
                        boolean skip = false;
                        boolean closed = false;

                        eventType = parser.getEventType();
                        AppState.getLanguage();
                        while (eventType != 1) {
                            name = parser.getName();
                            switch (eventType) {
                                case 2:
                                    if (name.equals("strings")) {
                                        // Only the first name tag after a strings start tag is
                                        // used: its text attribute is stored under the block's
                                        // locale, and the inner loop stops on that tag without
                                        // advancing. If no name tag follows before the end of the
                                        // document, IOException is thrown.
                                        String localeName = parser.getAttributeValue(null, "locale");
                                        boolean nameFound = false;
                                        eventType = parser.getEventType();
                                        while (eventType != 1) {
                                            name = parser.getName();
                                            switch (eventType) {
                                                case 2:
                                                    if (name.equals("name")) {
                                                        String title = parser.getAttributeValue(null, "text");
                                                        product.names.put(localeName, title);
                                                        nameFound = true;
                                                    }
                                                    break;
                                            }
                                            if (nameFound) {
                                                break;
                                            }
                                            eventType = parser.next();
                                        }
                                        if (!nameFound) {
                                            throw new IOException();
                                        }
                                    } else
                                    if (name.equals("component")) {
                                        String type = parser.getAttributeValue(null, "type");
                                        // The first dict component fills dictionary and each later
                                        // one fills dictionary2, overwriting the previous second
                                        // pair.
                                        if (type.equals("dict")) {
                                            if (product.dictionary == null) {
                                                try {
                                                    product.dictionary = new LangPair(
                                                            parser.getAttributeValue(null, "from_lang"), parser.getAttributeValue(null, "to_lang"));
                                                } catch (IllegalArgumentException ex) {
                                                    // A language pair that LangPair rejects marks the
                                                    // product to be left out of the catalog, but parsing
                                                    // still goes on to its closing tag.
                                                    skip = true;
                                                }
                                            } else {
                                                try {
                                                    product.dictionary2 = new LangPair(
                                                            parser.getAttributeValue(null, "from_lang"), parser.getAttributeValue(null, "to_lang"));
                                                } catch (IllegalArgumentException ex) {
                                                    skip = true;
                                                }
                                            }
                                        } else if (type.equals("file")) {
                                            product.url = parser.getAttributeValue(null, "url");
                                            product.updated = parser.getAttributeValue(null, "updated");
                                            // The empty branch keeps the file's own updated value
                                            // only in non-full mode and only when it is non-empty;
                                            // full mode or a missing or empty value gets the fixed
                                            // default.
                                            if (!fullMode && product.updated != null && !product.updated.equals("")) {
                                            } else {
                                                product.updated = "2010-12-16";
                                            }
                                            // size must parse as an integer; a missing value
                                            // throws NumberFormatException here.
                                            product.size = Integer.parseInt(parser.getAttributeValue(null, "size"));
                                        }
                                    }
                                    break;
                                case 3:
                                    if (name.equals("product")) {
                                        eventType = 1;
                                        closed = true;
                                        if (!skip) {
                                            catalog.products.addElement(product);
                                        }
                                    }
                                    break;
                            }
                            if (eventType != 1) {
                                eventType = parser.next();
                            }
                        }
                        // closed stays false only when the document ended inside the product,
                        // since reaching the product end tag always sets it.
                        if (!closed) {
                            throw new IOException();
                        }
                    } else if (!foundDefaultDescription) {
                        if (name.equals("description")) {
                            String lang = parser.getAttributeValue(null, "lang");
                            if (defaultLocaleName.equals(lang)) {
                                catalog.description = readText(parser);
                                catalog.descriptionLanguage = lang;
                                foundDefaultDescription = true;
                            } else if (lang.equals("English") || (catalog.descriptionLanguage == null || !catalog.descriptionLanguage.equals("English"))) {
                                catalog.description = readText(parser);
                                catalog.descriptionLanguage = lang;
                            }
                        }
                    }
                    break;
                case 3:
                    if (name.equals("catalog")) {
                        return;
                    }
                    break;
            }
            eventType = parser.next();
        }
        // End of document before the catalog end tag is reported as IOException.
        throw new IOException();
    }

    /**
     * Returns the text of the first text event at or after the parser's current position,
     * searching past closing tags if needed; end of document before any text throws IOException.
     */
    private static String readText(KXmlParser parser) throws XmlPullParserException, IOException {
        int eventType = parser.getEventType();
        while (eventType != 1) {
            switch (eventType) {
                case 4:
                    return parser.getText();
            }
            eventType = parser.next();
        }
        throw new IOException();
    }

    /**
     * Picks Mb for 1,048,576 bytes or more, Kb for 1024 or more, and plain bytes otherwise,
     * including 0 and negative values. The value is truncated to one decimal, not rounded: 1536
     * gives 1.5 Kb and 5,000,000 gives 4.7 Mb. Double.toString keeps a trailing .0, so 1024 gives
     * 1.0 Kb.
     */
    public static String formatSize(long size) {
        String unit = null;

        double doubleSize = 0d;
        if (size / (1024 * 1024L) > 0) {
            unit = " Mb";
            // size / 1024L is integer division, so the leftover bytes are dropped before dividing
            // by 1024.0: 5,000,000 becomes 4882, then 4.7675.
            doubleSize = size / 1024L / 1024.0;
        } else if (size / 1024 > 0) {
            unit = " Kb";
            doubleSize = (double) size / 1024;
        } else {
            return Long.toString(size) + " b";
        }

        return Double.toString(((int) (doubleSize * 10)) / 10.0) + unit;
    }
}
