/* Stand-in for the maker's dictionary compiler: turns a small plain-text source into a PRC file
 * that the dictionary engine stand-in (lib.dict.core.Dictionary) reads.
 *
 * Source format (UTF-8, line based):
 *   # comment                  (whole line; blank lines are ignored too)
 *   code: 02E5                 header lines before the first entry: code (4 chars, the part code
 *   source: ital               and the PRC's name), source/target (4-letter language codes),
 *   target: engl               id (non-zero number), title
 *   id: 1
 *   title: Italiano - Inglese
 *   = casa                     starts an entry (headword); "=! Guida" starts an info entry
 *   0b casa | 2  [ka:sa] | <link link="casale" dir="2"> | 0 casale | </link>
 *                              article runs, separated by " | ", any number of lines per entry.
 *   A run is "TOKEN TEXT": TOKEN = kind digit (0 source word, 1 target word, 2 transcription,
 *   4/6 plain) then style letters b (bold) i (italic) u (underline), ^ super / _ sub / ~ shifted,
 *   >N indent, +N spacing; TEXT is everything after the single space (leading spaces kept),
 *   with \n = new line and \\ = backslash. A run starting with '<' is a markup run (kind 3).
 *
 * PRC: 78-byte header (name at 0, type "DICT" at 60, creator = code at 64, u16 record count at
 * 76), then per record {4-byte type = code, u16 record number, u32 absolute offset}, then the
 * records back to back, all big-endian. Usage: DictionaryCompiler source.txt output.prc */
package lib.dict.tools;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lib.dict.core.Dictionary;
import lib.dict.core.TextUtil;

public final class DictionaryCompiler {
    static final int MAX_RECORD = 64000;
    static final int PAGE_WORDS = 16;

