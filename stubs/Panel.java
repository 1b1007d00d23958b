// Stand-in for the signage panel server (the server that commands the devices). It is not the
// real panel: a small JDK program that answers the device API from a data folder and its own
// state, so the app can be run on this machine. Run: java stubs/Panel.java PORT DATA_DIR
//
// DATA_DIR holds sync.json, emergency.json, update-check.json, renderer-check.json,
// release-lookup.json and the media files (served by path, with Range requests); a missing JSON
// file means "nothing assigned". Screenshots are kept under DATA_DIR/screenshots.
// Commands: POST /panel/send with a body such as "sync", "update", "emergency", "screenshot",
// "maintenance:15" writes "data: <body>" to each device's open stream; POST /panel/pair with
// {"code","deviceToken","type","orientation"} answers the device waiting with that code.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Panel {
    static Path data;
    // One event stream per device token: a device that connects again replaces its earlier stream.
    static final Map<String, OutputStream> streams = new ConcurrentHashMap<>();
    static final Map<String, OutputStream> waiting = new ConcurrentHashMap<>();
    static final Set<String> taken = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        data = Paths.get(args.length > 1 ? args[1] : "data").toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", Panel::handle);
        server.start();
        System.out.println("panel stand-in on port " + port + ", data folder " + data);
    }

    static void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        byte[] body = ex.getRequestBody().readAllBytes();
        String text = new String(body, StandardCharsets.UTF_8);
        String token = ex.getRequestHeaders().getFirst("x-device-token");
        System.out.println(method + " " + ex.getRequestURI() + (token == null ? "" : " token=" + token)
                + (body.length == 0 || path.endsWith("/screenshot") ? "" : " " + text));
        try {
            route(ex, method + " " + path, path, text, body);
        } catch (Exception e) {
            reply(ex, 500, "text/plain", e.toString());
        }
    }

    static void route(HttpExchange ex, String call, String path, String text, byte[] body) throws IOException {
        if (call.equals("POST /panel/send")) {
            int sent = 0;
            for (Map.Entry<String, OutputStream> s : streams.entrySet()) {
                if (write(s.getValue(), "data: " + text.trim() + "\n\n")) sent++; else streams.remove(s.getKey(), s.getValue());
            }
            reply(ex, 200, "text/plain", "sent to " + sent + " device(s)\n");
        } else if (call.equals("POST /panel/pair")) {
            String code = field(text, "code");
            OutputStream s = code == null ? null : waiting.remove(code);
            if (s == null) { reply(ex, 404, "text/plain", "no device waits with code " + code + "\n"); return; }
            taken.add(code);
            write(s, "data: {\"deviceToken\":\"" + field(text, "deviceToken") + "\",\"type\":\"" + field(text, "type")
                    + "\",\"orientation\":\"" + field(text, "orientation") + "\"}\n\n");
            s.close();
            reply(ex, 200, "text/plain", "paired " + code + "\n");
        } else if (call.equals("GET /api/device/events")) {
            streams.put(String.valueOf(ex.getRequestHeaders().getFirst("x-device-token")), openStream(ex));
        } else if (call.startsWith("GET /api/device/pending-events/")) {
            String code = path.substring(path.lastIndexOf('/') + 1);
            if (taken.contains(code)) { reply(ex, 409, "text/plain", "code in use\n"); return; }
            waiting.put(code, openStream(ex));
        } else if (call.equals("GET /api/device/sync")) {
            reply(ex, 200, "application/json", json("sync.json", "{}"));
        } else if (call.equals("GET /api/device/emergency")) {
            reply(ex, 200, "application/json", json("emergency.json", "{}"));
        } else if (call.equals("GET /api/device/update-check") || call.equals("GET /api/device/renderer-check")) {
            reply(ex, 200, "application/json", json(path.substring(path.lastIndexOf('/') + 1) + ".json", "{\"available\":false}"));
        } else if (call.equals("GET /api/device/release-lookup")) {
            String release = json("release-lookup.json", null);
            if (release == null) reply(ex, 404, "text/plain", "no release\n"); else reply(ex, 200, "application/json", release);
        } else if (call.equals("POST /api/device/playback-events")) {
            // Every record of the batch is accepted; a record's object opens with its id.
            List<String> ids = new ArrayList<>();
            Matcher m = Pattern.compile("\\{\"id\":\"([^\"]+)\"").matcher(text);
            while (m.find()) ids.add("\"" + m.group(1) + "\"");
            reply(ex, 200, "application/json", "{\"accepted\":[" + String.join(",", ids) + "]}");
        } else if (call.equals("POST /api/device/screenshot")) {
            Path file = data.resolve("screenshots/screenshot-" + System.currentTimeMillis() + ".png");
            Files.createDirectories(file.getParent());
            Files.write(file, body);
            System.out.println("screenshot kept as " + file);
            reply(ex, 200, "application/json", "{}");
        } else if (call.startsWith("POST /api/device/")) {
            reply(ex, 200, "application/json", "{}");
        } else if (call.startsWith("GET ")) {
            serveFile(ex, path);
        } else {
            reply(ex, 404, "text/plain", "not found\n");
        }
    }

    static void serveFile(HttpExchange ex, String path) throws IOException {
        Path file = data.resolve(path.substring(1)).normalize();
        if (!file.startsWith(data) || !Files.isRegularFile(file)) { reply(ex, 404, "text/plain", "not found\n"); return; }
        byte[] all = Files.readAllBytes(file);
        String range = ex.getRequestHeaders().getFirst("Range");
        int from = range != null && range.matches("bytes=\\d+-") ? Integer.parseInt(range.substring(6, range.length() - 1)) : 0;
        if (from >= all.length && from > 0) { reply(ex, 416, "text/plain", ""); return; }
        String name = file.getFileName().toString();
        ex.getResponseHeaders().set("Content-Type", name.endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream");
        if (from > 0) ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (all.length - 1) + "/" + all.length);
        ex.sendResponseHeaders(from > 0 ? 206 : 200, all.length - from);
        try (OutputStream out = ex.getResponseBody()) { out.write(all, from, all.length - from); }
    }

    static OutputStream openStream(HttpExchange ex) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "text/event-stream");
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        out.flush();
        return out;
    }

    static boolean write(OutputStream s, String text) {
        try {
            s.write(text.getBytes(StandardCharsets.UTF_8));
            s.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    static String json(String name, String missing) throws IOException {
        Path file = data.resolve(name);
        return Files.exists(file) ? Files.readString(file) : missing;
    }

    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    static void reply(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }
}
