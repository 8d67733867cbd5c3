/* Stand-in for the maker's dictionary engine: one open dictionary direction (plus its reverse).
 *
 * Records of a part (all big-endian, strings as DataOutput UTF):
 *   0      header: int magic "DICT", u16 version 1, int source, int target, int id, int wordCount,
 *          u16 infoCount, u16 pageCount, UTF title
 *   1      page index: pageCount x {int first word index, UTF first headword}
 *   2..    word pages: u16 n, n x {UTF headword, u8 flags (1 = info entry), u16 article record,
 *          int offset in that record}
 *   then   article records: articles back to back; an article is runs {u8 kind, u8 style
 *          (1 bold, 2 italic, 4 underline), u8 align, u8 indent, u8 spacing, UTF text}
 *          closed by a kind byte 0xFF.
 * Headwords are sorted by compare() (case-insensitive). Only the header and the page index are
 * read at open; word pages and articles are read on demand (the last page is cached). */
package lib.dict.core;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import app.net.content.ContentHandler;
import app.net.content.ContentRequest;

public class Dictionary {
    static final int MAGIC = 0x44494354;

    private RecordSource source;
    private String path;
    /** Shared by both directions: [0] = code of the part the source has open now. */
    private String[] opened = new String[1];
    private DictionaryPart part;
    private Dictionary reverse;

    public Dictionary() {
    }