    static final class Entry {
        String word;
        boolean info;
        byte[] article;
        int record, offset;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: DictionaryCompiler <source.txt> <output.prc>");
            System.exit(2);
        }
        compile(new File(args[0]), new File(args[1]));
    }

    public static void compile(File sourceFile, File out) throws IOException {
        Map<String, String> props = new LinkedHashMap<>();
        List<Entry> entries = new ArrayList<>();
        Entry cur = null;
        ByteArrayOutputStream art = null;
        DataOutputStream artOut = null;
        int lineNo = 0;
        for (String line : Files.readAllLines(sourceFile.toPath(), StandardCharsets.UTF_8)) {
            lineNo++;
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("=")) {
                finish(cur, art, artOut);
                cur = new Entry();
                cur.info = line.startsWith("=!");
                cur.word = line.substring(cur.info ? 2 : 1).trim();
                entries.add(cur);
                art = new ByteArrayOutputStream();
                artOut = new DataOutputStream(art);
            } else if (cur == null) {
                int c = line.indexOf(':');
                if (c < 0) {
                    throw new IOException(sourceFile + ":" + lineNo + ": expected 'key: value'");
                }
                props.put(line.substring(0, c).trim(), line.substring(c + 1).trim());
            } else {
                for (String run : line.split(" \\| ", -1)) {
                    writeRun(artOut, run, sourceFile + ":" + lineNo);
                }
            }
        }
        finish(cur, art, artOut);

        String code = need(props, "code");
        if (code.length() != 4) {
            throw new IOException("code must have 4 characters: " + code);
        }
        final Dictionary collation = new Dictionary();
        entries.sort((a, b) -> {
            char[] x = a.word.toCharArray(), y = b.word.toCharArray();
            int c = collation.compare(x, y);
            return c != 0 ? c : TextUtil.compare(x, y);
        });

        int pages = (entries.size() + PAGE_WORDS - 1) / PAGE_WORDS;
        List<byte[]> records = new ArrayList<>();
        // Articles: packed back to back into records of at most MAX_RECORD bytes.
        List<byte[]> articleRecords = new ArrayList<>();
        ByteArrayOutputStream rec = new ByteArrayOutputStream();
        for (Entry e : entries) {
            if (e.article.length > MAX_RECORD) {
                throw new IOException("article too long: " + e.word);
            }
            if (rec.size() + e.article.length > MAX_RECORD) {
                articleRecords.add(rec.toByteArray());
                rec = new ByteArrayOutputStream();
            }
            e.record = 2 + pages + articleRecords.size();
            e.offset = rec.size();
            rec.write(e.article);
        }
        if (rec.size() > 0) {
            articleRecords.add(rec.toByteArray());
        }

        int info = 0;
        for (Entry e : entries) {
            info += e.info ? 1 : 0;
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeInt(0x44494354);
        d.writeShort(1);
        d.writeInt(packCode(need(props, "source")));
        d.writeInt(packCode(need(props, "target")));
        int id = Integer.parseInt(need(props, "id"));
        if (id == 0) {
            throw new IOException("id must be non-zero");
        }
        d.writeInt(id);
        d.writeInt(entries.size());
        d.writeShort(info);
        d.writeShort(pages);
        d.writeUTF(need(props, "title"));
        records.add(b.toByteArray());

        b = new ByteArrayOutputStream();
        d = new DataOutputStream(b);
        for (int p = 0; p < pages; p++) {
            d.writeInt(p * PAGE_WORDS);
            d.writeUTF(entries.get(p * PAGE_WORDS).word);
        }
        records.add(b.toByteArray());

        for (int p = 0; p < pages; p++) {
            b = new ByteArrayOutputStream();
            d = new DataOutputStream(b);
            int end = Math.min(entries.size(), (p + 1) * PAGE_WORDS);
            d.writeShort(end - p * PAGE_WORDS);
            for (int i = p * PAGE_WORDS; i < end; i++) {
                Entry e = entries.get(i);
                d.writeUTF(e.word);
                d.writeByte(e.info ? 1 : 0);
                d.writeShort(e.record);
                d.writeInt(e.offset);
            }
            records.add(b.toByteArray());
        }
        records.addAll(articleRecords);

        for (byte[] r : records) {
            if (r.length > MAX_RECORD) {
                throw new IOException("record over " + MAX_RECORD + " bytes");
            }
        }
        File parent = out.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (OutputStream os = new FileOutputStream(out)) {
            writePrc(new DataOutputStream(os), code, records);
        }
        System.out.println(out + ": " + entries.size() + " words (" + info + " info), " + records.size()
                + " records");
    }

    private static void finish(Entry e, ByteArrayOutputStream art, DataOutputStream out) throws IOException {
        if (e != null) {
            out.writeByte(0xFF);
            e.article = art.toByteArray();
        }
    }

    private static String need(Map<String, String> props, String key) throws IOException {
        String v = props.get(key);
        if (v == null || v.isEmpty()) {
            throw new IOException("missing header line '" + key + ":'");
        }
        return v;
    }

    private static void writeRun(DataOutputStream out, String run, String where) throws IOException {
        if (run.isEmpty()) {
            return;
        }
        int kind, style = 0, align = 0, indent = 0, spacing = 0;
        String text;
        if (run.charAt(0) == '<') {
            kind = 3;
            text = run;
        } else {
            int sp = run.indexOf(' ');
            String token = sp < 0 ? run : run.substring(0, sp);
            text = sp < 0 ? "" : unescape(run.substring(sp + 1));
            if (!Character.isDigit(token.charAt(0))) {
                throw new IOException(where + ": bad run '" + run + "'");
            }
            kind = token.charAt(0) - '0';
            for (int i = 1; i < token.length(); i++) {
                char c = token.charAt(i);
                switch (c) {
                    case 'b': style |= 1; break;
                    case 'i': style |= 2; break;
                    case 'u': style |= 4; break;
                    case '_': align = 1; break;
                    case '^': align = 2; break;
                    case '~': align = 3; break;
                    case '>':
                    case '+': {
                        int j = i + 1;
                        while (j < token.length() && Character.isDigit(token.charAt(j))) {
                            j++;
                        }
                        int v = Integer.parseInt(token.substring(i + 1, j));
                        if (c == '>') {
                            indent = v;
                        } else {
                            spacing = v;
                        }
                        i = j - 1;
                        break;
                    }
                    default:
                        throw new IOException(where + ": bad style '" + c + "' in '" + run + "'");
                }
            }
        }
        out.writeByte(kind);
        out.writeByte(style);
        out.writeByte(align);
        out.writeByte(indent);
        out.writeByte(spacing);
        out.writeUTF(text);
    }

    private static String unescape(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                sb.append(n == 'n' ? '\n' : n == 't' ? '\t' : n);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Same packing as the project's Language.packCode: 4 chars, big-endian bytes. */
    static int packCode(String code) throws IOException {
        if (code.length() != 4) {
            throw new IOException("language code must have 4 letters: " + code);
        }
        return (code.charAt(0) << 24) + (code.charAt(1) << 16) + (code.charAt(2) << 8) + code.charAt(3);
    }

    static void writePrc(DataOutputStream out, String code, List<byte[]> records) throws IOException {
        byte[] header = new byte[78];
        byte[] name = code.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(name, 0, header, 0, name.length);
        System.arraycopy("DICT".getBytes(StandardCharsets.US_ASCII), 0, header, 60, 4);
        System.arraycopy(name, 0, header, 64, 4);
        header[76] = (byte) (records.size() >> 8);
        header[77] = (byte) records.size();
        out.write(header);
        int offset = 78 + 10 * records.size();
        for (int i = 0; i < records.size(); i++) {
            out.write(name, 0, 4);
            out.writeShort(i);
            out.writeInt(offset);
            offset += records.get(i).length;
        }
        for (byte[] r : records) {
            out.write(r);
        }
        out.flush();
    }
}
