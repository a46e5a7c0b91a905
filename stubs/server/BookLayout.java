// Stand-in for the app's backend (test/run support): the file layout the mock server serves under
// speedUrl, written at start from the catalog: book files as getBookInfoById names them, covers, pages.
package server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class BookLayout {
    static final String[] KIND = {"pdf", "epub", "audio", "video"};
    static final int AUDIO_SECONDS = 4;
    private final MockServer srv;
    private final String c;
    private long size;

    BookLayout(MockServer srv) {
        this.srv = srv;
        this.c = srv.companyIdent();
    }

    static String coverKey(Map<String, Object> b) { return "cover"; }

    static String seriesCoverKey(Map<String, Object> s) { return "cover"; }

    static String companyLogo(String company) { return "files/" + company + "/logo.png"; }

    static String base(String company, Map<String, Object> b) {
        return "files/" + company + "/" + KIND[(int) Json.num(b.get("book_type"), 0)] + "/" + b.get("book_identifier");
    }

    private static int rgb(Map<String, Object> m) { return Integer.parseInt(Json.str(m.get("_color")), 16); }

    private void put(String rel, byte[] data) throws IOException {
        BookFiles.write(srv.webRoot(), rel, data);
        size += data.length;
    }

    void writeAll() throws IOException {
        BookFiles.write(srv.webRoot(), companyLogo(c), BookFiles.png(64, 64, 0x336699));
        for (String page : new String[]{"index", "about", "club", "vote"}) {
            BookFiles.write(srv.webRoot(), "share/" + page + ".html", BookFiles.utf8("<html><body><h1>" + page + "</h1></body></html>\n"));
        }
        for (Map<String, Object> s : srv.series().values()) {
            String dir = "files/" + c + "/series/" + s.get("series_identifier") + "/" + seriesCoverKey(s);
            for (int t = 1; t <= 3; t++) BookFiles.write(srv.webRoot(), dir + "/t" + t + ".jpg", BookFiles.png(120 * t, 60 * t, rgb(s)));
        }
        for (Object pg : Json.obj(srv.catalog().get("pages")).values()) {
            for (Object ch : Json.arr(pg)) {
                for (Object sid : Json.arr(Json.obj(ch).get("_series"))) {
                    Map<String, Object> s = srv.series().get((int) Json.num(sid, 0));
                    BookFiles.write(srv.webRoot(), "files/" + c + "/channel/" + Json.obj(ch).get("channel_identifier") + "/"
                            + s.get("series_identifier") + "/" + seriesCoverKey(s) + "/t1.jpg", BookFiles.png(320, 120, rgb(s)));
                }
            }
        }
        for (Map<String, Object> b : srv.books().values()) {
            size = 0;
            String base = base(c, b);
            for (int t = 1; t <= 3; t++) put(base + "/" + coverKey(b) + "/t" + t + ".jpg", BookFiles.png(60 * t, 80 * t, rgb(b)));
            Map<String, Object> info;
            switch ((int) Json.num(b.get("book_type"), 0)) {
                case 0: info = pdf(b, base); break;
                case 1: info = epub(b, base); break;
                default: info = course(b, base);
            }
            info.put("size", size);
            srv.putBookFiles((int) Json.num(b.get("book_id"), 0), info);
        }
    }

    private static byte[] auth(Map<String, Object> b, int part) {
        return BookFiles.utf8("AUTH " + b.get("book_identifier") + " " + part + "\n");
    }

    private Map<String, Object> pdf(Map<String, Object> b, String base) throws IOException {
        List<Object> texts = Json.arr(b.get("_pages"));
        List<Object> wh = Json.arr(b.get("_size"));
        int w = (int) Json.num(wh.get(0), 600), h = (int) Json.num(wh.get(1), 800);
        List<byte[]> pages = new ArrayList<byte[]>(), auths = new ArrayList<byte[]>();
        for (int i = 0; i < texts.size(); i++) {
            pages.add(BookFiles.pdfPage(Json.str(texts.get(i)), w, h));
            auths.add(auth(b, i + 1));
        }
        byte[] body = BookFiles.concat(pages), authAll = BookFiles.concat(auths);
        byte[] pdfMap = BookFiles.utf8(Json.write(BookFiles.map(pages, body)));
        byte[] authMap = BookFiles.utf8(Json.write(BookFiles.map(auths, authAll)));
        put(base + "/book.pdf", body);
        put(base + "/book.auth", authAll);
        put(base + "/pdf.map", pdfMap);
        put(base + "/auth.map", authMap);
        put(base + "/first.pdf", pages.get(0));
        Map<String, byte[]> keya = new LinkedHashMap<String, byte[]>();
        keya.put("book.auth", authAll);
        keya.put("auth.map", authMap);
        keya.put("pdf.map", pdfMap);
        put(base + "/book.keya", BookFiles.zip(keya));
        Map<String, byte[]> font = new LinkedHashMap<String, byte[]>();
        font.put("font/", new byte[0]);
        font.put("font/README.txt", BookFiles.utf8("Pages use the standard Helvetica font; no font file is needed.\n"));
        put(base + "/font.zip", BookFiles.zip(font));

        Map<String, Object> names = new LinkedHashMap<String, Object>();
        names.put("keya_nm", "book.keya");
        names.put("auth_mapping_nm", "auth.map");
        names.put("pdf_mapping_nm", "pdf.map");
        names.put("auth_nm", "book.auth");
        names.put("pdf_nm", "book.pdf");
        names.put("font_nm", "font.zip");
        names.put("first_pdf_nm", "first.pdf");
        boolean media = Boolean.TRUE.equals(b.get("_media"));
        names.put("media_nm", media ? "media.zip" : "");
        Map<String, Object> info = new LinkedHashMap<String, Object>();
        info.put("book_display", 1);
        info.put("book_menu_visible", 2);
        info.put("book_width", w);
        info.put("book_height", h);
        info.put("book_bgm", media ? 1 : 0);
        info.put("book_bgm_start", "0");
        info.put("book_bgm_end", media ? String.valueOf(AUDIO_SECONDS * 1000) : "0"); // ms
        info.put("book_bgm_loop", 1);
        info.put("book_page_bgm_loop", 1);
        info.put("book_parse_file_name", names);
        if (media) media(b, base, texts, w, h);
        return info;
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** The media-data zip (contents, links, link settings, page and book music, media list) and the media files it names. */
    private void media(Map<String, Object> b, String base, List<Object> texts, int w, int h) throws IOException {
        Object id = b.get("book_id");
        byte[] audio = BookFiles.wav(AUDIO_SECONDS), video = BookFiles.mp4("clip of " + b.get("book_identifier"));
        byte[] image = BookFiles.png(w / 2, h / 4, rgb(b)), text = BookFiles.utf8("A note about " + b.get("book_name") + ".\n");
        List<Object> sub = new ArrayList<Object>();
        sub.add("The clip starts.");
        sub.add("The clip ends.");
        put(base + "/media/m1.wav", audio);
        put(base + "/media/m1.wav.crypt", audio);
        put(base + "/media/m2.mp4", video);
        put(base + "/media/m2.jpg", image);
        put(base + "/media/m2.srt", BookFiles.srt(sub, 2));
        put(base + "/media/m3.png", image);
        put(base + "/media/m3.png.crypt", image);
        put(base + "/media/m4.txt", text);
        put(base + "/media/m4.txt.crypt", text);
        List<Object> media = new ArrayList<Object>();
        media.add(obj("media_book_id", id, "media_id", 1, "media_type", 1, "media_size", audio.length, "media_file", "media/m1.wav", "media_subtitle_file", ""));
        media.add(obj("media_book_id", id, "media_id", 2, "media_type", 2, "media_size", video.length, "media_file", "media/m2.mp4", "media_subtitle_file", "media/m2.srt"));
        media.add(obj("media_book_id", id, "media_id", 3, "media_type", 3, "media_size", image.length, "media_file", "media/m3.png", "media_subtitle_file", ""));
        media.add(obj("media_book_id", id, "media_id", 4, "media_type", 4, "media_size", text.length, "media_file", "media/m4.txt", "media_subtitle_file", ""));
        List<Object> menu = new ArrayList<Object>();
        for (int i = 0; i < texts.size(); i++) {
            menu.add(obj("menu_book_id", id, "menu_level", 1, "menu_page", i + 1, "menu_order", i + 1, "menu_value", Json.str(texts.get(i)).split("\n")[0]));
        }
        // link groups keyed by show type: 1 rect, 2 hotspot, 3 embedded video, 4 image carousel, 5 text;
        // positions are fractions of the page in millionths, audio times in ms
        int[][] links = { // page, show type, event type, show value (media id or 0), event value kind (media id or 0)
                {1, 1, 3, 0, 1}, {1, 2, 2, 0, 2}, {2, 3, 0, 2, 0}, {2, 1, 4, 0, 2}, {3, 4, 0, 3, 0}, {3, 1, 5, 0, 3}, {4, 5, 0, 4, 0}, {4, 1, 6, 0, 4},
                {1, 1, 1, 0, 0}, {1, 1, 7, 0, 0}, {1, 1, 10, 0, 0}};
        String web = srv.speedUrl() + "/share/", evs[] = {"3", web + "about.html", "401&qiuheti&" + web + "club.html&qiuheti&1"}; // page jump, web, service
        Map<String, Object> groups = new LinkedHashMap<String, Object>();
        int[] onPage = new int[texts.size() + 1];
        for (int i = 0; i < links.length; i++) {
            int[] l = links[i];
            if (l[0] > texts.size()) continue;
            String ev = l[2] == 2 ? "[{\"media_id\":1,\"start\":\"0\",\"end\":\"2000\"}]" : i >= 8 ? evs[i - 8] : l[4] == 0 ? "" : String.valueOf(l[4]);
            int k = onPage[l[0]]++;
            Map<String, Object> o = obj("link_id", i + 1, "link_book_id", id, "link_page", l[0], "link_position_x", 50000 + 300000 * (k % 3),
                    "link_position_y", 450000 + 200000 * (k / 3), "link_position_w", 250000, "link_position_h", 150000, "link_show_type", l[1],
                    "link_show_value", l[3] == 0 ? "" : String.valueOf(l[3]), "link_event_type", l[2], "link_event_value", ev,
                    "link_font_color", "#333333", "link_font_size", 14, "link_order", i + 1);
            Object g = groups.get(String.valueOf(l[1]));
            if (g == null) groups.put(String.valueOf(l[1]), g = new ArrayList<Object>());
            Json.arr(g).add(o);
        }
        List<Object> settings = new ArrayList<Object>();
        for (int t = 1; t <= 2; t++) {
            settings.add(obj("link_book_id", id, "link_type", t, "link_display", 1, "link_blink", t, "link_border_color", "ff6600",
                    "link_fill_color", "ffcc00", "link_border_opacity", 80, "link_fill_opacity", 30));
        }
        List<Object> bgm = new ArrayList<Object>();
        bgm.add(obj("bgm_id", 1, "bgm_book_id", id, "bgm_media_id", 1, "bgm_start", "0", "bgm_end", "2000", "bgm_book_page", 2));
        Map<String, byte[]> zip = new LinkedHashMap<String, byte[]>();
        zip.put("linkSetting.txt", BookFiles.utf8(Json.write(settings)));
        zip.put("pageBgm.txt", BookFiles.utf8(Json.write(bgm)));
        zip.put("menu.txt", BookFiles.utf8(Json.write(menu)));
        zip.put("link.txt", BookFiles.utf8(Json.write(groups)));
        zip.put("media.txt", BookFiles.utf8(Json.write(media)));
        put(base + "/media.zip", BookFiles.zip(zip));
    }

    private Map<String, Object> epub(Map<String, Object> b, String base) throws IOException {
        put(base + "/book.epub", BookFiles.epub(Json.str(b.get("book_identifier")), Json.str(b.get("book_name")),
                Json.str(b.get("book_author")), Json.arr(b.get("_sections"))));
        put(base + "/book.auth", auth(b, 0));
        Map<String, Object> info = new LinkedHashMap<String, Object>();
        info.put("book_display", 1);
        info.put("book_menu_visible", 2);
        info.put("book_parse_file_name", obj("epub_nm", "book.epub", "auth_nm", "book.auth"));
        return info;
    }

    private Map<String, Object> course(Map<String, Object> b, String base) throws IOException {
        boolean audio = Json.num(b.get("book_type"), 2) == 2;
        List<Object> lessons = new ArrayList<Object>();
        List<Object> src = Json.arr(b.get("_lessons"));
        for (int i = 0; i < src.size(); i++) {
            List<Object> l = Json.arr(src.get(i));
            String name = Json.str(l.get(0)), f = base + "/l" + (i + 1);
            List<Object> lines = Json.arr(l.get(1));
            byte[] media = audio ? BookFiles.wav(AUDIO_SECONDS) : BookFiles.mp4("lesson " + name);
            put(f + (audio ? ".wav" : ".mp4"), media);
            put(f + (audio ? ".lrc" : ".srt"), audio ? BookFiles.lrc(name, lines, AUDIO_SECONDS) : BookFiles.srt(lines, AUDIO_SECONDS));
            if (!audio) put(f + ".jpg", BookFiles.png(160, 90, rgb(b)));
            Map<String, Object> urls = audio ? obj("audio_file_url", f + ".wav", "audio_subtitle_url", f + ".lrc")
                    : obj("vidio_file_url", f + ".mp4", "vidia_subtitle_url", f + ".srt");
            lessons.add(obj("lesson_id", Json.num(b.get("book_id"), 0) * 100 + i + 1, "lesson_name", name, "lesson_order", i + 1,
                    "lesson_play_time", AUDIO_SECONDS, "lesson_size", media.length, "lesson_has_subtitle", 1, "lesson_file_url", urls));
        }
        return obj("lesson", lessons);
    }
}