    public void open(String path, String code, DictionaryPart[] parts, RecordSource source)
            throws DictionaryException, LoadException {
        release();
        DictionaryPart main = null, other = null;
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] == null) {
                continue;
            }
            if (main == null && parts[i].getCode().equals(code)) {
                main = parts[i];
            } else if (other == null) {
                other = parts[i];
            }
        }
        if (main == null) {
            throw new LoadException("no part " + code);
        }
        this.source = source;
        this.path = path;
        opened = new String[1];
        part = main;
        try {
            load();
        } catch (DictionaryException e) {
            part = null;
            throw e;
        } catch (LoadException e) {
            part = null;
            throw e;
        }
        if (other != null) {
            Dictionary r = new Dictionary();
            r.source = source;
            r.path = path;
            r.opened = opened;
            r.part = other;
            try {
                r.load();
                r.reverse = this;
                reverse = r;
            } catch (DictionaryException e) {
                other.clear();
                opened[0] = null;
            } catch (LoadException e) {
                other.clear();
                opened[0] = null;
            }
        }
    }

    private void load() throws DictionaryException, LoadException {
        part.clear();
        try {
            DataInputStream in = read(0, 0);
            if (in.readInt() != MAGIC || in.readUnsignedShort() != 1) {
                throw new LoadException("bad header in " + part.getCode());
            }
            int src = in.readInt(), dst = in.readInt(), id = in.readInt(), count = in.readInt();
            int info = in.readUnsignedShort(), pages = in.readUnsignedShort();
            DictionaryHeader h = new DictionaryHeader(src, dst, id, count, info, pages, in.readUTF());
            in = read(1, 0);
            int[] first = new int[pages];
            char[][] keys = new char[pages][];
            for (int i = 0; i < pages; i++) {
                first[i] = in.readInt();
                keys[i] = in.readUTF().toCharArray();
            }
            part.pageFirst = first;
            part.pageKeys = keys;
            part.header = h;
        } catch (IOException e) {
            throw new LoadException("bad header in " + part.getCode());
        }
    }

    /** Reads record n of this direction's part, switching the source to the part if needed. */
    private DataInputStream read(int n, int offset) throws DictionaryException {
        synchronized (opened) {
            if (source == null || part == null) {
                throw new DictionaryException(515);
            }
            String code = part.getCode();
            if (!code.equals(opened[0])) {
                opened[0] = null;
                source.open(path, code);
                opened[0] = code;
            }
            RecordBuffer buf = new RecordBuffer();
            source.readRecord(buf, code, n);
            if (buf.data == null || offset > buf.length) {
                throw new DictionaryException(516);
            }
            return new DataInputStream(new ByteArrayInputStream(buf.data, offset, buf.length - offset));
        }
    }

    /** Makes the word page holding index current and returns the position in it. */
    private int page(int index) throws DictionaryException {
        DictionaryPart pt = part;
        if (pt == null || pt.header == null) {
            throw new ReadException(515);
        }
        if (index < 0 || index >= pt.header.wordCount) {
            throw new ReadException(518);
        }
        int lo = 0, hi = pt.pageFirst.length - 1;
        while (lo < hi) {
            int mid = (lo + hi + 1) / 2;
            if (pt.pageFirst[mid] <= index) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }
        loadPage(lo);
        return index - pt.pageFirst[lo];
    }

    private void loadPage(int p) throws DictionaryException {
        DictionaryPart pt = part;
        if (pt.cachedPage == p) {
            return;
        }
        try {
            DataInputStream in = read(2 + p, 0);
            int n = in.readUnsignedShort();
            char[][] words = new char[n][];
            int[] rec = new int[n], off = new int[n];
            for (int i = 0; i < n; i++) {
                String w = in.readUTF();
                words[i] = new char[w.length() + 1];
                w.getChars(0, w.length(), words[i], 0);
                in.readUnsignedByte();
                rec[i] = in.readUnsignedShort();
                off[i] = in.readInt();
            }
            pt.cachedPage = -1;
            pt.words = words;
            pt.articleRecord = rec;
            pt.articleOffset = off;
            pt.cachedPage = p;
        } catch (IOException e) {
            throw new ReadException(517);
        }
    }

    public void close() {
        if (source != null) {
            source.close();
        }
        opened[0] = null;
    }

    public void release() throws DictionaryException {
        if (part != null) {
            part.clear();
        }
        if (reverse != null) {
            reverse.part.clear();
            reverse.part = null;
            reverse.reverse = null;
        }
        close();
        part = null;
        reverse = null;
        source = null;
    }

    public DictionaryHeader getHeader() {
        return part == null ? null : part.header;
    }

    public Dictionary getReverse() {
        return reverse;
    }

    public int getWordCount() {
        DictionaryHeader h = getHeader();
        return h == null ? 0 : h.wordCount;
    }

    /** Number of info entries of this direction. */
    public int getInfoCount() {
        DictionaryHeader h = getHeader();
        return h == null ? 0 : h.infoCount;
    }

    public String getWord(int index) throws ReadException {
        return getWord(index, 0);
    }

    public String getWord(int index, int flags) throws ReadException {
        synchronized (opened) {
            try {
                int i = page(index);
                char[] w = part.words[i];
                return new String(w, 0, w.length - 1);
            } catch (ReadException e) {
                throw e;
            } catch (DictionaryException e) {
                throw new ReadException(e.getCode());
            }
        }
    }

    /** The headword as a fresh 0-terminated array. */
    public char[] getWordChars(int index, int flags) throws DictionaryException {
        synchronized (opened) {
            int i = page(index);
            char[] w = part.words[i];
            char[] copy = new char[w.length];
            System.arraycopy(w, 0, copy, 0, w.length);
            return copy;
        }
    }

    /** First index whose headword is not below query (clamped to the last word). */
    public int findIndex(char[] query) throws DictionaryException, IndexException {
        synchronized (opened) {
            DictionaryHeader h = getHeader();
            if (h == null || h.wordCount == 0) {
                throw new IndexException("no words");
            }
            char[][] keys = part.pageKeys;
            int lo = 0, hi = keys.length;
            while (lo < hi) {
                int mid = (lo + hi) / 2;
                if (compare(keys[mid], query) < 0) {
                    lo = mid + 1;
                } else {
                    hi = mid;
                }
            }
            int p = lo > 0 ? lo - 1 : 0;
            loadPage(p);
            char[][] words = part.words;
            lo = 0;
            hi = words.length;
            while (lo < hi) {
                int mid = (lo + hi) / 2;
                if (compare(words[mid], query) < 0) {
                    lo = mid + 1;
                } else {
                    hi = mid;
                }
            }
            int index = part.pageFirst[p] + lo;
            return index < h.wordCount ? index : h.wordCount - 1;
        }
    }

    /** 0 when word starts with prefix under the collation, else the sign of the difference. */
    public int comparePrefix(char[] word, char[] prefix) {
        return collate(word, prefix, true);
    }

    /** Collation compare (case-insensitive) of 0-terminated arrays; 0 when equal. */
    public int compare(char[] a, char[] b) {
        return collate(a, b, false);
    }

    private static int collate(char[] a, char[] b, boolean prefix) {
        for (int i = 0;; i++) {
            char x = i < a.length ? a[i] : 0;
            char y = i < b.length ? b[i] : 0;
            if (prefix && y == 0) {
                return 0;
            }
            x = Character.toLowerCase(x);
            y = Character.toLowerCase(y);
            if (x != y) {
                return x - y;
            }
            if (x == 0) {
                return 0;
            }
        }
    }

    /** Delivers entry index's article to handler: event 0, one event 1 per run, event 2. */
    public void getArticle(int index, ContentHandler handler) throws DictionaryException {
        DataInputStream in;
        final String title;
        synchronized (opened) {
            int i = page(index);
            char[] w = part.words[i];
            title = new String(w, 0, w.length - 1);
            in = read(part.articleRecord[i], part.articleOffset[i]);
        }
        final int locale = part.header.target;
        final int position = reverse != null ? 1 : 0;
        ContentRequest req = new ContentRequest() {
            public int getLocale() {
                return locale;
            }

            public int getPosition() {
                return position;
            }

            public String getTitle() {
                return title;
            }
        };
        handler.parse(req, null, null, 0, index);
        try {
            int kind;
            while ((kind = in.readUnsignedByte()) != 0xFF) {
                int style = in.readUnsignedByte(), align = in.readUnsignedByte();
                int indent = in.readUnsignedByte(), spacing = in.readUnsignedByte();
                String text = in.readUTF();
                char[] chars = new char[text.length() + 1];
                text.getChars(0, text.length(), chars, 0);
                TextAttributes attrs = new TextAttributes(kind, (style & 1) != 0, (style & 2) != 0,
                        (style & 4) != 0, align, indent, spacing);
                if (!handler.parse(req, attrs, chars, 1, index)) {
                    break;
                }
            }
        } catch (IOException e) {
            throw new ReadException(517);
        }
        handler.parse(req, null, null, 2, index);
    }
}
