// STAND-IN (not part of the app): the app's backend, which can't be had, replaced by a small local
// HTTP server. The app's host names (api.*.example:6060, cdn.app.example, upload.qiniu.com, ...) reach
// it through stubs/hosts, given to the JVM with -Djdk.net.hosts.file. Port 6060 is a JDK
// com.sun.net.httpserver server answering every backend path the app calls from an
// in-memory store (BackendStore, BackendApi). Port 80 takes the Qiniu uploads (form, and resumable
// mkblk/bput/mkfile) and serves files back on every host at /<key>; it is a minimal raw HTTP/1.1
// server because qiniu-android-sdk 7.0.9 requires a header named exactly "X-Reqid" (it compares
// names case-sensitively) and HttpServer rewrites header names to "X-reqid". UDP port 53 answers the
// Qiniu SDK's own DNS queries from the hosts file (BackendDns).
// refuseUploads makes the Qiniu upload answer 401 (the app's upload-failure path).
// Port 8090 (the older classes' hosts, e.g. api.photoapp.example:8090) is served like port 80.
// Usage: BackendServer s = BackendServer.start(); s.addUser(...); ...; s.stop().
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.zip.CRC32;

public final class BackendServer extends BackendApi {
    public static final int PORT = 6060, CDN_PORT = 80, OLD_PORT = 8090;
    /** The loopback address it listens on: 127.0.0.1, where stubs/hosts points the code's host names. */
    static final String ADDRESS = System.getProperty("standin.backend", "127.0.0.1");
    private static BackendServer running;
    private HttpServer api;
    private ServerSocket cdn, old;
    private BackendDns dns;
    private ExecutorService pool;
    private final Map<String, ByteArrayOutputStream> blocks = new HashMap<>(); // Qiniu resumable blocks by ctx

    private static final class Resp {
        final int status;
        final String ctype, reqId;
        final byte[] data;

        Resp(int status, String ctype, byte[] data, String reqId) { this.status = status; this.ctype = ctype; this.data = data; this.reqId = reqId; }
    }

    /** While set, Qiniu uploads are refused with 401 (an expired token), as the real service does. */
    public volatile boolean refuseUploads;

    @Override
    public synchronized void reset() { super.reset(); refuseUploads = false; }

    private BackendServer() { reset(); }

