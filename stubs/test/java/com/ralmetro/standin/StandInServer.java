/*
 * Every request goes through the synchronized handle(): it is logged, its body is read (gunzipped
 * when sent with gzip) and it is routed by path to the currency SOAP answer, the crash-report
 * recorder or the Drive emulation. Drive calls need a token from issueToken(). An HttpError
 * becomes a Drive-style JSON error with its status, and any other RuntimeException becomes a 500
 * with the exception text. The test API methods use the same lock, so they share nodes, uploads
 * and tokens with the handler. Node ids, upload ids and token suffixes all come from the one
 * nextId counter. start() must come before baseUrl() or pointProperties(), because server is null
 * until then.
 */
package com.ralmetro.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.MathContext;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the servers the app talks to, on 127.0.0.1 (JDK HttpServer, port 0), for tests and local runs:
 * - Google Drive REST v2 (www.googleapis.com): files list/get/insert/update/delete, children list, resumable
 *   (chunked) uploads and download URLs, as GoogleDriveService calls them, over an in-memory tree whose top folders
 *   have the ids "root" and "appdata". Every Drive call needs a Bearer token from {@link #issueToken} (SignInStandIn).
 * - the webservicex.net SOAP 1.1 currency service: POST /CurrencyConvertor.asmx, ConversionRate computed from a small
 *   local table of made-up rates; an unknown code gives a SOAP Fault.
 * - the crash-report server PostSender posts to: POST /crashes/acra.php records each report's form fields.
 */
public class StandInServer {

    static final String FOLDER = "application/vnd.google-apps.folder";
    static final String Q = "'((?:[^'\\\\]|\\\\.)*)'";
    /** The query clauses served (groups 1-5); clauses are joined by " and ", anything else is a 400. */
    static final Pattern CLAUSE = Pattern.compile("trashed\\s*=\\s*(true|false)|" + Q + "\\s+in\\s+parents|title\\s*=\\s*" + Q
            + "|title\\s+contains\\s+" + Q + "|mimeType\\s*=\\s*" + Q);
    static final Pattern AND = Pattern.compile("\\s+and\\s+");
    static final Pattern RANGE = Pattern.compile("bytes (?:(\\d+)-\\d+|\\*)/(\\d+|\\*)");

    static class Node {
        String id, title, mimeType;
        List<String> parents = new ArrayList<String>();
        byte[] data;
        long modified = System.currentTimeMillis();
        boolean trashed;
    }

    static class Upload {
        String fileId, mimeType;
        JsonObject meta;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
    }

    static class HttpError extends Exception {
        final int status;
        HttpError(int status, String message) { super(message); this.status = status; }
    }

    private HttpServer server;
    private int nextId = 1;
    private final int pageSize = 100;
    private final Map<String, Node> nodes = new LinkedHashMap<String, Node>();
    private final Map<String, Upload> uploads = new LinkedHashMap<String, Upload>();
    private final Set<String> tokens = new HashSet<String>();
    private final Map<String, Double> perUsd = new LinkedHashMap<String, Double>();
    private final List<Map<String, String>> crashReports = new ArrayList<Map<String, String>>();
    private final List<String> requestLog = new ArrayList<String>();

    public StandInServer() {
        putNode("root", null, FOLDER, null);
        putNode("appdata", null, FOLDER, null);
        // made-up fixture values: units of each currency worth 1 USD
        String[] table = { "USD", "1", "EUR", "0.9", "GBP", "0.8", "JPY", "150", "CHF", "0.88", "CAD", "1.35",
                "AUD", "1.5", "MXN", "17", "BRL", "5", "INR", "83", "CNY", "7.2", "ARS", "350" };
        for (int i = 0; i < table.length; i += 2) perUsd.put(table[i], Double.valueOf(table[i + 1]));
    }

    public StandInServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** http://127.0.0.1:PORT/ */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Points the app's three addresses (Drive root, currency SOAP, crash reports) at this server. */
    public StandInServer pointProperties() {
        System.setProperty("emoney.drive.rootUrl", baseUrl());
        System.setProperty("emoney.currency.url", baseUrl() + "CurrencyConvertor.asmx");
        System.setProperty("emoney.crash.url", baseUrl() + "crashes/acra.php?email=support@reports.example");
        return this;
    }

    // ---- test API ----

    public synchronized String issueToken(String account) {
        String token = "standin-" + account + "-" + (nextId++);
        tokens.add(token);
        return token;
    }

    public synchronized String putFile(String parentId, String title, byte[] data, long modifiedMillis) {
        Node n = putNode(null, parentId, "application/octet-stream", title);
        n.data = data;
        n.modified = modifiedMillis;
        return n.id;
    }

    /** Id of the first file or folder in parentId with that title, or null. */
    public synchronized String idOf(String parentId, String title) {
        for (Node n : nodes.values()) if (n.parents.contains(parentId) && title.equals(n.title)) return n.id;
        return null;
    }

    /** Moves the item to the trash as a user does on Drive: it and all it holds stay, with labels.trashed true. */
    public synchronized void trash(String id) {
        nodes.get(id).trashed = true;
        for (Node n : nodes.values()) if (n.parents.contains(id)) trash(n.id);
    }

    public synchronized byte[] content(String id) {
        return nodes.containsKey(id) ? nodes.get(id).data : null;
    }

    public synchronized void setRate(String code, double unitsPerUsd) {
        perUsd.put(code, unitsPerUsd);
    }

    public synchronized List<Map<String, String>> crashReports() {
        return new ArrayList<Map<String, String>>(crashReports);
    }

    /** "METHOD /path?query" per request, with " Content-Range: ..." added for upload chunks. */
    public synchronized List<String> requestLog() {
        return new ArrayList<String>(requestLog);
    }

    // ---- HTTP ----

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
        String range = ex.getRequestHeaders().getFirst("Content-Range");
        requestLog.add(method + " " + ex.getRequestURI() + (range == null ? "" : " Content-Range: " + range));
        try {
            InputStream in = ex.getRequestBody();
            if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int r; (r = in.read(buf)) > 0; ) body.write(buf, 0, r);
            if (path.equals("/CurrencyConvertor.asmx") && method.equals("POST")) {
                soap(ex, body.toString("UTF-8"));
            } else if (path.equals("/crashes/acra.php") && method.equals("POST")) {
                crashReports.add(form(body.toString("UTF-8")));
                send(ex, 200, "text/plain", "OK");
            } else {
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                // Any issued token opens every Drive call, and all calls share one tree. On Drive,
                // a token is bound to its account and scopes, and each account sees only its own
                // files.
                if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
                    throw new HttpError(401, "Invalid Credentials");
                }
                drive(ex, method, path, form(ex.getRequestURI().getRawQuery()), body.toByteArray());
            }
        } catch (HttpError e) {
            String reason = e.status == 401 ? "authError" : e.status == 404 ? "notFound" : "invalid";
            String message = new JsonPrimitive(e.getMessage()).toString();
            send(ex, e.status, "application/json; charset=UTF-8", "{\"error\":{\"errors\":[{\"domain\":\"global\",\"reason\":\""
                    + reason + "\",\"message\":" + message + "}],\"code\":" + e.status + ",\"message\":" + message + "}}");
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    private void drive(HttpExchange ex, String method, String path, Map<String, String> query, byte[] body)
            throws IOException, HttpError {
        String[] p = path.substring(1).split("/");
        boolean files = path.startsWith("/drive/v2/files/"), one = files && p.length == 4;
        if (p.length == 2 && p[0].equals("download") && method.equals("GET")) {
            byte[] data = node(p[1]).data;
            ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
            ex.sendResponseHeaders(200, data == null || data.length == 0 ? -1 : data.length);
            if (data != null) ex.getResponseBody().write(data);
            ex.close();
        } else if (path.startsWith("/upload/drive/v2/files")) {
            upload(ex, p.length > 4 ? p[4] : null, query, body);
        } else if (path.equals("/drive/v2/files") && method.equals("GET")) {
            sendList(ex, "drive#fileList", query, null);
        } else if (path.equals("/drive/v2/files") && method.equals("POST")) {
            JsonObject meta = json(body);
            sendFile(ex, setParents(putNode(null, null, str(meta, "mimeType", "application/octet-stream"),
                    str(meta, "title", "Untitled")), meta));
        } else if (one && method.equals("GET")) {
            sendFile(ex, node(p[3]));
        } else if (one && (method.equals("PUT") || method.equals("PATCH"))) {
            Node n = node(p[3]);
            JsonObject meta = json(body);
            n.title = str(meta, "title", n.title);
            n.mimeType = str(meta, "mimeType", n.mimeType);
            n.modified = System.currentTimeMillis();
            sendFile(ex, setParents(n, meta));
        } else if (one && method.equals("DELETE")) {
            // Only this item is removed, so items inside a deleted folder stay behind with a
            // parent id that no longer exists. Drive's delete also removes a folder's descendants.
            nodes.remove(node(p[3]).id);
            send(ex, 204, null, null);
        } else if (files && p.length == 5 && p[4].equals("children") && method.equals("GET")) {
            sendList(ex, "drive#childList", query, node(p[3]).id);
        } else {
            throw new HttpError(404, "Not Found: " + method + " " + path);
        }
    }

    /** A resumable upload: POST (insert) or PUT (update) with uploadType=resumable opens a session, PUTs send chunks. */
    private void upload(HttpExchange ex, String fileId, Map<String, String> query, byte[] body) throws IOException, HttpError {
        // Drive also accepts simple (media) and multipart uploads; this server answers only the
        // resumable protocol and gives a 400 for anything else.
        if (!"resumable".equals(query.get("uploadType"))) throw new HttpError(400, "Only resumable uploads are served");
        String uploadId = query.get("upload_id");
        Upload up = uploads.get(uploadId);
        if (uploadId == null) {
            up = new Upload();
            up.fileId = fileId == null ? null : node(fileId).id;
            up.meta = json(body);
            up.mimeType = ex.getRequestHeaders().getFirst("X-Upload-Content-Type");
            uploadId = String.valueOf(nextId++);
            uploads.put(uploadId, up);
            ex.getResponseHeaders().add("Location", baseUrl() + path(ex) + "?uploadType=resumable&upload_id=" + uploadId);
            send(ex, 200, null, null);
            return;
        }
        if (up == null) throw new HttpError(404, "No upload session " + uploadId);
        Matcher m = RANGE.matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Range")));
        if (!m.matches()) throw new HttpError(400, "Bad Content-Range");
        if (m.group(1) != null && Long.parseLong(m.group(1)) == up.data.size()) up.data.write(body);
        if (m.group(2).equals("*") || up.data.size() < Long.parseLong(m.group(2))) {
            if (up.data.size() > 0) ex.getResponseHeaders().add("Range", "bytes=0-" + (up.data.size() - 1));
            send(ex, 308, null, null);
            return;
        }
        uploads.remove(uploadId);
        String mime = up.mimeType == null || up.mimeType.equals("*/*") ? "application/octet-stream" : up.mimeType;
        Node n = up.fileId != null ? nodes.get(up.fileId)
                : putNode(null, null, str(up.meta, "mimeType", mime), str(up.meta, "title", "Untitled"));
        n.title = str(up.meta, "title", n.title);
        n.data = up.data.toByteArray();
        n.modified = System.currentTimeMillis();
        sendFile(ex, setParents(n, up.meta));
    }

    /** Answers one page of the files matching q (children of parentId when given), as a fileList or childList. */
    private void sendList(HttpExchange ex, String kind, Map<String, String> query, String parentId)
            throws IOException, HttpError {
        String q = query.containsKey("q") ? query.get("q").trim() : "";
        List<String[]> clauses = new ArrayList<String[]>();
        Matcher m = CLAUSE.matcher(q), and = AND.matcher(q);
        for (int pos = 0; pos < q.length(); pos = and.end()) {
            if (!m.region(pos, q.length()).lookingAt()) throw new HttpError(400, "Invalid query: " + q);
            for (int g = 1; g <= 5; g++) {
                if (m.group(g) != null) clauses.add(new String[] { "" + g, m.group(g).replaceAll("\\\\(.)", "$1") });
            }
            if (m.end() < q.length() && !and.region(m.end(), q.length()).lookingAt()) {
                throw new HttpError(400, "Invalid query: " + q);
            }
            if (m.end() == q.length()) break;
        }
        List<Node> found = new ArrayList<Node>();
        for (Node n : nodes.values()) {
            boolean ok = n.title != null && (parentId == null || n.parents.contains(parentId));
            for (String[] c : clauses) {
                if (c[0].equals("1")) ok &= c[1].equals(String.valueOf(n.trashed));
                if (c[0].equals("2")) ok &= n.parents.contains(c[1]);
                if (c[0].equals("3")) ok &= c[1].equals(n.title);
                if (c[0].equals("4")) ok &= n.title != null && n.title.contains(c[1]);
                if (c[0].equals("5")) ok &= c[1].equals(n.mimeType);
            }
            if (ok) found.add(n);
        }
        // Pages always hold up to 100 items and maxResults is ignored, unlike Drive, which honours
        // it. The page token is just the start index: for 250 matches the pages start at 0, 100
        // and 200, and the last one has no nextPageToken.
        int start = query.containsKey("pageToken") ? Integer.parseInt(query.get("pageToken")) : 0;
        int end = Math.min(found.size(), start + pageSize);
        JsonArray items = new JsonArray();
        for (Node n : found.subList(Math.min(start, end), end)) {
            items.add(parentId == null ? fileJson(n) : json("kind", "drive#childReference", "id", n.id));
        }
        JsonObject list = json("kind", kind, "nextPageToken", end < found.size() ? String.valueOf(end) : null);
        list.add("items", items);
        send(ex, 200, "application/json; charset=UTF-8", list.toString());
    }

    private void soap(HttpExchange ex, String body) throws IOException {
        String from = element(body, "FromCurrency"), to = element(body, "ToCurrency");
        Double f = perUsd.get(from), t = perUsd.get(to);
        String env = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope"
                + " xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>";
        if (f == null || t == null) {
            send(ex, 500, "text/xml; charset=utf-8", env + "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>"
                    + "Unknown currency code: " + (f == null ? from : to) + "</faultstring></soap:Fault></soap:Body></soap:Envelope>");
            return;
        }
        String rate = new BigDecimal(t / f).round(new MathContext(6)).stripTrailingZeros().toPlainString();
        send(ex, 200, "text/xml; charset=utf-8", env + "<ConversionRateResponse xmlns=\"http://www.webserviceX.NET/\">"
                + "<ConversionRateResult>" + rate + "</ConversionRateResult></ConversionRateResponse></soap:Body></soap:Envelope>");
    }

    // ---- helpers ----

    private Node putNode(String id, String parentId, String mimeType, String title) {
        Node n = new Node();
        n.id = id != null ? id : "f" + (nextId++);
        n.mimeType = mimeType;
        n.title = title;
        if (parentId != null) n.parents.add(parentId);
        nodes.put(n.id, n);
        return n;
    }

    private Node node(String id) throws HttpError {
        if (!nodes.containsKey(id)) throw new HttpError(404, "File not found: " + id);
        return nodes.get(id);
    }

    private Node setParents(Node n, JsonObject meta) throws HttpError {
        if (meta.has("parents")) {
            n.parents.clear();
            for (JsonElement e : meta.getAsJsonArray("parents")) n.parents.add(node(e.getAsJsonObject().get("id").getAsString()).id);
        }
        if (n.parents.isEmpty()) n.parents.add("root");
        return n;
    }

    private void sendFile(HttpExchange ex, Node n) throws IOException {
        send(ex, 200, "application/json; charset=UTF-8", fileJson(n).toString());
    }

    /**
     * Only the fields set here are given. Drive's file resource carries many more, such as
     * createdDate and owners, so code that reads those fields finds them missing.
     */
    private JsonObject fileJson(Node n) {
        JsonObject o = json("kind", "drive#file", "id", n.id, "title", n.title, "mimeType", n.mimeType);
        JsonArray parents = new JsonArray();
        for (String id : n.parents) parents.add(json("kind", "drive#parentReference", "id", id));
        o.add("parents", parents);
        o.add("labels", new JsonObject());
        o.getAsJsonObject("labels").addProperty("trashed", n.trashed);
        SimpleDateFormat rfc3339 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        rfc3339.setTimeZone(TimeZone.getTimeZone("UTC"));
        o.addProperty("modifiedDate", rfc3339.format(n.modified));
        if (!FOLDER.equals(n.mimeType)) {
            byte[] data = n.data == null ? new byte[0] : n.data;
            o.addProperty("fileSize", String.valueOf(data.length));
            o.addProperty("md5Checksum", md5(data));
            o.addProperty("downloadUrl", baseUrl() + "download/" + n.id);
        }
        return o;
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes("UTF-8");
        if (type != null) ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) ex.getResponseBody().write(bytes);
        ex.close();
    }

    private static String path(HttpExchange ex) {
        return ex.getRequestURI().getPath().substring(1);
    }

    private static JsonObject json(byte[] body) throws IOException {
        return body.length == 0 ? new JsonObject() : new JsonParser().parse(new String(body, "UTF-8")).getAsJsonObject();
    }

    /** An object of string properties (key, value, ...); null values are left out. */
    private static JsonObject json(String... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2) if (keyValues[i + 1] != null) o.addProperty(keyValues[i], keyValues[i + 1]);
        return o;
    }

    private static String str(JsonObject o, String key, String def) {
        JsonElement e = o.get(key);
        return e instanceof JsonPrimitive ? e.getAsString() : def;
    }

    /** Decodes name=value&... (a query string or a form body). */
    private static Map<String, String> form(String s) throws IOException {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (String pair : s == null ? new String[0] : s.split("&")) {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty()) map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    /** Text of the first element with that local name, whatever its prefix or namespace. */
    private static String element(String xml, String name) {
        Matcher m = Pattern.compile("<(?:\\w+:)?" + name + "(?:\\s[^>]*)?>\\s*([^<]*?)\\s*</(?:\\w+:)?" + name + ">").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    /** Lowercase, zero-padded 32-hex MD5, as Drive's md5Checksum. */
    public static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
