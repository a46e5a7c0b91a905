// Stand-in for the PDF renderer (com.stspdf.PDFDocument); only what the app calls.
// A plain renderer for the one-page, uncompressed PDF files the server serves: the page size is
// the first /MediaBox [x0 y0 x1 y1]; the text is what the content streams draw with Tj, TJ, ' and "
// between BT and ET (placed by Tf, Td, TD, Tm (e, f only), TL and T*). Literal strings are UTF-8
// bytes with the usual backslash escapes. drawPage paints a white page with that text in black;
// textToXMLFile writes the search XML TextXMLParser reads. Fonts are not used; open refuses a file whose
// binding line (the protected-file stand-in's splice) names another device token than setFC's or has expired.
package com.stspdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.SafetyFile.FDCDocument;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFDocument {

    /** open: the file is missing or unreadable. */
    public static final int ERR_FILE = 1;
    /** open: the file is not a PDF. */
    public static final int ERR_FORMAT = 2;
    /** open: the file is bound to another device, its end read time has passed, or it is not bound. */
    public static final int ERR_BINDING = 3;

    private static final Pattern MEDIA_BOX = Pattern.compile(
            "/MediaBox\\s*\\[\\s*([-+.\\d]+)\\s+([-+.\\d]+)\\s+([-+.\\d]+)\\s+([-+.\\d]+)\\s*\\]");
    private static final Pattern STREAM = Pattern.compile("stream\\r?\\n(.*?)endstream", Pattern.DOTALL);

    /** One shown string: its baseline origin in page coordinates (origin top-left) and font size. */
    private static class Run {
        float x, y, size;
        String text;
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float boxLeft, boxTop, pageW, pageH;
    private List<Run> runs;
    private String deviceToken;

    public PDFDocument(boolean flag) {
        paint.setColor(Color.BLACK);
    }

    public static void initFontFileResource(String dir, char separator) {
    }

    public void setFontFilePath(String path) {
    }

    public void setFC(String user, String deviceToken, String extra) {
        this.deviceToken = deviceToken;
    }

    public int open(String path) {
        byte[] data;
        try {
            data = Files.readAllBytes(new File(path).toPath());
        } catch (IOException | RuntimeException e) {
            return ERR_FILE;
        }
        if (FDCDocument.checkBinding(path, deviceToken) != 0) {
            return ERR_BINDING;
        }
        String s = new String(data, StandardCharsets.ISO_8859_1);
        if (!s.trim().startsWith("%PDF-")) {
            return ERR_FORMAT;
        }
        Matcher m = MEDIA_BOX.matcher(s);
        if (!m.find()) {
            return ERR_FORMAT;
        }
        float x0 = Float.parseFloat(m.group(1)), y0 = Float.parseFloat(m.group(2));
        float x1 = Float.parseFloat(m.group(3)), y1 = Float.parseFloat(m.group(4));
        boxLeft = Math.min(x0, x1);
        boxTop = Math.max(y0, y1);
        pageW = Math.abs(x1 - x0);
        pageH = Math.abs(y1 - y0);
        runs = new ArrayList<>();
        Matcher sm = STREAM.matcher(s);
        while (sm.find()) {
            readContent(sm.group(1));
        }
        return 0;
    }

    /**
     * Any page number gives the size of the one page, since this stub reads only the first
     * MediaBox; a real renderer gives each page its own size.
     */
    public int getPageWidth(int page) {
        return Math.round(pageW);
    }

    public int getPageHeight(int page) {
        return Math.round(pageH);
    }

    public int openPage(int page) {
        return runs == null ? -1 : 0;
    }

    /** Paints the page scaled by zoom, its top-left corner at (offX, offY) of the bitmap. */
    public int drawPage(int page, float zoom, int offX, int offY, Bitmap bitmap) {
        if (runs == null) {
            return -1;
        }
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        for (Run r : runs) {
            paint.setTextSize(r.size * zoom);
            canvas.drawText(r.text, r.x * zoom + offX, r.y * zoom + offY, paint);
        }
        return 0;
    }

    public int extractTextXml(int page) {
        return runs == null ? -1 : 0;
    }

    /**
     * Writes {@code <Page num="1" MediaBox="0,0,W,H">}, then per shown string a
     * {@code <Text Content="..."/>} followed by one {@code <Tc site="N" rect="l,t,r,b"/>} per char:
     * N counts the chars of all Content values from 1, rects are in page units, origin top-left.
     */
    public int textToXMLFile(String path) {
        if (runs == null) {
            return -1;
        }
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append("<Page num=\"1\" MediaBox=\"0,0,").append(Math.round(pageW)).append(',')
                .append(Math.round(pageH)).append("\">\n");
        int site = 0;
        for (Run r : runs) {
            sb.append("<Text Content=\"").append(escape(r.text)).append("\"/>\n");
            paint.setTextSize(r.size);
            int top = Math.max(0, Math.round(r.y - r.size * 0.88f));
            int bottom = Math.max(0, Math.round(r.y + r.size * 0.12f));
            for (int i = 0; i < r.text.length(); i++) {
                int left = Math.max(0, Math.round(r.x + paint.measureText(r.text, 0, i)));
                int right = Math.max(0, Math.round(r.x + paint.measureText(r.text, 0, i + 1)));
                sb.append("<Tc site=\"").append(++site).append("\" rect=\"").append(left).append(',')
                        .append(top).append(',').append(right).append(',').append(bottom).append("\"/>\n");
            }
        }
        sb.append("</Page>\n");
        try (Writer w = new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8)) {
            w.write(sb.toString());
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    public void enforcementClear() {
    }

    public void free() {
        runs = null;
    }

    // ---- content stream reading ----

    private void readContent(String c) {
        List<Object> ops = new ArrayList<>();
        float size = 12, leading = 0, lineX = 0, lineY = 0, x = 0, y = 0;
        int i = 0, n = c.length();
        while (i < n) {
            char ch = c.charAt(i);
            if (Character.isWhitespace(ch)) {
                i++;
            } else if (ch == '%') {
                while (i < n && c.charAt(i) != '\n' && c.charAt(i) != '\r') i++;
            } else if (ch == '(') {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                i = readLiteral(c, i + 1, b);
                ops.add(new String(b.toByteArray(), StandardCharsets.UTF_8));
            } else if (ch == '<' && i + 1 < n && c.charAt(i + 1) == '<') {
                i += 2;
            } else if (ch == '<') {
                int end = c.indexOf('>', i);
                end = end < 0 ? n : end;
                ops.add(hexString(c.substring(i + 1, end)));
                i = end + 1;
            } else if (ch == '[' || ch == ']' || ch == '>' || ch == '{' || ch == '}') {
                i++;
            } else {
                int start = i;
                i++;
                while (i < n && !Character.isWhitespace(c.charAt(i)) && "()<>[]{}/%".indexOf(c.charAt(i)) < 0) i++;
                String tok = c.substring(start, i);
                if (ch == '/') {
                    continue; // names (the font of Tf) are not used
                }
                try {
                    ops.add(Float.parseFloat(tok));
                    continue;
                } catch (NumberFormatException notNumber) {
                    // an operator
                }
                switch (tok) {
                    case "BT":
                        lineX = lineY = x = y = 0;
                        break;
                    case "Tf":
                        size = num(ops, 1, size);
                        break;
                    case "TL":
                        leading = num(ops, 1, leading);
                        break;
                    case "TD":
                        leading = -num(ops, 1, 0);
                        // fall through
                    case "Td":
                        lineX += num(ops, 2, 0);
                        lineY += num(ops, 1, 0);
                        x = lineX;
                        y = lineY;
                        break;
                    case "Tm":
                        lineX = x = num(ops, 2, 0);
                        lineY = y = num(ops, 1, 0);
                        break;
                    case "T*":
                    case "'":
                    // The word and character spacing operands of the quote operator are never
                    // applied here, unlike in PDF rendering.
                    case "\"":
                        lineY -= leading;
                        x = lineX;
                        y = lineY;
                        if (tok.equals("T*")) break;
                        // fall through
                    case "Tj":
                    case "TJ":
                        // Numbers inside a TJ array are dropped, so its spacing adjustments never
                        // shift the text as they do in PDF rendering.
                        StringBuilder text = new StringBuilder();
                        for (Object o : ops) {
                            if (o instanceof String) text.append((String) o);
                        }
                        x += addRun(x, y, size, text.toString());
                        break;
                    default:
                        break;
                }
                ops.clear();
            }
        }
    }

    /** Adds a shown string at PDF position (x, y); returns its advance in page units. */
    private float addRun(float x, float y, float size, String raw) {
        String text = raw.replaceAll("[\\x00-\\x1f]", "");
        if (text.isEmpty()) {
            return 0;
        }
        Run r = new Run();
        r.x = x - boxLeft;
        r.y = boxTop - y;
        r.size = size;
        r.text = text;
        runs.add(r);
        paint.setTextSize(size);
        // The advance is measured with Android's default typeface, not the PDF font's glyph
        // widths, so later strings on a line can sit elsewhere than a real renderer puts them.
        return paint.measureText(text);
    }

    private static float num(List<Object> ops, int fromEnd, float def) {
        int k = ops.size() - fromEnd;
        return k >= 0 && ops.get(k) instanceof Float ? (Float) ops.get(k) : def;
    }

    /** Reads a literal string body after '(' into b; returns the index after the closing ')'. */
    private static int readLiteral(String c, int i, ByteArrayOutputStream b) {
        int depth = 1;
        while (i < c.length()) {
            char ch = c.charAt(i++);
            if (ch == '\\' && i < c.length()) {
                char e = c.charAt(i++);
                switch (e) {
                    case 'n': b.write('\n'); break;
                    case 'r': b.write('\r'); break;
                    case 't': b.write('\t'); break;
                    case 'b': b.write('\b'); break;
                    case 'f': b.write('\f'); break;
                    case '\r': if (i < c.length() && c.charAt(i) == '\n') i++; break;
                    case '\n': break;
                    default:
                        if (e >= '0' && e <= '7') {
                            int v = e - '0';
                            for (int k = 0; k < 2 && i < c.length() && c.charAt(i) >= '0' && c.charAt(i) <= '7'; k++) {
                                v = v * 8 + (c.charAt(i++) - '0');
                            }
                            b.write(v & 0xff);
                        } else {
                            b.write(e);
                        }
                }
            } else if (ch == '(') {
                depth++;
                b.write(ch);
            } else if (ch == ')') {
                if (--depth == 0) break;
                b.write(ch);
            } else {
                b.write(ch);
            }
        }
        return i;
    }

    private static String hexString(String hex) {
        String h = hex.replaceAll("\\s", "");
        if (h.length() % 2 == 1) h += "0";
        byte[] out = new byte[h.length() / 2];
        for (int k = 0; k < out.length; k++) {
            out[k] = (byte) (Math.max(0, Character.digit(h.charAt(2 * k), 16)) * 16
                    + Math.max(0, Character.digit(h.charAt(2 * k + 1), 16)));
        }
        return new String(out, StandardCharsets.UTF_8);
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
