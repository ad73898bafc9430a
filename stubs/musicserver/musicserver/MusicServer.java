// Stand-in for the QQ Music web API that network/QqMusicApi talks to (search, lyric, stream key).
// A small HTTP server on 127.0.0.1 over the catalogue /catalogue.json (read from the class path).
// Endpoints and answers: see /tmp/notes/contracts.md. Run: java musicserver.MusicServer [port] (default 8099).
package musicserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MusicServer {
    static class Singer {
        String name;
    }

    static class Song {
        String songname;
        String songmid;
        String albummid;
        int interval;
        List<Singer> singer;
        String lyric;
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    private final List<Song> catalogue;
    private final HttpServer server;
    private final ExecutorService executor;

    private MusicServer(List<Song> catalogue, int port) throws IOException {
        this.catalogue = catalogue;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "music-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    public static MusicServer start(int port) {
        try {
            MusicServer s = new MusicServer(loadCatalogue(), port);
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    static List<Song> loadCatalogue() throws IOException {
        InputStream in = MusicServer.class.getResourceAsStream("/catalogue.json");
        if (in == null) {
            throw new IOException("/catalogue.json is not on the class path");
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, new TypeToken<List<Song>>() { }.getType());
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
            if (!"GET".equals(ex.getRequestMethod())) {
                sendError(ex, 405, "method not allowed");
            } else if (path.equals("/soso/fcgi-bin/client_search_cp")) {
                search(ex, q);
            } else if (path.equals("/lyric/fcgi-bin/fcg_query_lyric_new.fcg")) {
                lyric(ex, q);
            } else if (path.equals("/base/fcgi-bin/fcg_music_express_mobile3.fcg")) {
                vkey(ex, q);
            } else {
                sendError(ex, 404, "not found: " + path);
            }
        } catch (RuntimeException e) {
            sendError(ex, 500, String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private void search(HttpExchange ex, Map<String, String> q) throws IOException {
        String keyword = q.get("w");
        if (keyword == null || keyword.trim().isEmpty()) {
            sendError(ex, 400, "missing parameter w");
            return;
        }
        int page = intParam(q, "p", 1);
        int count = intParam(q, "n", 20);
        if (page < 1 || count < 1) {
            sendError(ex, 400, "bad parameter p or n");
            return;
        }
        List<Song> matches = new ArrayList<>();
        for (Song song : catalogue) {
            if (matches(song, keyword)) {
                matches.add(song);
            }
        }
        JsonArray list = new JsonArray();
        long from = (long) (page - 1) * count;
        for (long i = from; i < matches.size() && i < from + count; i++) {
            list.add(songJson(matches.get((int) i)));
        }
        JsonObject song = new JsonObject();
        song.addProperty("curpage", page);
        song.addProperty("curnum", list.size());
        song.addProperty("totalnum", matches.size());
        song.add("list", list);
        JsonObject data = new JsonObject();
        data.addProperty("keyword", keyword);
        data.add("song", song);
        JsonObject body = new JsonObject();
        body.addProperty("code", 0);
        body.add("data", data);
        send(ex, 200, "application/json", body.toString());
    }

    /** Every term of the keyword (split on spaces and '-') is in the song name or a singer's name. */
    static boolean matches(Song song, String keyword) {
        for (String term : keyword.toLowerCase(Locale.ROOT).split("[\\s\\-]+")) {
            if (term.isEmpty()) {
                continue;
            }
            boolean found = song.songname.toLowerCase(Locale.ROOT).contains(term);
            if (song.singer != null) {
                for (Singer s : song.singer) {
                    found = found || s.name.toLowerCase(Locale.ROOT).contains(term);
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    private static JsonObject songJson(Song s) {
        JsonObject o = new JsonObject();
        o.addProperty("songname", s.songname);
        o.addProperty("songmid", s.songmid);
        o.addProperty("albummid", s.albummid);
        o.addProperty("interval", s.interval);
        JsonArray singers = new JsonArray();
        if (s.singer != null) {
            for (Singer singer : s.singer) {
                JsonObject so = new JsonObject();
                so.addProperty("name", singer.name);
                singers.add(so);
            }
        }
        o.add("singer", singers);
        return o;
    }

    private void lyric(HttpExchange ex, Map<String, String> q) throws IOException {
        String mid = q.get("songmid");
        if (mid == null || mid.isEmpty()) {
            sendError(ex, 400, "missing parameter songmid");
            return;
        }
        Song song = find(mid);
        JsonObject body = new JsonObject();
        if (song == null || song.lyric == null) {
            body.addProperty("retcode", -1901);
            body.addProperty("code", -1901);
        } else {
            body.addProperty("retcode", 0);
            body.addProperty("code", 0);
            body.addProperty("lyric", Base64.getEncoder().encodeToString(song.lyric.getBytes(StandardCharsets.UTF_8)));
        }
        send(ex, 200, "text/javascript", "MusicJsonCallback(" + body + ")");
    }

    private void vkey(HttpExchange ex, Map<String, String> q) throws IOException {
        String mid = q.get("songmid");
        if (mid == null || mid.isEmpty()) {
            sendError(ex, 400, "missing parameter songmid");
            return;
        }
        String filename = q.get("filename");
        if (filename == null || filename.isEmpty()) {
            filename = "C400" + mid + ".m4a";
        }
        byte[] bytes = new byte[56];
        RANDOM.nextBytes(bytes);
        StringBuilder key = new StringBuilder();
        for (byte b : bytes) {
            key.append(String.format("%02X", b));
        }
        JsonObject item = new JsonObject();
        item.addProperty("songmid", mid);
        item.addProperty("filename", filename);
        item.addProperty("vkey", key.toString());
        JsonArray items = new JsonArray();
        items.add(item);
        JsonObject data = new JsonObject();
        data.add("items", items);
        JsonObject body = new JsonObject();
        body.addProperty("code", 0);
        body.add("data", data);
        send(ex, 200, "application/json", body.toString());
    }

    private Song find(String mid) {
        for (Song song : catalogue) {
            if (song.songmid.equals(mid)) {
                return song;
            }
        }
        return null;
    }

    private static int intParam(Map<String, String> q, String name, int def) {
        String v = q.get(name);
        if (v == null || v.isEmpty()) {
            return def;
        }
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) {
            return q;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    private static void sendError(HttpExchange ex, int status, String message) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("code", status);
        body.addProperty("msg", message);
        send(ex, status, "application/json", body.toString());
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        MusicServer server = start(port);
        System.out.println(server.url());
    }
}
