/*
 * Stand-in for the app's account server and SoundCloud's resolve API; not the real services. A
 * single-file program on the JDK's HttpServer, kept out of the app's build:
 *
 *     java stubs/server/StandInServer.java PORT FILES_DIR
 *
 * It listens on this machine's loopback address (PORT 0 picks a free port) and prints
 * "listening on PORT". Everything it is told is kept in memory until it stops.
 *
 * POST /account   form parameters "account" and one of: "response" (answers the stored profile,
 *                 making one from the account's name when it has none), "eventid" or "songlist"
 *                 (recorded for the account; answers {"result":"ok"}).
 * GET  /account   all profiles, events and song lists it holds.
 * GET  /resolve?url=LINK   {"stream_url": ".../files/SEGMENT.mp3"} for a soundcloud.com link's
 *                 last path segment when FILES_DIR holds SEGMENT.mp3, else 404.
 * GET, HEAD /files/NAME    the file NAME from FILES_DIR (audio/mpeg), else 404.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class StandInServer {

    private static File filesDir;
    private static int nextId = 1;
    private static final Map<String, Map<String, String>> profiles = new LinkedHashMap<>();
    private static final Map<String, List<String>> events = new LinkedHashMap<>();
    private static final Map<String, List<String>> songLists = new LinkedHashMap<>();

    public static void main(String[] args) throws IOException {
        filesDir = new File(args[1]);
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/account", StandInServer::account);
        server.createContext("/resolve", StandInServer::resolve);
        server.createContext("/files/", StandInServer::files);
        // Several threads, so a slow stream download does not hold up the other paths.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("listening on " + server.getAddress().getPort());
    }

    private static void account(HttpExchange exchange) throws IOException {
        synchronized (StandInServer.class) {
            if (exchange.getRequestMethod().equals("GET")) {
                Map<String, Object> all = new LinkedHashMap<>();
                all.put("profiles", profiles);
                all.put("events", events);
                all.put("songlists", songLists);
                sendJson(exchange, 200, all);
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> params = parseForm(body);
            String account = params.get("account");
            if (account == null) {
                sendStatus(exchange, 400);
            } else if (params.containsKey("response")) {
                sendJson(exchange, 200, profile(account));
            } else if (params.containsKey("eventid") || params.containsKey("songlist")) {
                if (params.containsKey("eventid")) {
                    events.computeIfAbsent(account, k -> new ArrayList<>()).add(params.get("eventid"));
                }
                if (params.containsKey("songlist")) {
                    songLists.computeIfAbsent(account, k -> new ArrayList<>()).add(params.get("songlist"));
                }
                Map<String, Object> result = new LinkedHashMap<>();
                result.put("result", "ok");
                sendJson(exchange, 200, result);
            } else {
                sendStatus(exchange, 400);
            }
        }
    }

    /**
     * The stored profile of account; an unseen account gets one named after the part before "@".
     */
    private static Map<String, String> profile(String account) {
        Map<String, String> profile = profiles.get(account);
        if (profile == null) {
            int at = account.indexOf('@');
            profile = new LinkedHashMap<>();
            profile.put("id", String.valueOf(nextId++));
            profile.put("name", at >= 0 ? account.substring(0, at) : account);
            profile.put("photourl", "");
            profile.put("avatar_thumbnail", "");
            profile.put("current_heart", "0");
            profile.put("account_type", "0");
            profiles.put(account, profile);
        }
        return profile;
    }

    private static void resolve(HttpExchange exchange) throws IOException {
        String link = parseForm(exchange.getRequestURI().getRawQuery()).get("url");
        String segment = null;
        if (link != null) {
            try {
                URI uri = new URI(link);
                String host = uri.getHost();
                String path = uri.getPath();
                // Only SoundCloud's own links are resolved.
                if (host != null && (host.equals("soundcloud.com") || host.endsWith(".soundcloud.com")) && path != null) {
                    segment = path.substring(path.lastIndexOf('/') + 1);
                }
            } catch (URISyntaxException e) {
                segment = null;
            }
        }
        if (segment == null || segment.isEmpty() || !new File(filesDir, segment + ".mp3").isFile()) {
            sendStatus(exchange, 404);
            return;
        }
        String name = URLEncoder.encode(segment + ".mp3", "UTF-8").replace("+", "%20");
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("stream_url", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/files/" + name);
        sendJson(exchange, 200, result);
    }

    private static void files(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        File file = new File(filesDir, name);
        if (name.contains("/") || !file.isFile()) {
            sendStatus(exchange, 404);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(file.length()));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    /**
     * Parses a=1&b=2 (form body or query string, UTF-8) into a map.
     */
    private static Map<String, String> parseForm(String text) {
        Map<String, String> params = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) {
            return params;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq >= 0 ? pair.substring(0, eq) : pair;
            String value = eq >= 0 ? pair.substring(eq + 1) : "";
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static void sendStatus(HttpExchange exchange, int status) throws IOException {
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    private static void sendJson(HttpExchange exchange, int status, Object value) throws IOException {
        StringBuilder json = new StringBuilder();
        writeJson(json, value);
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Writes strings, maps and lists (all this server holds) as JSON.
     */
    private static void writeJson(StringBuilder json, Object value) {
        if (value instanceof Map) {
            json.append('{');
            String separator = "";
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                json.append(separator);
                writeJson(json, entry.getKey());
                json.append(':');
                writeJson(json, entry.getValue());
                separator = ",";
            }
            json.append('}');
        } else if (value instanceof List) {
            json.append('[');
            String separator = "";
            for (Object item : (List<?>) value) {
                json.append(separator);
                writeJson(json, item);
                separator = ",";
            }
            json.append(']');
        } else {
            json.append('"');
            for (char c : String.valueOf(value).toCharArray()) {
                if (c == '"' || c == '\\') {
                    json.append('\\').append(c);
                } else if (c < 0x20) {
                    json.append(String.format("\\u%04x", (int) c));
                } else {
                    json.append(c);
                }
            }
            json.append('"');
        }
    }
}
