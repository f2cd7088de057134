// Stand-in for the app's web backend: the <name>.php calls that NetworkIO, UserAccountManager and the
// WebViews make (collection, database, backup, purchase + the processOrder and sale_support pages, avatar, contactus,
// inbox, topic, rating, faq, wordsearch, dictionary, pronunciation, signup, login, reset_password,
// version) and the files its answers link to (lesson XML, media, thumbnails, avatars, dictionary
// zips, forum pages).
// Plain JDK HTTP on 127.0.0.1; state in memory (uploaded files in a temp folder), seeded from the
// JSON files in stubs/server/data. Billing stand-in: orders stay unpaid; only grantProduct, which
// tests call, puts a product into a user's inventory.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

@SuppressWarnings("unchecked")
public final class StubServer {
    public static final int DEFAULT_PORT = 8765;
    private static final Pattern TOKEN = Pattern.compile("[A-Za-z']+|[^A-Za-z']+");

    private final HttpServer http;
    private final ExecutorService pool;
    private final Path data;
    private final Path tmp;
    private final String base;

    // built once from the seed files
    private Map<String, Object> seed;
    private int wordVersion;
    private byte[] wordDb;
    private final List<Object[]> words = new ArrayList<>();               // id, word, pronunciation, definition
    private final Map<String, Integer> wordIds = new HashMap<>();
    private final Map<Integer, Map<String, Object>> collections = new LinkedHashMap<>();
    private final Map<Integer, byte[]> collectionGz = new HashMap<>();
    private final Map<Integer, List<Integer>> lessonWords = new LinkedHashMap<>();
    private final Map<Integer, String> lessonTitles = new HashMap<>();
    private final Map<Integer, byte[]> lessonXml = new HashMap<>();
    private final Map<String, byte[]> media = new HashMap<>();
    private final Map<String, byte[]> dictZips = new HashMap<>();
    private String previewList;
    private final Map<Integer, Map<String, Object>> previewItems = new LinkedHashMap<>();

    // state, seeded again by reset()
    private final Map<String, User> users = new LinkedHashMap<>();      // by lower-case email
    private final Map<String, String> resetTokens = new HashMap<>();
    private final Map<String, String> avatarOf = new HashMap<>();       // email -> file name
    private final Map<String, Path> files = new HashMap<>();            // uploaded file name -> path
    private final Map<String, long[]> backups = new HashMap<>();        // email -> {time s, size, manual}
    private final Map<String, Map<String, Long>> grants = new HashMap<>();
    private final Map<Integer, Map<String, Object>> orders = new LinkedHashMap<>();
    private final Map<String, Map<String, Map<String, Object>>> ratings = new HashMap<>();
    private final List<Map<String, Object>> contact = new ArrayList<>();
    private int nextUserId, nextOrderId, uploads;
    private Object appVersion, minimumVersion; // version.php: the latest and the lowest working version code
    private Resp fault; // what every call gets instead of its answer, while a test says so

    private static final class User {
        int id;
        String username, email, pwd;
        boolean subscribe;
    }

    private static final class Resp {
        final int code;
        final String type;
        final byte[] body;
        final boolean raw; // already compressed content: never sent with Content-Encoding

        Resp(int code, String type, byte[] body, boolean raw) {
            this.code = code;
            this.type = type;
            this.body = body;
            this.raw = raw;
        }
    }

