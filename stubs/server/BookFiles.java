// Stand-in for the app's backend (test/run support): makes the book, media and image files the mock
// server serves, from the text catalog, at start. Nothing binary is kept in the source tree.
package server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class BookFiles {
    static final int WAV_RATE = 8000;

    private BookFiles() {}

    static byte[] utf8(String s) { return s.getBytes(StandardCharsets.UTF_8); }

    static void write(File root, String rel, byte[] data) throws IOException {
        File f = new File(root, rel);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
    }

    static String md5(byte[] b) {
        try {
            StringBuilder s = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(b)) s.append(String.format("%02x", x & 0xff));
            return s.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A minimal uncompressed one-page PDF: MediaBox [0 0 w h], each text line drawn by a (..) Tj operator. */
    static byte[] pdfPage(String text, int w, int h) {
        StringBuilder c = new StringBuilder("BT /F1 24 Tf 28 TL 40 " + (h - 60) + " Td\n");
        for (String line : text.split("\n")) {
            c.append('(').append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*\n");
        }
        c.append("ET\n");
        // The font is plain Helvetica, so standard PDF viewers map these bytes through its
        // single-byte encoding and show non-ASCII text wrongly; only the PDFDocument stub decodes
        // them as UTF-8.
        byte[] content = utf8(c.toString()); // literal strings carry UTF-8 text
        String[] objs = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h + "] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
            "<< /Length " + content.length + " >>\nstream\n"};
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        int[] off = new int[objs.length];
        byte[] head = utf8("%PDF-1.4\n");
        p.write(head, 0, head.length);
        for (int i = 0; i < objs.length; i++) {
            off[i] = p.size();
            byte[] o = utf8((i + 1) + " 0 obj\n" + objs[i]);
            p.write(o, 0, o.length);
            if (i == objs.length - 1) p.write(content, 0, content.length);
            o = utf8((i == objs.length - 1 ? "endstream" : "") + "\nendobj\n");
            p.write(o, 0, o.length);
        }
        StringBuilder x = new StringBuilder("xref\n0 " + (objs.length + 1) + "\n0000000000 65535 f \n");
        for (int o : off) x.append(String.format("%010d 00000 n \n", o));
        x.append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(p.size()).append("\n%%EOF\n");
        byte[] t = utf8(x.toString());
        p.write(t, 0, t.length);
        return p.toByteArray();
    }

    /** A solid-colour RGB PNG. */
    static byte[] png(int w, int h, int rgb) {
        byte[] raw = new byte[h * (1 + w * 3)];
        for (int y = 0, k = 0; y < h; y++) {
            raw[k++] = 0;
            for (int x = 0; x < w; x++) {
                raw[k++] = (byte) (rgb >> 16);
                raw[k++] = (byte) (rgb >> 8);
                raw[k++] = (byte) rgb;
            }
        }
        Deflater d = new Deflater();
        d.setInput(raw);
        d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!d.finished()) z.write(buf, 0, d.deflate(buf));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10}, 0, 8);
        byte[] ihdr = new byte[13];
        be(ihdr, 0, w);
        be(ihdr, 4, h);
        ihdr[8] = 8;
        ihdr[9] = 2;
        chunk(out, "IHDR", ihdr);
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void be(byte[] b, int o, int v) {
        b[o] = (byte) (v >> 24); b[o + 1] = (byte) (v >> 16); b[o + 2] = (byte) (v >> 8); b[o + 3] = (byte) v;
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] head = new byte[8];
        be(head, 0, data.length);
        System.arraycopy(type.getBytes(StandardCharsets.ISO_8859_1), 0, head, 4, 4);
        CRC32 crc = new CRC32();
        crc.update(head, 4, 4);
        crc.update(data);
        byte[] tail = new byte[4];
        be(tail, 0, (int) crc.getValue());
        out.write(head, 0, 8);
        out.write(data, 0, data.length);
        out.write(tail, 0, 4);
    }

    /** A silent 8 kHz 8-bit mono WAV of the given length. */
    static byte[] wav(int seconds) {
        int n = WAV_RATE * seconds;
        byte[] b = new byte[44 + n];
        System.arraycopy("RIFF".getBytes(StandardCharsets.ISO_8859_1), 0, b, 0, 4);
        le(b, 4, 36 + n);
        System.arraycopy("WAVEfmt ".getBytes(StandardCharsets.ISO_8859_1), 0, b, 8, 8);
        le(b, 16, 16);
        b[20] = 1; b[22] = 1;
        le(b, 24, WAV_RATE);
        le(b, 28, WAV_RATE);
        b[32] = 1; b[34] = 8;
        System.arraycopy("data".getBytes(StandardCharsets.ISO_8859_1), 0, b, 36, 4);
        le(b, 40, n);
        for (int i = 44; i < b.length; i++) b[i] = (byte) 0x80;
        return b;
    }

    private static void le(byte[] b, int o, int v) {
        b[o] = (byte) v; b[o + 1] = (byte) (v >> 8); b[o + 2] = (byte) (v >> 16); b[o + 3] = (byte) (v >> 24);
    }

    /** A tiny MP4 container (ftyp + free boxes); the app under test never decodes it. */
    static byte[] mp4(String note) {
        byte[] t = utf8(note);
        byte[] b = new byte[24 + 8 + t.length];
        be(b, 0, 24);
        // Only ftyp and free boxes, with no moov box, so media players reject the file.
        System.arraycopy("ftypisom\0\0\2\0isommp41".getBytes(StandardCharsets.ISO_8859_1), 0, b, 4, 20);
        be(b, 24, 8 + t.length);
        System.arraycopy("free".getBytes(StandardCharsets.ISO_8859_1), 0, b, 28, 4);
        System.arraycopy(t, 0, b, 32, t.length);
        return b;
    }

    /** A zip of the named entries, in order; an entry named "mimetype" is stored uncompressed (EPUB rule). */
    static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bo)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                ZipEntry ze = new ZipEntry(e.getKey());
                if (e.getKey().equals("mimetype")) {
                    CRC32 crc = new CRC32();
                    crc.update(e.getValue());
                    ze.setMethod(ZipEntry.STORED);
                    ze.setSize(e.getValue().length);
                    ze.setCrc(crc.getValue());
                }
                z.putNextEntry(ze);
                z.write(e.getValue());
                z.closeEntry();
            }
        }
        return bo.toByteArray();
    }

    static String srtTime(int ms) {
        return String.format("%02d:%02d:%02d,%03d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000);
    }

    /** SRT cues, one per line, spread evenly over the given seconds. */
    static byte[] srt(List<Object> lines, int seconds) {
        StringBuilder s = new StringBuilder();
        int step = seconds * 1000 / Math.max(1, lines.size());
        for (int i = 0; i < lines.size(); i++) {
            s.append(i + 1).append('\n').append(srtTime(i * step)).append(" --> ").append(srtTime((i + 1) * step - 1))
                    .append('\n').append(lines.get(i)).append("\n\n");
        }
        return utf8(s.toString());
    }

    /** LRC lyrics, one timed line per text line, spread evenly over the given seconds. */
    static byte[] lrc(String title, List<Object> lines, int seconds) {
        StringBuilder s = new StringBuilder("[ti:" + title + "]\n");
        int step = seconds * 100 / Math.max(1, lines.size());
        for (int i = 0; i < lines.size(); i++) {
            int cs = i * step;
            s.append(String.format("[%02d:%02d.%02d]", cs / 6000, cs / 100 % 60, cs % 100)).append(lines.get(i)).append('\n');
        }
        return utf8(s.toString());
    }

    /** A minimal EPUB 2 book: one XHTML file per section ([title, text, times the text's paragraph repeats]), with OPF and NCX. */
    static byte[] epub(String id, String title, String author, List<Object> sections) throws IOException {
        Map<String, byte[]> e = new LinkedHashMap<String, byte[]>();
        e.put("mimetype", utf8("application/epub+zip"));
        e.put("META-INF/container.xml", utf8("<?xml version=\"1.0\"?>\n<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>\n"));
        StringBuilder man = new StringBuilder(), spine = new StringBuilder(), nav = new StringBuilder();
        for (int i = 0; i < sections.size(); i++) {
            List<Object> sec = Json.arr(sections.get(i));
            String n = "s" + (i + 1);
            e.put("OEBPS/" + n + ".xhtml", utf8("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>"
                    + sec.get(0) + "</title></head><body><h1>" + sec.get(0) + "</h1><p>"
                    + String.join("</p><p>", Collections.nCopies((int) Json.num(sec.size() > 2 ? sec.get(2) : null, 1), Json.str(sec.get(1))))
                    + "</p></body></html>\n"));
            man.append("<item id=\"").append(n).append("\" href=\"").append(n).append(".xhtml\" media-type=\"application/xhtml+xml\"/>");
            spine.append("<itemref idref=\"").append(n).append("\"/>");
            nav.append("<navPoint id=\"").append(n).append("\" playOrder=\"").append(i + 1).append("\"><navLabel><text>").append(sec.get(0))
                    .append("</text></navLabel><content src=\"").append(n).append(".xhtml\"/></navPoint>");
        }
        e.put("OEBPS/content.opf", utf8("<?xml version=\"1.0\"?>\n<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"id\">"
                + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:identifier id=\"id\">" + id + "</dc:identifier><dc:title>" + title
                + "</dc:title><dc:creator>" + author + "</dc:creator><dc:language>en</dc:language></metadata><manifest>" + man
                + "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/></manifest><spine toc=\"ncx\">" + spine + "</spine></package>\n"));
        e.put("OEBPS/toc.ncx", utf8("<?xml version=\"1.0\"?>\n<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><head><meta name=\"dtb:uid\" content=\""
                + id + "\"/></head><docTitle><text>" + title + "</text></docTitle><navMap>" + nav + "</navMap></ncx>\n"));
        return zip(e);
    }

    /** Byte map of consecutive parts: {md5, filesize, pagenumber, pages:[{page,start,end(inclusive),md5}]}. */
    static Map<String, Object> map(List<byte[]> parts, byte[] whole) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("md5", md5(whole));
        m.put("filesize", (long) whole.length);
        m.put("pagenumber", (long) parts.size());
        List<Object> pages = new ArrayList<Object>();
        long at = 0;
        for (int i = 0; i < parts.size(); i++) {
            Map<String, Object> p = new LinkedHashMap<String, Object>();
            p.put("page", (long) i + 1);
            p.put("start", at);
            at += parts.get(i).length;
            p.put("end", at - 1);
            p.put("md5", md5(parts.get(i)));
            pages.add(p);
        }
        m.put("pages", pages);
        return m;
    }

    static byte[] concat(List<byte[]> parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : parts) o.write(p, 0, p.length);
        return o.toByteArray();
    }
}
