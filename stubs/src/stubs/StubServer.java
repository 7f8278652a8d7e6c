/*
 * Stand-in for the app's three outside services (host lookup, JSON API, courselet server),
 * a small JDK-only HTTP server that works in memory on the data of a seed file.
 * Start: java -cp <classes> stubs.StubServer [port=8765] [seed=stubs/seed.json] [structure]
 * Routes: GET /host?login=..  POST /api  GET /courselets/{hash,structure,content/<id>}
 *         POST /courselets/sync  GET|PUT|POST /courselets/files/<token>  GET /autologin  GET|POST /register  GET|POST /password
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Parses the seed file into one shared map, then walks it and replaces each string found under a
 * "data" key in any nested map with a random token whose bytes go into the blob table, so file
 * routes can serve and overwrite those contents. Every request runs through handle, which reads
 * the body first and then locks the whole server, so routes run one at a time and can change the
 * data map, the blob table and the ID counter without other locking. Any RuntimeException becomes
 * a 500 reply carrying the exception text. JSON API batches go to the Api object, while the
 * registration and password pages change the users list and mailboxes directly. The structure,
 * hash, page and section-delete routes re-read the structure file on each call and answer 404
 * while it is missing. The base address used in file links and in the host-lookup answer is set
 * only after start has bound the port.
 */
public class StubServer {
    // a 1x1 PNG served as every user's picture
    private static final String AVATAR = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";
    private static final SecureRandom RANDOM = new SecureRandom();

    private HttpServer server;
    private ExecutorService executor;
    private File structureFile;
    String base;
    final Map<String, Object> data;
    // blobs: token -> bytes (file contents, attachments, session files)
    final Map<String, byte[]> blobs = new HashMap<>();
    private final Api api;
    private long nextId = 1000;

    @SuppressWarnings("unchecked")
    private StubServer(String seedPath) throws IOException {
        data = (Map<String, Object>) Json.parse(new String(Files.readAllBytes(new File(seedPath).toPath()), StandardCharsets.UTF_8));
        moveDataToBlobs(data);
        blobs.put("avatar.png", Base64.getDecoder().decode(AVATAR));
        api = new Api(this);
    }

    public static StubServer start(int port, String seedPath) throws IOException {
        File seed = new File(seedPath).getAbsoluteFile();
        return start(port, seedPath, new File(seed.getParentFile(), "../src/main/assets/lernweg.json").getPath());
    }