    private static final class Req {
        final HttpExchange ex;
        final String method, path;
        final Map<String, String> q = new HashMap<>();
        final byte[] body;
        User user; // set under the server's lock from X-Email / X-Password

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            path = ex.getRequestURI().getPath();
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null)
                for (String kv : raw.split("&")) {
                    int e = kv.indexOf('=');
                    if (kv.isEmpty()) continue;
                    q.put(dec(e < 0 ? kv : kv.substring(0, e)), e < 0 ? "" : dec(kv.substring(e + 1)));
                }
            body = ex.getRequestBody().readAllBytes();
        }

        Map<String, Object> json() {
            String s = new String(body, StandardCharsets.UTF_8).trim();
            return s.isEmpty() ? new LinkedHashMap<>() : (Map<String, Object>) Json.parse(s);
        }

        /** The multipart part named uploadedFile as {file name, bytes}, or null. */
        Object[] upload() {
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            if (ct == null || !ct.contains("boundary=")) return null;
            String boundary = ct.substring(ct.indexOf("boundary=") + 9).replace("\"", "").trim();
            String s = new String(body, StandardCharsets.ISO_8859_1);
            int h = s.indexOf("name=\"uploadedFile\"");
            int start = h < 0 ? -1 : s.indexOf("\r\n\r\n", h);
            int end = s.lastIndexOf("\r\n--" + boundary);
            if (start < 0 || end < start + 4) return null;
            Matcher m = Pattern.compile("filename=\"([^\"]*)\"").matcher(s.substring(h, start));
            return new Object[]{m.find() ? m.group(1) : "file", java.util.Arrays.copyOfRange(body, start + 4, end)};
        }
    }

    private StubServer(int port, Path data) throws IOException {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        tmp = Files.createTempDirectory("stubserver");
        try {
            build();
        } catch (Exception e) {
            http.stop(0);
            throw new IOException("stub server seed failed: " + e, e);
        }
        reset();
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    // ---------------------------------------------------------------- public API (main and tests)

    public static StubServer start(int port) throws IOException {
        return new StubServer(port, defaultData());
    }

    public static StubServer start(int port, Path dataDir) throws IOException {
        return new StubServer(port, dataDir);
    }

    public int port() { return http.getAddress().getPort(); }

    public String baseUrl() { return base; }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        try (var walk = Files.walk(tmp)) {
            walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException ignore) {
        }
    }

    /** Forgets everything users did (accounts, uploads, ratings, orders, grants) and reseeds it. */
    public synchronized void reset() {
        users.clear(); resetTokens.clear(); avatarOf.clear(); backups.clear(); grants.clear();
        orders.clear(); ratings.clear(); contact.clear();
        for (Path p : files.values()) p.toFile().delete();
        files.clear();
        nextUserId = 1; nextOrderId = 1001; uploads = 0;
        Map<String, Object> app = (Map<String, Object>) seed.get("app");
        appVersion = app.get("version");
        minimumVersion = app.get("minimum_version");
        for (Object o : list(seed.get("users"))) {
            Map<String, Object> u = (Map<String, Object>) o;
            addUser(str(u, "username"), str(u, "email"), str(u, "password"), false);
        }
        for (Object o : list(seed.get("ratings"))) {
            Map<String, Object> r = (Map<String, Object>) o;
            rate(str(r, "target"), str(r, "email"), num(r.get("rating")), str(r, "comment"));
        }
    }

    /** The only way a product enters an inventory: a test's own call (30 days). */
    public void grantProduct(String email, String sku) {
        grantProduct(email, sku, 30);
    }

    public synchronized void grantProduct(String email, String sku, int days) {
        grants.computeIfAbsent(email.toLowerCase(Locale.ROOT), k -> new LinkedHashMap<>())
                .put(sku, System.currentTimeMillis() + days * 86_400_000L);
    }

    /** What version.php answers from now on (a test's own call); reset() restores the seeded versions. */
    public synchronized void setAppVersion(int version, int minimum) {
        appVersion = version;
        minimumVersion = minimum;
    }

    /** From now on every call gets this answer (a test's own call): code 503 for a server that is down, or 200 with a
     *  body that answers nothing; code 0 restores the service. */
    public synchronized void answerAll(int code, String body) {
        fault = code == 0 ? null : text(code, body);
    }

    /** Messages received by contactus.php, oldest first. */
    public synchronized List<Map<String, Object>> contactMessages() {
        return new ArrayList<>(contact);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        StubServer s = args.length > 1 ? start(port, Paths.get(args[1])) : start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("stub server ready at " + s.baseUrl());
        Thread.currentThread().join();
    }

    private static Path defaultData() {
        String p = System.getProperty("stubserver.data");
        if (p != null) return Paths.get(p);
        for (Path d = Paths.get("").toAbsolutePath(); d != null; d = d.getParent())
            if (Files.isDirectory(d.resolve("stubs/server/data"))) return d.resolve("stubs/server/data");
        throw new IllegalStateException("stubs/server/data not found; set -Dstubserver.data");
    }

    // ---------------------------------------------------------------- seed

    private Object read(String name) throws IOException {
        return Json.parse(new String(Files.readAllBytes(data.resolve(name)), StandardCharsets.UTF_8));
    }

    private void build() throws Exception {
        seed = (Map<String, Object>) read("seed.json");
        Map<String, Object> w = (Map<String, Object>) read("words.json");
        wordVersion = num(w.get("version"));
        for (Object o : list(w.get("words"))) {
            List<Object> r = (List<Object>) o;
            words.add(new Object[]{num(r.get(0)), r.get(1), num(r.get(2)), r.get(3)});
            wordIds.put(((String) r.get(1)).toLowerCase(Locale.ROOT), num(r.get(0)));
        }
        Path db = tmp.resolve("words.db");
        // the driver is called directly: DriverManager refuses drivers from another class loader (a test sandbox)
        try (Connection c = new org.sqlite.JDBC().connect("jdbc:sqlite:" + db, new java.util.Properties())) {
            try (Statement st = c.createStatement()) {
                st.execute("CREATE TABLE words(id INTEGER PRIMARY KEY NOT NULL, word TEXT NOT NULL COLLATE NOCASE, "
                        + "pronunciation INTEGER NOT NULL, stat INTEGER NOT NULL, comment TEXT NOT NULL)");
                st.execute("CREATE TABLE links(id INTEGER PRIMARY KEY NOT NULL, link INTEGER NOT NULL)");
                st.execute("PRAGMA user_version = " + wordVersion); // a pragma takes no parameters; an int
            }
            try (PreparedStatement ins = c.prepareStatement("INSERT INTO words(id, word, pronunciation, stat, comment) VALUES(?, ?, ?, 0, '')")) {
                for (Object[] r : words) {
                    ins.setInt(1, (Integer) r[0]);
                    ins.setString(2, (String) r[1]);
                    ins.setInt(3, (Integer) r[2]);
                    ins.executeUpdate();
                }
            }
            try (PreparedStatement ins = c.prepareStatement("INSERT INTO links(id, link) VALUES(?, ?)")) {
                for (Object o : list(w.get("links"))) {
                    ins.setInt(1, num(((List<Object>) o).get(0)));
                    ins.setInt(2, num(((List<Object>) o).get(1)));
                    ins.executeUpdate();
                }
            }
        }
        wordDb = Files.readAllBytes(db);

        Map<String, Object> cs = (Map<String, Object>) read("collections.json");
        List<Object> preview = new ArrayList<>();
        for (Object o : list(cs.get("collections"))) {
            Map<String, Object> c = part((Map<String, Object>) o, new LinkedHashSet<>(), new double[1]);
            int id = num(c.get("id"));
            collections.put(id, c);
            collectionGz.put(id, gzip(Json.write(c).getBytes(StandardCharsets.UTF_8)));
            Map<String, Object> item = brief(c);
            item.put("num_words", list(item.remove("word_list")).size());
            preview.add(item);
            previewItems.put(id, item);
        }
        previewList = Json.write(map("collection_list", preview, "layouts", cs.get("layouts")));

        for (Object o : list(seed.get("dictionaries"))) {
            Map<String, Object> d = (Map<String, Object>) o;
            if (!Boolean.TRUE.equals(d.get("offline"))) continue;
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            try (ZipOutputStream z = new ZipOutputStream(bo)) {
                for (Object[] r : words) {
                    z.putNextEntry(new ZipEntry(str(d, "title") + "/" + r[1] + ".html"));
                    z.write(wordPage(r).getBytes(StandardCharsets.UTF_8));
                    z.closeEntry();
                }
            }
            dictZips.put(str(d, "title"), bo.toByteArray());
        }
    }

    /** A part as the app reads it; lessons get their XML text, media, milestones and word list made here. */
    private Map<String, Object> part(Map<String, Object> src, Set<Integer> wordsOut, double[] durOut) {
        Map<String, Object> p = new LinkedHashMap<>(src);
        int id = num(src.get("id"));
        List<Object> sentences = (List<Object>) p.remove("sentences");
        List<Object> translation = (List<Object>) p.remove("translation");
        List<Object> mediaTypes = (List<Object>) p.remove("media");
        p.put("thumbnail_url", map("square", base + "files/thumb/" + id + "_square.png",
                "wide", base + "files/thumb/" + id + "_wide.png", "tall", base + "files/thumb/" + id + "_tall.png"));
        Set<Integer> ids = new LinkedHashSet<>();
        double duration = 0;
        List<Object> children = new ArrayList<>();
        if (sentences != null) {
            int version = src.containsKey("version") ? num(src.get("version")) : 1;
            StringBuilder x = new StringBuilder("<div version=\"" + version + "\" dbVersion=\"" + wordVersion + "\">");
            List<Object> milestone = new ArrayList<>();
            for (int n = 0; n < sentences.size(); n++) {
                x.append("<p class=\"si").append(n).append("\">");
                int count = 0;
                Matcher m = TOKEN.matcher((String) sentences.get(n));
                while (m.find()) {
                    Integer wid = wordIds.get(m.group().toLowerCase(Locale.ROOT));
                    if (wid == null) x.append(esc(m.group()));
                    else {
                        x.append("<span class=\"word w").append(wid).append("\">").append(esc(m.group())).append("</span>");
                        ids.add(wid);
                        count++;
                    }
                }
                x.append("</p>");
                double len = Math.max(1.0, count * 0.5);
                milestone.add(duration);
                milestone.add(duration + len);
                duration += len;
            }
            if (translation != null) {
                x.append("<translate>");
                for (Object t : translation) x.append("<p>").append(esc((String) t)).append("</p>");
                x.append("</translate>");
            }
            x.append("</div>");
            lessonXml.put(id, x.toString().getBytes(StandardCharsets.UTF_8));
            lessonWords.put(id, new ArrayList<>(ids));
            lessonTitles.put(id, str((Map<String, Object>) src.get("title"), "en"));
            p.put("text_url", base + "files/text/" + id + ".xml");
            p.put("translate", translation != null);
            int secs = (int) Math.ceil(duration);
            byte[] wav = wav(secs);
            for (int i = 0; i < mediaTypes.size(); i++) {
                String type = (String) mediaTypes.get(i);
                String name = id + "_" + i + ("vid".equals(type) ? ".mp4" : ".mp3");
                media.put(name, wav);
                children.add(map("type", type, "duration", secs, "size", (wav.length + 1023) / 1024 + " KB",
                        "media_url", base + "files/media/" + name, "milestone", milestone));
            }
        } else
            for (Object c : list(src.get("children"))) {
                double[] d = new double[1];
                children.add(part((Map<String, Object>) c, ids, d));
                duration += d[0];
            }
        p.put("children", children);
        p.put("word_list", new ArrayList<>(ids));
        p.put("duration", (int) Math.ceil(duration));
        wordsOut.addAll(ids);
        durOut[0] += duration;
        return p;
    }

    private static Map<String, Object> brief(Map<String, Object> c) {
        Map<String, Object> b = new LinkedHashMap<>(c);
        b.remove("children");
        return b;
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            Resp out;
            Req r = new Req(ex);
            synchronized (this) {
                String email = ex.getRequestHeaders().getFirst("X-Email"), pwd = ex.getRequestHeaders().getFirst("X-Password");
                User u = email == null ? null : users.get(email.trim().toLowerCase(Locale.ROOT));
                r.user = u != null && pwd != null && u.pwd.equals(sha(pwd)) ? u : null;
                try {
                    out = fault != null ? fault : route(r);
                } catch (RuntimeException e) { // a malformed request
                    out = text(400, "bad request: " + e);
                }
            }
            send(ex, r.method, out);
        } catch (Exception e) {
            try {
                send(ex, "GET", text(500, String.valueOf(e)));
            } catch (IOException ignore) { // the answer had already started
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, String method, Resp o) throws IOException {
        byte[] body = o.body;
        String ae = ex.getRequestHeaders().getFirst("Accept-Encoding");
        if (!o.raw && body.length > 0 && ae != null && ae.contains("gzip")) {
            body = gzip(body);
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        ex.getResponseHeaders().set("Content-Type", o.type);
        if (method.equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(o.code, -1);
            return;
        }
        ex.sendResponseHeaders(o.code, body.length == 0 ? -1 : body.length);
        if (body.length > 0)
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
    }

    private Resp route(Req r) throws Exception {
        String p = r.path;
        if (p.startsWith("/files/")) return file(r, p.substring(7));
        switch (p) {
            case "/collection.php": return collection(r);
            case "/database.php":
                return "version".equals(r.q.get("request")) ? json(map("version", wordVersion))
                        : new Resp(200, "application/x-sqlite3", wordDb, false);
            case "/backup.php": return backup(r);
            case "/purchase.php": return purchase(r);
            case "/processOrder.php": return processOrder(r);
            case "/avatar.php": return avatar(r);
            case "/contactus.php": return contactUs(r);
            case "/inbox.php": return inbox(r);
            case "/topic.php": return topics(r);
            case "/forum.php": return forum(r);
            case "/rating.php": return rating(r);
            case "/faq.php": return json(seed.get("faq"));
            case "/wordsearch.php": return wordSearch(r);
            case "/dictionary.php": return dictionaries();
            case "/pronunciation.php": return pronunciation(r);
            case "/signup.php": return signup(r);
            case "/login.php": return login(r);
            case "/reset_password.php": return resetPassword(r);
            case "/version.php": return version();
            case "/update.php":
                return html(200, "Update", "<p>The latest version code is " + appVersion
                        + "; the lowest that still works is " + minimumVersion + ".</p>");
            case "/sale_support.php": return saleSupport(r);
            default: return text(404, "no such page: " + p);
        }
    }

    private Resp collection(Req r) {
        if (r.method.equals("POST")) {
            Map<String, Object> sums = new LinkedHashMap<>();
            for (Object o : list(r.json().get("ids"))) {
                byte[] gz = collectionGz.get(num(o));
                if (gz != null) sums.put(String.valueOf(num(o)), md5(gz));
            }
            return json(sums);
        }
        String id = r.q.get("id");
        if (id == null && r.q.get("query") != null) return json(group(r.q.get("query")));
        if (id == null) return new Resp(200, "application/json; charset=utf-8", previewList.getBytes(StandardCharsets.UTF_8), false);
        int cid = Integer.parseInt(id.trim());
        if ("1".equals(r.q.get("brief"))) {
            // old part databases name a collection as 1000 x its id
            Map<String, Object> c = collections.containsKey(cid) ? collections.get(cid) : cid % 1000 == 0 ? collections.get(cid / 1000) : null;
            return c == null ? text(404, "no collection " + cid) : json(brief(c));
        }
        byte[] gz = collectionGz.get(cid);
        return gz == null ? text(404, "no collection " + cid) : new Resp(200, "application/octet-stream", gz, true);
    }

    /** A custom group of the home layouts: the collections by the author or publisher it names, in the preview format. */
    private Map<String, Object> group(String query) {
        List<Object> items = new ArrayList<>(), ids = new ArrayList<>();
        for (Map<String, Object> c : previewItems.values())
            if (query.equalsIgnoreCase(str(c, "author")) || query.equalsIgnoreCase(str(c, "publisher"))) {
                items.add(c);
                ids.add(c.get("id"));
            }
        return map("collection_list", items, "layouts", items.isEmpty() ? List.of() : List.of(map("title", map("en", query, "fa", query),
                "topology", 0, "row_count", 1, "thumb_size", List.of(0.25, 0.25), "collections", ids)));
    }

    private Resp backup(Req r) throws IOException {
        User u = r.user;
        if (r.method.equals("POST")) {
            if (u == null) return json(map("stat", false, "reason", "login required"));
            Object[] up = r.upload();
            int entries = 0;
            if (up != null)
                try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream((byte[]) up[1]))) {
                    while (z.getNextEntry() != null) entries++;
                } catch (IOException e) {
                    entries = 0;
                }
            if (entries == 0) return json(map("stat", false, "reason", "uploadedFile is not a zip with entries"));
            String name = "backup_" + u.id + ".zip";
            store(name, (byte[]) up[1]);
            long time = System.currentTimeMillis() / 1000;
            backups.put(u.email, new long[]{time, ((byte[]) up[1]).length, "1".equals(r.q.get("manual")) ? 1 : 0});
            return json(map("stat", true, "time", time));
        }
        long[] b = u == null ? null : backups.get(u.email);
        if ("version".equals(r.q.get("request")))
            return json(b == null ? map("stat", false) : map("stat", true, "time", b[0], "size", b[1], "manual", b[2] == 1));
        if (u == null) return text(403, "login required");
        if (b == null) return text(404, "no backup");
        return new Resp(200, "application/zip", Files.readAllBytes(files.get("backup_" + u.id + ".zip")), false);
    }

    private List<Object> inventory(User u) {
        List<Object> inv = new ArrayList<>();
        if (u != null)
            grants.getOrDefault(u.email, Map.of()).forEach((sku, until) -> {
                if (until > System.currentTimeMillis()) inv.add(map("plan", sku, "expires", until));
            });
        return inv;
    }

    private Resp purchase(Req r) {
        User u = r.user;
        if (r.method.equals("PUT")) {
            // market tokens cannot be checked here, so none is accepted
            List<Object> res = new ArrayList<>();
            Object products = r.json().get("products");
            if (products instanceof Map)
                for (Object sku : ((Map<String, Object>) products).keySet())
                    res.add(map("sku", sku, "stat", false, "reason", "purchase could not be verified"));
            return json(map("products", res, "inventory", inventory(u)));
        }
        String req = String.valueOf(r.q.get("request"));
        if (req.equals("inventory")) return json(inventory(u));
        if (req.equals("plans")) {
            List<Object> out = new ArrayList<>();
            for (Object o : list(seed.get("plans"))) {
                Map<String, Object> plan = new LinkedHashMap<>((Map<String, Object>) o);
                String sku = str(plan, "sku");
                plan.put("image", Boolean.TRUE.equals(plan.get("image")) ? base + "files/img/plan_" + sku + ".png" : "");
                Long until = u == null ? null : grants.getOrDefault(u.email, Map.of()).get(sku);
                if (until != null && until > System.currentTimeMillis()) {
                    Period left = Period.between(LocalDate.now(ZoneOffset.UTC), Instant.ofEpochMilli(until).atZone(ZoneOffset.UTC).toLocalDate());
                    plan.put("active", true);
                    plan.put("remaining_time", left.getYears() + "-" + left.getMonths() + "-" + left.getDays());
                }
                out.add(plan);
            }
            return json(out);
        }
        if (req.equals("purchase")) {
            if (u == null) return text(403, "login required");
            int variantId = Integer.parseInt(String.valueOf(r.q.get("plan-id")).trim());
            for (Object o : list(seed.get("plans")))
                for (Object v : list(((Map<String, Object>) o).get("variation")))
                    if (num(((Map<String, Object>) v).get("id")) == variantId) {
                        int orderId = nextOrderId++;
                        String key = UUID.randomUUID().toString().replace("-", "");
                        orders.put(orderId, map("email", u.email, "key", key, "plan", o, "variant", v, "paid", false));
                        return json(map("gatewayID", "loopback", "orderID", orderId, "orderKey", key));
                    }
            return text(404, "no plan variant " + variantId);
        }
        return text(400, "unknown request " + req);
    }

    private Resp processOrder(Req r) {
        Map<String, Object> o = null;
        try {
            o = orders.get(Integer.parseInt(String.valueOf(r.q.get("orderID")).trim()));
        } catch (NumberFormatException ignore) {
        }
        if (o == null || !o.get("key").equals(r.q.get("orderKey")))
            return html(404, "Order not found", "<p>No order matches this link.</p>");
        Map<String, Object> plan = (Map<String, Object>) o.get("plan"), v = (Map<String, Object>) o.get("variant");
        Object price = v.containsKey("final_price") ? v.get("final_price") : v.get("price");
        return html(200, "Order " + r.q.get("orderID"), "<p>" + esc(str(plan, "title")) + ": " + v.get("interval") + " "
                + v.get("period") + ", price " + price + ".</p><p>Gateway " + esc(String.valueOf(r.q.get("gatewayID")))
                + ". Status: <b>unpaid</b>. This billing stand-in takes no payment.</p>");
    }

    private Resp avatar(Req r) throws IOException {
        User u = r.user;
        if (u == null) return json(map("stat", false, "reason", "login required"));
        if (r.method.equals("POST")) {
            Object[] up = r.upload();
            if (up == null || ((byte[]) up[1]).length == 0) return json(map("stat", false, "reason", "no image"));
            String n = (String) up[0], ext = n.contains(".") ? n.substring(n.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
            if (!ext.matches("[a-z0-9]{1,5}")) ext = "img";
            String name = "avatar_" + u.id + "_" + (++uploads) + "." + ext;
            String old = avatarOf.put(u.email, name);
            if (old != null) files.remove(old).toFile().delete();
            store(name, (byte[]) up[1]);
            return json(map("stat", true, "url", base + "files/avatar/" + name));
        }
        String name = avatarOf.get(u.email);
        return json(map("stat", true, "hasAvatar", name != null,
                "url", name != null ? base + "files/avatar/" + name : base + "files/img/avatar_" + u.username + ".png"));
    }

    private Resp contactUs(Req r) {
        Map<String, Object> m = r.json();
        String message = str(m, "message"), email = str(m, "email");
        if (message.isBlank() || email.isBlank()) return json(map("stat", false, "reason", "email and message are needed"));
        Map<String, Object> kept = new LinkedHashMap<>(m);
        kept.put("user", r.user == null ? null : r.user.username);
        kept.put("time", System.currentTimeMillis());
        contact.add(kept);
        return json(map("stat", true));
    }

    private List<Map<String, Object>> messagesFor(User u) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : list(seed.get("inbox"))) {
            Map<String, Object> m = (Map<String, Object>) o;
            if (!m.containsKey("to") || u != null && u.email.equalsIgnoreCase(str(m, "to")))
                out.add(map("id", m.get("id"), "title", m.get("title"), "content", m.get("content"), "date", m.get("date")));
        }
        out.sort((a, b) -> Long.compare(((Number) b.get("date")).longValue(), ((Number) a.get("date")).longValue()));
        return out;
    }

    private Resp inbox(Req r) {
        List<Map<String, Object>> msgs = messagesFor(r.user);
        if ("inbox".equals(r.q.get("request"))) return json(map("data", msgs));
        if ("id-list".equals(r.q.get("request"))) {
            List<Object> ids = new ArrayList<>();
            for (Map<String, Object> m : msgs) ids.add(m.get("id"));
            return json(ids);
        }
        return text(400, "unknown request");
    }

    private List<Map<String, Object>> topicsFor(List<Object> slugs) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : list(seed.get("topics"))) {
            Map<String, Object> t = (Map<String, Object>) o;
            if (slugs == null || slugs.contains(t.get("slug"))) out.add(t);
        }
        return out;
    }

    private Resp topics(Req r) {
        Map<String, Object> body = r.json();
        List<Object> slugs = list(body.get("slugs"));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> t : topicsFor(slugs)) {
            List<Object> posts = list(t.get("posts"));
            List<Object> first = (List<Object>) posts.get(0), last = (List<Object>) posts.get(posts.size() - 1);
            out.add(map("topic_title", t.get("title"), "topic_url", base + "forum.php?topic=" + t.get("id"),
                    "posts_count", posts.size(), "last_posted_at", last.get(2),
                    "avatar_url", base + "files/img/avatar_" + first.get(0) + ".png"));
        }
        out.sort((a, b) -> Long.compare(((Number) ((Map<String, Object>) b).get("last_posted_at")).longValue(),
                ((Number) ((Map<String, Object>) a).get("last_posted_at")).longValue()));
        StringBuilder path = new StringBuilder();
        for (Object s : slugs) path.append(path.length() == 0 ? "" : "/").append(s);
        return json(map("topics", out, "topic_creation_url", base + "forum.php?new=" + enc(path.toString())));
    }

    private Resp forum(Req r) {
        if (r.q.containsKey("topic")) {
            for (Map<String, Object> t : topicsFor(null))
                if (String.valueOf(t.get("id")).equals(r.q.get("topic"))) {
                    StringBuilder b = new StringBuilder();
                    for (Object o : list(t.get("posts"))) {
                        List<Object> post = (List<Object>) o;
                        b.append("<p><b>").append(esc((String) post.get(0))).append("</b> (")
                                .append(Instant.ofEpochMilli(((Number) post.get(2)).longValue())).append("): ")
                                .append(esc((String) post.get(1))).append("</p>");
                    }
                    return html(200, (String) t.get("title"), b.toString());
                }
            return html(404, "Topic not found", "<p>No topic " + esc(r.q.get("topic")) + ".</p>");
        }
        if (r.q.containsKey("ratings")) {
            StringBuilder b = new StringBuilder();
            ratings.getOrDefault(r.q.get("ratings"), Map.of()).forEach((email, v) -> b.append("<p>")
                    .append(v.get("rating")).append("/5 ").append(esc((String) v.get("comment"))).append("</p>"));
            return html(200, "Ratings", b.length() == 0 ? "<p>No ratings yet.</p>" : b.toString());
        }
        String path = String.valueOf(r.q.getOrDefault("new", ""));
        return html(200, "New topic", "<p>Start a topic about <b>" + esc(path) + "</b>.</p>");
    }

    private void rate(String target, String email, int rating, String comment) {
        ratings.computeIfAbsent(target, k -> new LinkedHashMap<>()).put(email.toLowerCase(Locale.ROOT), map("rating", rating, "comment", comment));
    }

    private Resp rating(Req r) {
        Map<String, Object> body = r.json();
        // what is rated: the id path root -> part, or the app itself
        StringBuilder t = new StringBuilder();
        for (Object id : list(body.get("ids"))) t.append(t.length() == 0 ? "" : "/").append(num(id));
        String target = t.length() == 0 ? "app" : t.toString();
        Map<String, Map<String, Object>> all = ratings.getOrDefault(target, Map.of());
        String req = String.valueOf(r.q.get("request"));
        switch (req) {
            case "user_rating": {
                Map<String, Object> out = new LinkedHashMap<>();
                Map<String, Object> mine = r.user == null ? null : all.get(r.user.email);
                if (mine != null) out.putAll(mine);
                out.put("topic_url", base + "forum.php?ratings=" + enc(target));
                return json(out);
            }
            case "post_user_rating": {
                if (r.user == null) return json(map("stat", false, "reason", List.of("login required")));
                int rating = body.get("rating") == null ? 0 : num(body.get("rating"));
                if (rating < 1 || rating > 5) return json(map("stat", false, "reason", List.of("rating must be 1 to 5")));
                rate(target, r.user.email, rating, str(body, "comment"));
                return json(map("stat", true, "reason", List.of()));
            }
            case "total_rating": {
                double sum = 0;
                for (Map<String, Object> v : all.values()) sum += num(v.get("rating"));
                return json(map("stat", true, "rating", all.isEmpty() ? 0.0 : sum / all.size(), "rating_count", all.size()));
            }
            default:
                return text(400, "unknown request " + req);
        }
    }

    private String wordPage(Object[] w) {
        int pron = (Integer) w[2];
        StringBuilder b = new StringBuilder("<h2>").append(esc((String) w[1])).append("</h2><p>").append(w[3]).append("</p><p>Pronunciation: ")
                .append((pron & 1) != 0 ? "US " : "").append((pron & 2) != 0 ? "UK" : "").append(pron == 0 ? "none" : "").append("</p>");
        StringBuilder seen = new StringBuilder();
        lessonWords.forEach((lesson, ids) -> {
            if (ids.contains((Integer) w[0])) seen.append("<li>").append(esc(lessonTitles.get(lesson))).append("</li>");
        });
        if (seen.length() > 0) b.append("<p>In lessons:</p><ul>").append(seen).append("</ul>");
        return "<html><head><meta charset=\"utf-8\"></head><body>" + b + "</body></html>";
    }

    private Resp wordSearch(Req r) {
        String id = r.q.get("word_id"), word = String.valueOf(r.q.getOrDefault("word", "")).trim().toLowerCase(Locale.ROOT);
        for (Object[] w : words)
            if (String.valueOf(w[0]).equals(id) || w[1].equals(word))
                return new Resp(200, "text/html; charset=utf-8", wordPage(w).getBytes(StandardCharsets.UTF_8), false);
        return html(200, "Not found", "<p>" + esc(word) + " is not in the word list.</p>");
    }

    /** word_id and accent us|uk: a short WAV when the word's pronunciation bits (1 US, 2 UK) have it. */
    private Resp pronunciation(Req r) {
        int bit = "uk".equals(r.q.get("accent")) ? 2 : 1;
        for (Object[] w : words)
            if (String.valueOf(w[0]).equals(r.q.get("word_id")))
                return ((Integer) w[2] & bit) == 0 ? text(404, "no " + r.q.get("accent") + " pronunciation")
                        : new Resp(200, "audio/wav", wav(1), false);
        return text(404, "no word " + r.q.get("word_id"));
    }

    private Resp dictionaries() {
        List<Object> online = new ArrayList<>(), offline = new ArrayList<>();
        for (Object o : list(seed.get("dictionaries"))) {
            String title = str((Map<String, Object>) o, "title");
            if (dictZips.containsKey(title))
                offline.add(map("title", title, "url", base + "files/dict/" + enc(title) + ".zip", "size", dictZips.get(title).length));
            else online.add(map("name", title, "url", base + "wordsearch.php?word=%s"));
        }
        return json(map("online", online, "offline", offline));
    }

    // ---------------------------------------------------------------- accounts

    private User addUser(String username, String email, String password, boolean subscribe) {
        User u = new User();
        u.id = nextUserId++;
        u.username = username;
        u.email = email;
        u.pwd = sha(password);
        u.subscribe = subscribe;
        users.put(email.toLowerCase(Locale.ROOT), u);
        return u;
    }

    private User byName(String name) {
        for (User u : users.values()) if (u.username.equalsIgnoreCase(name)) return u;
        return null;
    }

    private Resp signup(Req r) {
        Map<String, Object> b = r.json();
        String username = str(b, "username").trim(), email = str(b, "email").trim(), password = str(b, "password");
        Map<String, Object> reason = new LinkedHashMap<>();
        if (username.isEmpty()) reason.put("username", List.of("user name is empty"));
        else if (byName(username) != null) reason.put("username", List.of("this user name is taken"));
        if (email.isEmpty()) reason.put("email", List.of("email is empty"));
        else if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) reason.put("email", List.of("email is not valid"));
        else if (users.containsKey(email.toLowerCase(Locale.ROOT))) reason.put("email", List.of("this email is taken"));
        if (password.isEmpty()) reason.put("password", List.of("password is empty"));
        if (!reason.isEmpty()) return json(map("stat", false, "reason", reason));
        User u = addUser(username, email, password, Boolean.TRUE.equals(b.get("subscribe")));
        return json(map("stat", true, "username", u.username, "email", u.email));
    }

    private Resp login(Req r) {
        Map<String, Object> b = r.json();
        String id = str(b, "email").trim();
        User u = users.get(id.toLowerCase(Locale.ROOT));
        if (u == null) u = byName(id);
        if (u == null || !u.pwd.equals(sha(str(b, "password"))))
            return json(map("stat", false, "reason", map("general", List.of("wrong email or password"))));
        return json(map("stat", true, "username", u.username, "email", u.email, "has_backup", backups.containsKey(u.email)));
    }

    private Resp resetPassword(Req r) {
        String email = str(r.json(), "email").trim();
        User u = users.get(email.toLowerCase(Locale.ROOT));
        if (u == null) return json(map("stat", false, "reason", "No account uses " + email + "."));
        resetTokens.put(u.email, UUID.randomUUID().toString());
        return json(map("stat", true, "reason", "A link to choose a new password was sent to " + u.email + "."));
    }

    private Resp version() {
        return json(map("version", appVersion, "minimum_version", minimumVersion, "url", base + "update.php"));
    }

    /** The sales support page (the app's sale_support_link): the plans and their prices, and where to ask. */
    private Resp saleSupport(Req r) {
        String lang = String.valueOf(r.q.getOrDefault("lang", "en"));
        StringBuilder b = new StringBuilder("<p lang=\"").append(esc(lang)).append("\">Plans and prices:</p><ul>");
        for (Object o : list(seed.get("plans"))) {
            Map<String, Object> plan = (Map<String, Object>) o;
            b.append("<li><b>").append(esc(str(plan, "title"))).append("</b>:");
            for (Object v : list(plan.get("variation"))) {
                Map<String, Object> m = (Map<String, Object>) v;
                b.append(" ").append(m.get("interval")).append(" ").append(m.get("period")).append(" ")
                        .append(m.containsKey("final_price") ? m.get("final_price") : m.get("price")).append(";");
            }
            b.append("</li>");
        }
        return html(200, "Sales support", b.append("</ul><p>Questions about a payment: <a href=\"mailto:sales@example.com\">sales@example.com</a>.</p>").toString());
    }

    // ---------------------------------------------------------------- files

    private Resp file(Req r, String name) throws IOException {
        byte[] b = null;
        String type = "application/octet-stream";
        if (name.startsWith("text/") && name.endsWith(".xml")) {
            b = lessonXml.get(intOr(name.substring(5, name.length() - 4)));
            type = "application/xml; charset=utf-8";
        } else if (name.startsWith("media/")) {
            b = media.get(name.substring(6));
            type = "audio/wav";
        } else if (name.startsWith("thumb/") && name.endsWith(".png")) {
            String[] p = name.substring(6, name.length() - 4).split("_");
            int id = intOr(p[0]);
            if (p.length == 2 && (lessonWords.containsKey(id) || find(id) != null)) {
                int w = p[1].equals("tall") ? 16 : 32, h = p[1].equals("wide") ? 16 : 32;
                b = png(w, h, id * 0x9E3779B1);
            }
            type = "image/png";
        } else if (name.startsWith("img/") && name.endsWith(".png")) {
            b = png(24, 24, name.hashCode());
            type = "image/png";
        } else if (name.startsWith("avatar/") && files.containsKey(name.substring(7))) {
            b = Files.readAllBytes(files.get(name.substring(7)));
            type = name.endsWith(".png") ? "image/png" : name.matches(".*\\.jpe?g") ? "image/jpeg" : "application/octet-stream";
        } else if (name.startsWith("dict/") && name.endsWith(".zip")) {
            b = dictZips.get(dec(name.substring(5, name.length() - 4)));
            type = "application/zip";
        }
        return b == null ? text(404, "no file " + name) : new Resp(200, type, b, false);
    }

    private Map<String, Object> find(int id) {
        for (Map<String, Object> c : collections.values()) {
            Map<String, Object> f = find(c, id);
            if (f != null) return f;
        }
        return null;
    }

    private static Map<String, Object> find(Map<String, Object> p, int id) {
        if (p.get("id") != null && num(p.get("id")) == id) return p;
        for (Object c : list(p.get("children"))) {
            Map<String, Object> f = find((Map<String, Object>) c, id);
            if (f != null) return f;
        }
        return null;
    }

    private void store(String name, byte[] bytes) throws IOException {
        Path f = tmp.resolve(name);
        Files.write(f, bytes);
        files.put(name, f);
    }

    // ---------------------------------------------------------------- helpers

    private static Resp json(Object o) {
        return new Resp(200, "application/json; charset=utf-8", Json.write(o).getBytes(StandardCharsets.UTF_8), false);
    }

    private static Resp text(int code, String s) {
        return new Resp(code, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8), false);
    }

    private static Resp html(int code, String title, String body) {
        return new Resp(code, "text/html; charset=utf-8", ("<html><head><meta charset=\"utf-8\"><title>" + esc(title)
                + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8), false);
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static List<Object> list(Object o) {
        return o instanceof List ? (List<Object>) o : new ArrayList<>();
    }

    private static String str(Map<String, Object> m, String k) {
        Object v = m.get(k);
        return v == null ? "" : String.valueOf(v);
    }

    private static int num(Object o) {
        return o instanceof Number ? ((Number) o).intValue() : Integer.parseInt(String.valueOf(o).trim());
    }

    private static int intOr(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return Integer.MIN_VALUE;
        }
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String dec(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String sha(String s) {
        return hex("SHA-256", s.getBytes(StandardCharsets.UTF_8), 64);
    }

    /** Lower-case hex padded to 32 characters, as FileManager.calculateMD5 gives it. */
    private static String md5(byte[] b) {
        return hex("MD5", b, 32);
    }

    private static String hex(String algorithm, byte[] b, int width) {
        try {
            return String.format("%0" + width + "x", new BigInteger(1, MessageDigest.getInstance(algorithm).digest(b)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] gzip(byte[] b) {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (GZIPOutputStream g = new GZIPOutputStream(bo)) {
            g.write(b);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bo.toByteArray();
    }

    /** Silence as 8 kHz 8-bit mono PCM WAV. */
    private static byte[] wav(int seconds) {
        int rate = 8000, n = rate * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + n).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(n);
        while (b.hasRemaining()) b.put((byte) 0x80);
        return b.array();
    }

    /** A one-colour RGB PNG. */
    private static byte[] png(int w, int h, int seed) {
        int rgb = 0x404040 + (seed & 0x7f7f7f);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                raw.write(rgb >> 16);
                raw.write(rgb >> 8);
                raw.write(rgb);
            }
        }
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
            d.write(raw.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] d) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(d);
        out.writeBytes(ByteBuffer.allocate(4).putInt(d.length).array());
        out.writeBytes(t);
        out.writeBytes(d);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
