// Stand-in for the QQ Music web API that network/QqMusicApi talks to: an HTTP server on 127.0.0.1 over
// /catalogue.json (class path), with the stream host (generated tones, for keys that it issued) and the cover host
// (a solid image an album). Run: java musicserver.MusicServer [port] (default 8099).
package musicserver;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;

/**
 * Loads the song list from the class path once, then answers every request on one handler that
 * routes by exact path. Search filters and pages that list, and the lyric path wraps Base64 lyric
 * JSON in a MusicJsonCallback call. The key path issues a fresh random key per call and remembers
 * it in memory, so a stream URL plays only with a key from a key request made since this server
 * started, and gets 403 otherwise. A missing or blank required parameter gives 400; an unknown
 * path gives 404.
 */
public class MusicServer {
    static class Singer { String name; }

    static class Song { String songname, songmid, albummid; int interval; List<Singer> singer; String lyric; }

    private static final Gson GSON = new Gson();
    private final List<Song> catalogue;
    private final HttpServer server;
    private final Set<String> issuedKeys = ConcurrentHashMap.newKeySet();

    private MusicServer(int port) throws IOException {
        try (InputStreamReader in = new InputStreamReader(MusicServer.class.getResourceAsStream("/catalogue.json"), UTF_8)) {
            catalogue = GSON.fromJson(in, new TypeToken<List<Song>>() { }.getType());
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static MusicServer start(int port) {
        try {
            return new MusicServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String path = ex.getRequestURI().getPath(), raw = ex.getRequestURI().getRawQuery(), text;
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], UTF_8));
        }
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] bytes = null;
        Song streamed = catalogue.stream().filter(s -> path.matches("/[A-Z]\\d{3}" + s.songmid + "\\.(mp3|m4a)")).findFirst().orElse(null);
        try {
            if (path.equals("/soso/fcgi-bin/client_search_cp")) {
                text = search(need(q, "w"), Integer.parseInt(q.getOrDefault("p", "1")), Integer.parseInt(q.getOrDefault("n", "20")));
            } else if (path.equals("/lyric/fcgi-bin/fcg_query_lyric_new.fcg")) {
                String mid = need(q, "songmid");
                Song song = catalogue.stream().filter(s -> s.songmid.equals(mid)).findFirst().orElse(null);
                text = "MusicJsonCallback(" + (song == null ? obj("retcode", -1901, "code", -1901)
                        : obj("retcode", 0, "code", 0, "lyric", Base64.getEncoder().encodeToString(song.lyric.getBytes(UTF_8)))) + ")";
            } else if (path.equals("/base/fcgi-bin/fcg_music_express_mobile3.fcg")) {
                String mid = need(q, "songmid"), name = q.getOrDefault("filename", "");
                byte[] key = new byte[56];
                new SecureRandom().nextBytes(key);
                String vkey = HexFormat.of().withUpperCase().formatHex(key);
                issuedKeys.add(vkey);
                text = obj("code", 0, "data", obj("items", List.of(obj("songmid", mid, "filename", name.isEmpty() ? "C400" + mid + ".m4a" : name,
                        "vkey", vkey)))).toString();
            } else if (streamed != null && !issuedKeys.contains(q.getOrDefault("vkey", ""))) {
                status = 403;
                text = "vkey not issued";
            } else if (streamed != null) {
                type = "audio/wav";
                bytes = tone(streamed.songmid.hashCode());
                text = "";
            } else if (catalogue.stream().anyMatch(s -> path.equals("/music/photo_new/T002R300x300M000" + s.albummid + ".jpg"))) {
                type = "image/jpeg";
                bytes = cover(path.hashCode());
                text = "";
            } else {
                status = 404;
                text = "not found";
            }
        } catch (IllegalArgumentException e) {
            status = 400;
            text = e.getMessage();
        }
        bytes = bytes == null ? text.getBytes(UTF_8) : bytes;
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String need(Map<String, String> q, String name) {
        return Optional.ofNullable(q.get(name)).filter(v -> !v.isBlank()).orElseThrow(() -> new IllegalArgumentException("missing " + name));
    }

    private String search(String keyword, int page, int count) {
        List<Song> hits = catalogue.stream().filter(s -> matches(s, keyword)).toList();
        List<JsonObject> list = hits.stream().skip((page - 1L) * count).limit(count).map(song -> {
            JsonObject o = GSON.toJsonTree(song).getAsJsonObject();
            o.remove("lyric");
            return o;
        }).toList();
        return obj("code", 0, "data", obj("keyword", keyword, "song",
                obj("curpage", page, "curnum", list.size(), "totalnum", hits.size(), "list", list))).toString();
    }

    /** Every term of the keyword (split on spaces and '-') is in the song name or a singer's name. */
    static boolean matches(Song song, String keyword) {
        String text = (song.songname + " " + song.singer.stream().map(s -> s.name).collect(Collectors.joining(" "))).toLowerCase();
        return Arrays.stream(keyword.toLowerCase().split("[\\s-]+")).allMatch(text::contains);
    }

    /** Half a second of a sine tone as 8 kHz, 8-bit mono WAV, its pitch from the seed. */
    static byte[] tone(int seed) {
        int rate = 8000, samples = rate / 2;
        double hz = 220 + Math.floorMod(seed, 440);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        try {
            data.writeBytes("RIFF");
            data.writeInt(Integer.reverseBytes(36 + samples));
            data.writeBytes("WAVEfmt ");
            for (int v : new int[]{16, 1 << 16 | 1, rate, rate, 1 | 8 << 16}) {
                data.writeInt(Integer.reverseBytes(v));
            }
            data.writeBytes("data");
            data.writeInt(Integer.reverseBytes(samples));
            for (int i = 0; i < samples; i++) {
                data.writeByte((int) (128 + 100 * Math.sin(2 * Math.PI * hz * i / rate)));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** A 64 x 64 JPEG of one colour, taken from the seed. */
    static byte[] cover(int seed) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Color colour = Color.getHSBColor(Math.floorMod(seed, 360) / 360f, 0.6f, 0.8f);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                image.setRGB(x, y, colour.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            o.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
        }
        return o;
    }

    public static void main(String[] args) {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 8099).url());
    }
}