    /** Starts the server, or returns the one already running. Port 80 is best effort (needs root). */
    public static synchronized BackendServer start() {
        if (running != null) return running;
        BackendServer s = new BackendServer();
        s.pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "backend-standin"); t.setDaemon(true); return t; });
        try {
            s.api = HttpServer.create(new InetSocketAddress(ADDRESS, PORT), 50);
            s.api.createContext("/", s::handle);
            s.api.setExecutor(s.pool);
            s.api.start();
        } catch (IOException e) { s.stop(); throw new IllegalStateException("backend stand-in: cannot listen on " + ADDRESS + ":" + PORT, e); }
        try {
            s.cdn = new ServerSocket();
            s.cdn.setReuseAddress(true);
            s.cdn.bind(new InetSocketAddress(InetAddress.getByName(ADDRESS), CDN_PORT), 50);
            s.pool.execute(() -> s.acceptLoop(s.cdn));
        } catch (IOException e) { System.err.println("backend stand-in: no upload/CDN server on " + ADDRESS + ":" + CDN_PORT + " (" + e + ")"); }
        try {
            s.old = new ServerSocket();
            s.old.setReuseAddress(true);
            s.old.bind(new InetSocketAddress(InetAddress.getByName(ADDRESS), OLD_PORT), 50);
            s.pool.execute(() -> s.acceptLoop(s.old));
        } catch (IOException e) { System.err.println("backend stand-in: no server on " + ADDRESS + ":" + OLD_PORT + " (" + e + ")"); }
        try {
            s.dns = new BackendDns(ADDRESS); // the Qiniu SDK's own DNS look-ups (see BackendDns)
        } catch (IOException e) { System.err.println("backend stand-in: no DNS server on " + ADDRESS + ":53 (" + e + ")"); }
        return running = s;
    }

    /** The running server, or null. */
    public static synchronized BackendServer get() { return running; }

    public void stop() {
        if (api != null) api.stop(0);
        try {
            if (cdn != null) cdn.close();
            if (old != null) old.close();
        } catch (IOException ignored) {
            // closing anyway
        }
        if (dns != null) dns.stop();
        if (pool != null) pool.shutdownNow();
        synchronized (BackendServer.class) {
            if (running == this) running = null;
        }
    }

    /** A little demo data: two users (password 123456), their magazines, a theme, an event; returns the two uids. */
    public String[] demo() {
        String a = addUser("13800000001", "123456", "Alice"), b = addUser("13800000002", "123456", "Bob");
        String m = addMagazine(a, "春天的旅行", "dynamic");
        addMagazine(b, "城市剪影", "classic");
        addTheme("旅行", m);
        joinActivity(addActivity(b, "春日摄影大赛", "一等奖 相机一台"), m);
        follow(b, a);
        return new String[] { a, b };
    }

    /** Runs the server alone with a little demo data: java -cp <classes> standin.BackendServer */
    public static void main(String[] args) throws Exception {
        BackendServer s = start();
        String[] ab = s.demo();
        String a = ab[0], b = ab[1];
        System.out.println("backend stand-in on 127.0.0.1:" + PORT + " and :" + CDN_PORT + "; users " + a + "," + b + " password 123456");
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- transports

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            Resp r = respond(ex.getRequestMethod(), ex.getRequestURI().getRawPath(), ex.getRequestURI().getRawQuery(),
                    ex.getRequestHeaders()::getFirst, body);
            ex.getResponseHeaders().set("Content-Type", r.ctype);
            if (r.reqId != null) ex.getResponseHeaders().set("X-Reqid", r.reqId);
            boolean head = ex.getRequestMethod().equals("HEAD") || r.data.length == 0;
            ex.sendResponseHeaders(r.status, head ? -1 : r.data.length);
            if (!head) try (OutputStream o = ex.getResponseBody()) { o.write(r.data); }
        } finally { ex.close(); }
    }

    private void acceptLoop(ServerSocket server) {
        while (!server.isClosed()) {
            try {
                Socket sock = server.accept();
                pool.execute(() -> rawConnection(sock));
            } catch (IOException | java.util.concurrent.RejectedExecutionException e) { return; }
        }
    }

    /** HTTP/1.1 with keep-alive, Content-Length or chunked bodies and Expect: 100-continue. */
    private void rawConnection(Socket sock) {
        try (Socket s = sock) {
            s.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            for (String line; (line = readLine(in)) != null && !line.isEmpty(); ) {
                String[] rl = line.split(" ");
                Map<String, String> h = new HashMap<>();
                for (String l; !(l = readLine(in)).isEmpty(); ) {
                    int c = l.indexOf(':');
                    if (c > 0) h.put(l.substring(0, c).trim().toLowerCase(), l.substring(c + 1).trim());
                }
                if ("100-continue".equalsIgnoreCase(h.get("expect"))) out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                if ("chunked".equalsIgnoreCase(h.get("transfer-encoding"))) {
                    for (int n; (n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in)) body.write(in.readNBytes(n));
                    while (!readLine(in).isEmpty()) { /* trailers */ }
                } else body.write(in.readNBytes(Integer.parseInt(h.getOrDefault("content-length", "0"))));
                String target = rl.length > 1 ? rl[1].replaceFirst("^https?://[^/]*", "") : "/";
                int q = target.indexOf('?');
                Resp r = respond(rl[0], q < 0 ? target : target.substring(0, q), q < 0 ? null : target.substring(q + 1),
                        k -> h.get(k.toLowerCase()), body.toByteArray());
                boolean head = rl[0].equals("HEAD");
                out.write(("HTTP/1.1 " + r.status + (r.status == 200 ? " OK" : " Error") + "\r\nContent-Type: " + r.ctype
                        + "\r\nContent-Length: " + r.data.length + (r.reqId == null ? "" : "\r\nX-Reqid: " + r.reqId)
                        + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                if (!head) out.write(r.data);
                out.flush();
                if ("close".equalsIgnoreCase(h.get("connection"))) return;
            }
        } catch (IOException | RuntimeException e) {
            // connection dropped or idle: done
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) return b.size() == 0 ? null : b.toString(StandardCharsets.ISO_8859_1);
            if (c != '\r') b.write(c);
        }
        return b.toString(StandardCharsets.ISO_8859_1);
    }

    // ---------------------------------------------------------------- the answer to one request

    private Resp respond(String method, String path, String query, Function<String, String> header, byte[] body) {
        String ctype = String.valueOf(header.apply("Content-Type")).toLowerCase(), host = String.valueOf(header.apply("Host"));
        try {
            synchronized (this) {
                log.add(method + " " + host + path + (query == null ? "" : "?" + query)
                        + (body.length > 0 && body.length < 4000 && !ctype.startsWith("multipart") ? " " + new String(body, StandardCharsets.UTF_8) : ""));
                if (log.size() > 500) log.remove(0);
            }
            if (refuseUploads && method.equals("POST") && (ctype.startsWith("multipart/form-data") || path.matches("/(mkblk|bput|mkfile)/.*")))
                return qiniu(401, BackendJson.o("error", "expired token"));
            if (method.equals("POST") && ctype.startsWith("multipart/form-data")) return formUpload(body, header.apply("Content-Type")); // the boundary as sent: its case matters
            if (method.equals("POST") && path.matches("/(mkblk|bput|mkfile)/.*")) return resumable(body, path);
            Route route = routes.get(path.replaceFirst("^/+", ""));
            if (route == null) return file(path, method);
            Req r = new Req();
            r.method = method;
            r.path = path.replaceFirst("^/+", "");
            r.host = host;
            parseParams(query, r.p);
            parseParams(new String(body, StandardCharsets.UTF_8), r.p);
            Object out;
            synchronized (this) {
                auth(header.apply("Authorization"), r);
                try {
                    out = route.run(r);
                } catch (Err e) {
                    return json("{\"error\":" + BackendJson.quote(e.getMessage()) + ",\"error_code\":" + e.code + "}", null);
                }
            }
            if (out instanceof Html) return new Resp(200, "text/html;charset=utf-8", ((Html) out).text.getBytes(StandardCharsets.UTF_8), null);
            return json(BackendJson.write(out), null);
        } catch (Exception e) {
            e.printStackTrace();
            return new Resp(500, "application/json;charset=utf-8",
                    ("{\"error\":" + BackendJson.quote(String.valueOf(e)) + ",\"error_code\":500}").getBytes(StandardCharsets.UTF_8), null);
        }
    }

    private static Resp json(String text, String reqId) {
        return new Resp(200, "application/json;charset=utf-8", text.getBytes(StandardCharsets.UTF_8), reqId);
    }

    /** Identifies the user from "Authorization: Basic base64(username:token)". */
    private void auth(String header, Req r) {
        if (header == null || !header.startsWith("Basic ")) return;
        try {
            String[] ut = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
            String uid = ut.length == 2 ? tokens.get(ut[1]) : null;
            if (uid != null && uid.equals(ut[0]) && users.containsKey(uid)) { r.uid = uid; r.token = ut[1]; }
        } catch (IllegalArgumentException notBase64) {
            // not logged in
        }
    }

    /**
     * Splits k=v pairs on '&' and the first '='. The app sends most values unencoded (raw JSON, any
     * UTF-8 text) and a few URL-encoded, so a value is decoded only when it looks encoded: nothing
     * but URL-safe characters, and at least one '%' or '+'.
     */
    static void parseParams(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty()) into.put(decode(eq < 0 ? pair : pair.substring(0, eq)).trim(), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    static String decode(String v) {
        if (!v.matches("[A-Za-z0-9._~*\\-+%]*") || (v.indexOf('%') < 0 && v.indexOf('+') < 0)) return v;
        try {
            return URLDecoder.decode(v, "UTF-8");
        } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) { return v; }
    }

    // ---------------------------------------------------------------- files and Qiniu

    /** GET /<key> on any host: an uploaded file, a placeholder PNG for other image names, else 404. */
    private Resp file(String path, String method) throws IOException {
        String key = URLDecoder.decode(path.replaceFirst("^/+", ""), "UTF-8"), k = key.toLowerCase();
        byte[] data;
        synchronized (this) { data = files.get(key); }
        if (data == null && k.matches(".*\\.(png|jpe?g|gif|webp|bmp)$")) data = PNG;
        if (data == null || !(method.equals("GET") || method.equals("HEAD")))
            return new Resp(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8), null);
        String ctype = k.endsWith(".png") ? "image/png" : k.matches(".*\\.jpe?g$") ? "image/jpeg" : k.endsWith(".gif") ? "image/gif"
                : k.endsWith(".mp3") ? "audio/mpeg" : k.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
        return new Resp(200, ctype, data, null);
    }

    private static String reqId() { return "standin" + Long.toHexString(System.nanoTime()); }

    private static String hash(byte[] data) {
        try {
            return Base64.getUrlEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(data));
        } catch (java.security.NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }

    private static Resp qiniu(int status, Map<String, Object> json) {
        return new Resp(status, "application/json", BackendJson.write(json).getBytes(StandardCharsets.UTF_8), reqId());
    }

    /** Qiniu form upload: multipart fields token, key, crc32?, file. */
    private Resp formUpload(byte[] body, String ctype) {
        Map<String, byte[]> parts = multipart(body, ctype);
        byte[] file = parts.get("file"), token = parts.get("token");
        if (token == null || token.length == 0) return qiniu(401, BackendJson.o("error", "token not specified"));
        if (file == null) return qiniu(400, BackendJson.o("error", "file is empty"));
        String h = hash(file), key = parts.containsKey("key") ? new String(parts.get("key"), StandardCharsets.UTF_8) : h;
        putFile(key, file);
        return qiniu(200, BackendJson.o("key", key, "hash", h));
    }

    /** Qiniu resumable upload: /mkblk/<size>, /bput/<ctx>/<offset>, /mkfile/<size>[/key/<base64>][/...]. */
    private synchronized Resp resumable(byte[] body, String path) throws IOException {
        String[] seg = path.substring(1).split("/");
        if (!seg[0].equals("mkfile")) {
            String ctx = seg[0].equals("mkblk") ? "blk" + next() : seg[1];
            ByteArrayOutputStream blk = blocks.computeIfAbsent(ctx, k -> new ByteArrayOutputStream());
            blk.write(body);
            CRC32 crc = new CRC32();
            crc.update(body);
            return qiniu(200, BackendJson.o("ctx", ctx, "checksum", hash(body), "crc32", crc.getValue(), "offset", blk.size(),
                    "host", "http://upload.qiniu.com"));
        }
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (String ctx : new String(body, StandardCharsets.UTF_8).split(",")) {
            ByteArrayOutputStream blk = blocks.remove(ctx.trim());
            if (blk == null) return qiniu(400, BackendJson.o("error", "invalid ctx"));
            all.write(blk.toByteArray());
        }
        String h = hash(all.toByteArray()), key = h;
        for (int i = 2; i + 1 < seg.length; i += 2)
            if (seg[i].equals("key")) key = new String(Base64.getUrlDecoder().decode(seg[i + 1]), StandardCharsets.UTF_8);
        putFile(key, all.toByteArray());
        return qiniu(200, BackendJson.o("key", key, "hash", h));
    }

    /** Minimal multipart/form-data parser: field name -> bytes. */
    static Map<String, byte[]> multipart(byte[] body, String ctype) {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        int bi = ctype.indexOf("boundary=");
        if (bi < 0) return parts;
        byte[] delim = ("--" + ctype.substring(bi + 9).split(";")[0].replace("\"", "").trim()).getBytes(StandardCharsets.ISO_8859_1);
        byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        for (int pos = indexOf(body, delim, 0), next; pos >= 0; pos = next) {
            int start = pos + delim.length, headEnd = indexOf(body, crlf2, start);
            next = indexOf(body, delim, start);
            if (headEnd < 0 || next < 0 || headEnd > next) break;
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"([^\"]*)\"")
                    .matcher(new String(body, start, headEnd - start, StandardCharsets.UTF_8));
            if (m.find()) parts.put(m.group(1), java.util.Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2)));
        }
        return parts;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }
}
