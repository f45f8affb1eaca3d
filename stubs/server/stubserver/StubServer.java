/*
 * Stands in for the app's company file server (the backend behind POST <root>token and
 * <root>Api/...), which cannot be had. Written from the app's callers (service/*, LoginFragment,
 * the fragments and dialogs that parse the replies): the same URLs, request keys, reply shapes and
 * status codes (api/ResponseMessageEnglish). Users come from <data>/accounts.json; personal and team
 * storage are real folders under the data folder; teams, shares and e-mailed links are JSON files
 * there. No mail is sent: an e-mailed link is recorded and printed. The HTTP plumbing (token,
 * routing, multipart, file links) is in this file; the Api methods are in Api.java.
 * accounts.json: [{"Company","UserName","Password","Name","Surname","Email","Image","Efor","Enabled"}],
 * Image (a path in the data folder), Efor and Enabled (default true) optional; written back on a
 * password or picture change. version.txt (optional) holds the version number the app checks.
 * Run: java -cp <classes>:gson-2.8.9.jar stubserver.StubServer <port> <data folder>
 * Tests: int port = new StubServer(dataDir).start(0); ... stop();
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

    static final Gson FILE_GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    final Path data;
    final Api api;
    /** access token -> "company\nuser"; tokens live as long as the process. */
    final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** download/preview ticket -> file; a ticket can be fetched any number of times. */
    final Map<String, Path> tickets = new ConcurrentHashMap<>();
    JsonArray accounts, teams, links, shares;
    private HttpServer http;
    private ExecutorService executor;
    private int port;

    public StubServer(java.io.File dataDir) {
        data = dataDir.toPath().toAbsolutePath().normalize();
        api = new Api(this);
    }

    /** Loads the data folder and listens on the given port (0 = a free one); returns the port. */
    public int start(int pPort) throws IOException {
        Files.createDirectories(data);
        accounts = read("accounts.json");
        teams = read("teams.json");
        links = read("links.json");
        shares = read("shares.json");
        http = HttpServer.create(new InetSocketAddress(pPort), 0);
        http.createContext("/", this::handle);
        // Several threads: DownloadDialog opens the same link twice at once.
        executor = Executors.newCachedThreadPool();
        http.setExecutor(executor);
        http.start();
        port = http.getAddress().getPort();
        return port;
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
            executor.shutdownNow();
            http = null;
        }
    }

    public static void main(String[] args) throws IOException {
        int lPort = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StubServer server = new StubServer(new java.io.File(args.length > 1 ? args[1] : "data"));
        int actual = server.start(lPort);
        System.out.println("stub server on http://127.0.0.1:" + actual + "/ data folder " + server.data
                + " (" + server.accounts.size() + " accounts)");
    }

    // ---- data folder -------------------------------------------------------------------------

    JsonArray read(String name) throws IOException {
        Path f = data.resolve(name);
        if (!Files.exists(f)) {
            return new JsonArray();
        }
        JsonElement e = JsonParser.parseString(new String(Files.readAllBytes(f), StandardCharsets.UTF_8));
        return e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    void save(String name, JsonArray array) throws IOException {
        Path tmp = data.resolve(name + ".tmp");
        Files.write(tmp, FILE_GSON.toJson(array).getBytes(StandardCharsets.UTF_8));
        Files.move(tmp, data.resolve(name), StandardCopyOption.REPLACE_EXISTING);
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static boolean enabled(JsonObject account) {
        JsonElement e = account.get("Enabled");
        return e == null || e.isJsonNull() || e.getAsBoolean();
    }

    JsonObject account(String company, String user) {
        for (JsonElement e : accounts) {
            JsonObject account = e.getAsJsonObject();
            if (str(account, "Company").equals(company) && str(account, "UserName").equals(user) && enabled(account)) {
                return account;
            }
        }
        return null;
    }

    static String now() {
        return LocalDateTime.now().withNano(0).format(DATE);
    }

    // ---- HTTP --------------------------------------------------------------------------------

    /** One request as the Api methods see it: parameters with case-insensitive keys, caller. */
    static final class Req {
        final HttpExchange ex;
        final Map<String, String> params = new HashMap<>();
        final List<Map.Entry<String, byte[]>> uploads = new ArrayList<>();
        JsonObject me;

        Req(HttpExchange pEx) {
            ex = pEx;
        }

        /** The named body key, form field or header (any case); "" when absent or null. */
        String param(String key) {
            String v = params.get(key.toLowerCase(Locale.ROOT));
            return v == null ? "" : v;
        }

        String company() {
            return str(me, "Company");
        }

        String user() {
            return str(me, "UserName");
        }
    }

    /** An application error, answered as HTTP 200 {"Message": code}. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        Fail(int pCode) {
            super("code " + pCode, null, false, false);
            code = pCode;
        }
    }

    static JsonObject message(int code) {
        JsonObject o = new JsonObject();
        o.addProperty("Message", code);
        return o;
    }

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getRawPath();
            String lower = path.toLowerCase(Locale.ROOT);
            if (lower.equals("/token")) {
                token(ex);
            } else if (lower.startsWith("/api/")) {
                api(ex, lower.substring(5));
            } else if (lower.startsWith("/files/") || lower.startsWith("/link/") || lower.startsWith("/image/")) {
                serveFile(ex, path);
            } else {
                sendJson(ex, 404, "{\"error\":\"not_found\"}");
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                sendJson(ex, 200, message(101).toString());
            } catch (IOException ignored) {
                // the reply had already started
            }
        } finally {
            ex.close();
        }
    }

    static void send(HttpExchange ex, int status, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static void sendJson(HttpExchange ex, int status, String body) throws IOException {
        send(ex, status, body.getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    /** OAuth password grant; as OAuth asks, the body must be form-encoded and say so. */
    private void token(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded")) {
            sendJson(ex, 400, "{\"error\":\"invalid_request\"}");
            return;
        }
        Map<String, String> form = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        if (!"POST".equals(ex.getRequestMethod()) || !"password".equals(form.get("grant_type"))) {
            sendJson(ex, 400, "{\"error\":\"unsupported_grant_type\"}");
            return;
        }
        String company = form.getOrDefault("scope", "");
        String user = form.getOrDefault("username", "");
        JsonObject account;
        synchronized (this) {
            account = account(company, user);
        }
        if (account == null || !str(account, "Password").equals(form.getOrDefault("password", ""))) {
            sendJson(ex, 400, "{\"error\":\"invalid_grant\",\"error_description\":\"The user name or password is incorrect.\"}");
            return;
        }
        String token = (UUID.randomUUID().toString() + UUID.randomUUID()).replace("-", "");
        tokens.put(token, company + "\n" + user);
        JsonObject o = new JsonObject();
        o.addProperty("access_token", token);
        o.addProperty("token_type", "bearer");
        // OAuth reads expires_in as the token's lifetime in seconds (86399 is one second short of
        // a day), but this stub never removes a token, so it keeps working past that time until
        // the process stops.
        o.addProperty("expires_in", 86399);
        o.addProperty("userName", user);
        sendJson(ex, 200, o.toString());
    }

    private void api(HttpExchange ex, String method) throws IOException {
        Req r = new Req(ex);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
            parseMultipart(r, body, type);
        } else {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (text.startsWith("{")) {
                for (Map.Entry<String, JsonElement> e : JsonParser.parseString(text).getAsJsonObject().entrySet()) {
                    JsonElement v = e.getValue();
                    r.params.put(e.getKey().toLowerCase(Locale.ROOT),
                            v.isJsonNull() ? null : v.isJsonPrimitive() ? v.getAsString() : v.toString());
                }
            }
        }
        for (String h : new String[]{"FileUploadPath", "TeamGuid"}) {
            String v = ex.getRequestHeaders().getFirst(h);
            if (v != null) {
                r.params.put(h.toLowerCase(Locale.ROOT), fixHeader(v));
            }
        }
        Object reply;
        synchronized (this) {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String who = null;
            if (auth != null) {
                auth = auth.trim();
                if (auth.toLowerCase(Locale.ROOT).startsWith("bearer ")) {
                    auth = auth.substring(7).trim();
                }
                who = tokens.get(auth);
            }
            if (who != null) {
                String[] companyUser = who.split("\n", 2);
                r.me = account(companyUser[0], companyUser[1]);
            }
            try {
                if (r.me == null) {
                    throw new Fail(401);
                }
                reply = api.call(method, r);
            } catch (Fail f) {
                reply = message(f.code);
            }
        }
        if (reply == null) {
            sendJson(ex, 404, "{\"error\":\"no such method\"}");
        } else {
            sendJson(ex, 200, reply instanceof String ? (String) reply : GSON.toJson((JsonElement) reply));
        }
    }

    /** HTTP headers arrive as ISO-8859-1; a UTF-8 folder name sent raw is read back as UTF-8. */
    private static String fixHeader(String v) {
        String u = new String(v.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        return u.contains("\uFFFD") ? v : u;
    }

    private static final Pattern BOUNDARY = Pattern.compile("(?i)boundary=\"?([^\";]+)\"?");

    private static String attr(String headers, String key) {
        Matcher m = Pattern.compile("(?i)(?:^|[;\\s])" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** Text parts become parameters; parts with a filename become uploads. */
    static void parseMultipart(Req r, byte[] body, String contentType) {
        Matcher m = BOUNDARY.matcher(contentType);
        if (!m.find()) {
            return;
        }
        byte[] delim = ("--" + m.group(1).trim()).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            if (start + 1 < body.length && body[start] == '\r' && body[start + 1] == '\n') {
                start += 2;
            }
            int next = indexOf(body, delim, start);
            if (next < 0) {
                break;
            }
            int end = next >= 2 && body[next - 2] == '\r' && body[next - 1] == '\n' ? next - 2 : next;
            int headerEnd = indexOf(body, blank, start);
            if (headerEnd >= 0 && headerEnd + 4 <= end) {
                String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
                byte[] content = java.util.Arrays.copyOfRange(body, headerEnd + 4, end);
                String name = attr(headers, "name");
                String fileName = attr(headers, "filename");
                if (fileName != null) {
                    r.uploads.add(new java.util.AbstractMap.SimpleEntry<>(fileName, content));
                } else if (name != null) {
                    r.params.put(name.toLowerCase(Locale.ROOT), new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    // ---- file links ----------------------------------------------------------------------------

    /** http://<host the app used>/<kind>/<id><file name>, so the URL ends in the extension. */
    static String url(Req r, String kind, String id, String fileName) {
        String host = r.ex.getRequestHeaders().getFirst("Host");
        if (host == null) {
            host = "127.0.0.1:" + r.ex.getLocalAddress().getPort();
        }
        try {
            return "http://" + host + "/" + kind + "/" + id
                    + URLEncoder.encode(fileName, "UTF-8").replace("+", "%20");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A download or preview link, /files/<ticket>-<file name>: the app takes the title after the last '-'. */
    String ticket(Req r, Path file) {
        String id = UUID.randomUUID().toString().replace("-", "");
        tickets.put(id, file);
        return url(r, "files", id + "-", file.getFileName().toString());
    }

    /** /files/<ticket>-..., /link/<guid>/... (an e-mailed link until it expires), /image/<company>/<user>.png. */
    private void serveFile(HttpExchange ex, String rawPath) throws IOException {
        String[] parts = rawPath.split("/");
        Path file = null;
        if (parts.length >= 3) {
            String kind = parts[1].toLowerCase(Locale.ROOT);
            String id = URLDecoder.decode(parts[2], "UTF-8");
            if (kind.equals("files")) {
                file = tickets.get(id.split("-", 2)[0]);
            } else if (kind.equals("link")) {
                synchronized (this) {
                    file = api.linkDownloaded(id);
                }
            } else if (parts.length >= 4) {
                synchronized (this) {
                    JsonObject account = account(id, URLDecoder.decode(parts[3], "UTF-8").replaceAll("\\.png$", ""));
                    if (account != null && !str(account, "Image").isEmpty()) {
                        file = data.resolve(str(account, "Image"));
                    }
                }
            }
        }
        if (file == null || !Files.isRegularFile(file)) {
            sendJson(ex, 404, "{\"error\":\"not_found\"}");
            return;
        }
        String type = URLConnection.guessContentTypeFromName(file.getFileName().toString());
        ex.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        long size = Files.size(file);
        ex.sendResponseHeaders(200, size == 0 ? -1 : size);
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(file, out);
        }
    }
}