    public static StubServer start(int port, String seedPath, String structurePath) throws IOException {
        StubServer stub = new StubServer(seedPath);
        stub.structureFile = new File(structurePath);
        stub.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        stub.server.createContext("/", stub::handle);
        stub.executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stub-http");
            t.setDaemon(true);
            return t;
        });
        stub.server.setExecutor(stub.executor);
        stub.server.start();
        stub.base = "http://127.0.0.1:" + stub.server.getAddress().getPort();
        return stub;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        String seed = args.length > 1 ? args[1] : (new File("seed.json").exists() ? "seed.json" : "stubs/seed.json");
        StubServer stub = args.length > 2 ? start(port, seed, args[2]) : start(port, seed);
        // the server's own dispatcher thread keeps the process running
        System.out.println("Stand-in services at " + stub.base + " (structure " + stub.structureFile + ")");
    }

    // ---- shared helpers ----

    synchronized String newId() {
        return String.valueOf(nextId++);
    }

    static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return toHex(b);
    }

    static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    static String sha1(byte[] bytes) {
        try {
            return toHex(MessageDigest.getInstance("SHA-1").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    String fileUrl(String token) {
        return base + "/courselets/files/" + token;
    }

    static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int k = 0; k < keysAndValues.length; k += 2) {
            map.put((String) keysAndValues[k], keysAndValues[k + 1]);
        }
        return map;
    }

    static String str(Map<String, Object> map, String key) {
        Object v = map == null ? null : map.get(key);
        return v == null ? null : String.valueOf(v);
    }

    static long num(Map<String, Object> map, String key) {
        Object v = map.get(key);
        if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        return v == null || String.valueOf(v).isEmpty() ? 0 : (long) Double.parseDouble(String.valueOf(v));
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Map<String, Object> map, String key) {
        Object v = map.get(key);
        if (!(v instanceof List)) {
            v = new ArrayList<>();
            map.put(key, v);
        }
        return (List<Object>) v;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Map<String, Object> map, String key) {
        Object v = map.get(key);
        if (!(v instanceof Map)) {
            v = new LinkedHashMap<String, Object>();
            map.put(key, v);
        }
        return (Map<String, Object>) v;
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> maps(Map<String, Object> map, String key) {
        return (List<Map<String, Object>>) (List<?>) list(map, key);
    }

    // Seed entries keep contents as "data" text; they become blobs referenced by "token".
    @SuppressWarnings("unchecked")
    private void moveDataToBlobs(Object node) {
        if (node instanceof Map) {
            Map<String, Object> m = (Map<String, Object>) node;
            if (m.get("data") instanceof String) {
                String token = "b" + hex(8);
                blobs.put(token, ((String) m.remove("data")).getBytes(StandardCharsets.UTF_8));
                m.put("token", token);
            }
            for (Object v : m.values()) {
                moveDataToBlobs(v);
            }
        } else if (node instanceof List) {
            for (Object v : (List<Object>) node) {
                moveDataToBlobs(v);
            }
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            synchronized (this) {
                if (path.equals("/host")) {
                    hostLookup(ex);
                } else if (path.equals("/api") && method.equals("POST")) {
                    send(ex, 200, "application/json", api.batch(new String(body, StandardCharsets.UTF_8)));
                } else if (path.equals("/autologin")) {
                    send(ex, 200, "text/html", "<html><body><p>Signed in: " + html(query(ex, "login"))
                        + "</p><p>" + html(query(ex, "target")) + "</p></body></html>");
                } else if (path.equals("/register")) {
                    register(ex, method, form(body));
                } else if (path.equals("/password")) {
                    lostPassword(ex, method, form(body));
                } else if (path.startsWith("/courselets/")) {
                    courselets(ex, method, path.substring("/courselets/".length()), body);
                } else {
                    send(ex, 404, "text/plain", "not found");
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    /**
     * The registration page that the app opens (translation registration_url): a form, whose
     * POST creates a student and ends at the registrierung-app-finished address with the login.
     */
    private void register(HttpExchange ex, String method, Map<String, String> fields) throws IOException {
        String name = fields.getOrDefault("name", "").trim();
        String login = name + "@" + list(data, "domains").get(0);
        if (!method.equals("POST") || name.isEmpty() || fields.getOrDefault("password", "").isEmpty()
                || api.find("users", login) != null) {
            send(ex, 200, "text/html", "<html><body><form method=\"post\"><p>" + (method.equals("POST") ? "Name taken or empty." : "")
                + "</p><input name=\"name\"><input name=\"password\" type=\"password\"><button>Register</button></form></body></html>");
            return;
        }
        list(data, "users").add(obj("login", login, "password", fields.get("password"), "type", 1L,
            "fullname", name, "firstname", name, "lastname", "", "moderator", null, "groups", new ArrayList<>(), "trusts", new ArrayList<>()));
        ex.getResponseHeaders().set("Location", "/registrierung-app-finished?login=" + enc(login));
        send(ex, 302, "text/plain", "");
    }

    /**
     * The lost-password page that the app opens (translation password_url): a form, whose POST
     * gives a known login (bare name or address) a new password and mails it to the user's inbox.
     */
    private void lostPassword(HttpExchange ex, String method, Map<String, String> fields) throws IOException {
        String name = fields.getOrDefault("login", "").trim();
        String domain = String.valueOf(list(data, "domains").get(0));
        Map<String, Object> user = api.find("users", name.contains("@") ? name : name + "@" + domain);
        String answer = !method.equals("POST") ? "" : user == null ? "Login not found." : "A new password was sent to your mailbox.";
        if (method.equals("POST") && user != null) {
            user.put("password", hex(4));
            maps(api.mailbox(str(user, "login")), "messages").add(obj("id", newId(), "folder", "INBOX", "from", "postmaster@" + domain,
                "to", str(user, "login"), "subject", "New password", "date", Api.now(), "unread", true,
                "body", "Your new password: " + str(user, "password"), "attachments", new ArrayList<>()));
        }
        send(ex, 200, "text/html", "<html><body><form method=\"post\"><p>" + answer
            + "</p><input name=\"login\"><button>Send new password</button></form></body></html>");
    }

    private static Map<String, String> form(byte[] body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        send(ex, status, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String query(HttpExchange ex, String name) {
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) {
            for (String pair : q.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).equals(name)) {
                    return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return "";
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // Host lookup: the login's domain must be one of the seed's domains.
    private void hostLookup(HttpExchange ex) throws IOException {
        String login = query(ex, "login");
        String domain = login.substring(login.indexOf('@') + 1);
        Map<String, Object> answer;
        if (login.contains("@") && list(data, "domains").contains(domain)) {
            answer = obj("result", obj("url", base + "/api"));
        } else {
            answer = obj("error", obj("code", 107, "message", "login invalid: unknown domain"));
        }
        send(ex, 200, "application/json", Json.write(answer));
    }

    // ---- courselet server ----

    private void courselets(HttpExchange ex, String method, String path, byte[] body) throws IOException {
        if (path.startsWith("files/")) {
            String token = path.substring("files/".length());
            if (!blobs.containsKey(token)) {
                send(ex, 404, "text/plain", "no such file");
            } else if (method.equals("GET")) {
                send(ex, 200, "application/octet-stream", blobs.get(token));
            } else {
                blobs.put(token, body);
                send(ex, 200, "application/json", Json.write(obj("id", token, "size", body.length)));
            }
        } else if (path.equals("sync") && method.equals("POST")) {
            send(ex, 200, "application/json", Json.write(sync(new String(body, StandardCharsets.UTF_8))));
        } else if (!structureFile.exists()) {
            send(ex, 404, "text/plain", "no structure at " + structureFile);
        } else if (path.equals("hash")) {
            send(ex, 200, "text/plain", sha1(servedStructure()));
        } else if (path.equals("structure")) {
            send(ex, 200, "application/json; charset=utf-8", servedStructure());
        } else if (path.equals("content/runtime")) {
            send(ex, 200, "application/javascript", RUNTIME);
        } else if (path.startsWith("content/")) {
            send(ex, 200, "text/html", page(path.substring("content/".length())));
        } else {
            send(ex, 404, "text/plain", "not found");
        }
    }

    /** The bundled structure with a newer runtime, so that an update from here shows in the app. */
    private byte[] servedStructure() throws IOException {
        String structure = new String(Files.readAllBytes(structureFile.toPath()), StandardCharsets.UTF_8);
        return structure.replace("\"version_hash\": \"runtime-1\"", "\"version_hash\": \"runtime-2\"").getBytes(StandardCharsets.UTF_8);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> structure() throws IOException {
        return (Map<String, Object>) Json.parse(new String(Files.readAllBytes(structureFile.toPath()), StandardCharsets.UTF_8));
    }

    static final String RUNTIME = "/* runtime of the stand-in courselet server */\n"
        + "var CourseletRuntime = {\n"
        + "    report: function (pageId, score, scoreMax) {\n"
        + "        if (window.Courselet) {\n"
        + "            Courselet.reportResult(String(pageId), score, scoreMax);\n"
        + "        }\n"
        + "    }\n"
        + "};\n";

    // One small exercise page per courselet; an answer reports page "1" to the app.
    private String page(String id) throws IOException {
        Map<String, Object> structure = structure();
        Object c = map(structure, "courselets").get(id);
        String title = c instanceof Map && ((Map<?, ?>) c).get("title") != null ? String.valueOf(((Map<?, ?>) c).get("title")) : "Courselet " + id;
        // the title is a translation key (word -> language -> text)
        Object word = map(structure, "translations").get(title);
        if (word instanceof Map && ((Map<?, ?>) word).get("de") != null) {
            title = String.valueOf(((Map<?, ?>) word).get("de"));
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
            + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
            + "<title>" + html(title) + "</title><script>" + RUNTIME + "</script></head><body>"
            + "<h1>" + html(title) + "</h1><p>Which word is a greeting?</p>"
            + "<button id=\"right\" onclick=\"answer(1)\">Hallo</button> "
            + "<button id=\"wrong\" onclick=\"answer(0)\">Tisch</button><p id=\"result\"></p>"
            + "<script>function answer(score) {"
            + " document.getElementById('result').textContent = score ? 'Richtig!' : 'Falsch.';"
            + " CourseletRuntime.report('1', score, 1); }</script></body></html>";
    }

    // Stores the sent detail results, carries out a deletion, answers all results of the user.
    @SuppressWarnings("unchecked")
    private Map<String, Object> sync(String text) throws IOException {
        Map<String, Object> body = (Map<String, Object>) Json.parse(text);
        List<Map<String, Object>> rows = maps(map(data, "results"), str(body, "user"));
        for (Map<String, Object> r : maps(body, "results")) {
            for (Map<String, Object> d : maps(r, "details")) {
                Map<String, Object> row = null;
                for (Map<String, Object> old : rows) {
                    if (str(old, "login").equals(str(r, "login")) && str(old, "courselet_id").equals(str(r, "courselet_id"))
                            && str(old, "page_id").equals(str(d, "page_id"))) {
                        row = old;
                    }
                }
                if (row == null) {
                    row = obj("login", str(r, "login"), "courselet_id", str(r, "courselet_id"), "page_id", str(d, "page_id"));
                    rows.add(row);
                }
                for (String key : new String[] {"score", "score_max", "time", "exists", "attempts", "date"}) {
                    if (d.containsKey(key)) {
                        row.put(key, d.get(key));
                    }
                }
            }
        }
        if (body.get("delete") instanceof Map) {
            Map<String, Object> del = (Map<String, Object>) body.get("delete");
            String login = str(del, "login");
            String courselet = str(del, "courselet_id");
            List<String> inSection = null;
            if (str(del, "section") != null) {
                inSection = new ArrayList<>();
                for (Map<String, Object> section : maps(structure(), "lektionen")) {
                    if (str(del, "section").equals(str(section, "ident"))) {
                        collectIds(section, inSection);
                    }
                }
            }
            final List<String> ids = inSection;
            rows.removeIf(row -> (login == null || login.equals(str(row, "login")))
                && (courselet == null || courselet.equals(str(row, "courselet_id")))
                && (ids == null || ids.contains(str(row, "courselet_id"))));
        }
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            boolean exists = num(row, "exists") != 0;
            out.add(obj("login", str(row, "login"), "courselet_id", str(row, "courselet_id"), "page_id", str(row, "page_id"),
                "score", num(row, "score"), "score_max", num(row, "score_max"), "time", num(row, "time"), "exists", exists,
                "attempts", num(row, "attempts"), "started", true, "completed", exists));
        }
        return obj("results", out);
    }

    // all "id" values below a node (the courselets of a section)
    @SuppressWarnings("unchecked")
    private static void collectIds(Object node, List<String> ids) {
        if (node instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet()) {
                if (e.getKey().equals("id") && !(e.getValue() instanceof Map) && !(e.getValue() instanceof List)) {
                    ids.add(String.valueOf(e.getValue()));
                }
                collectIds(e.getValue(), ids);
            }
        } else if (node instanceof List) {
            for (Object v : (List<Object>) node) {
                collectIds(v, ids);
            }
        }
    }
}
