/*
 * Stand-in for the servers the app reaches over HTTP, on this machine: its API server (/api/, see
 * MusicService), the CDN and cache servers that stream a track from the URL DefaultTokenManager
 * builds (/cdn/<track>/<token>.mp3, or /<signed token> on the cache-server port 80), the photo host
 * of melratix_photo_url (/photos/), the URL shortener of tiny_url_api (/tinyurl, /t/<code>), the
 * registration page of registration_url (/signup), and, on the port that the hosts file in this
 * folder gives www.musicservice.example, the version check (POST /soloapi/device/CheckVersion). The
 * device validation there (/soloapi/device/validateimei) is always refused: the device check stays
 * in force.
 *
 * Two hosts that the code names with https (www.musicservice.example and www.streaming.example,
 * see the hosts file) reach it on a third port over HTTPS, with the JVM's default key store
 * (javax.net.ssl.keyStore, which the test JVM gets from the build).
 *
 * Tests: new ApiServer().start(8765) or start(8765, 80[, 443]), stop() when done. Start from a shell:
 * java -cp <test classes and test class path> stubs.server.ApiServer [port [versionPort]], run in the
 * project folder (catalogue: stubs/server/catalogue.json, secret: src/main/res/values).
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import org.codehaus.jackson.map.ObjectMapper;

public class ApiServer {

    private static final Pattern CDN = Pattern.compile("/cdn/(\\d+)/([0-9a-f]+)\\.mp3");
    private static final Pattern PHOTO = Pattern.compile("/photos/([a-z]+)/([^/]+)/(\\d+)(?:x(\\d+))?\\.jpg");
    private static final Pattern SIGNED = Pattern.compile("/([A-Za-z0-9_=-]{24,})");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");
    private static final Pattern VERSION_CODE = Pattern.compile("\\((\\d+)\\)");

    private final File projectDir;
    private final ObjectMapper json = new ObjectMapper();
    private final Map<String, byte[]> audio = new ConcurrentHashMap<>();
    private final Map<String, String> shortUrls = new LinkedHashMap<>();
    private final List<HttpServer> servers = new ArrayList<>();
    private ExecutorService executor;
    MusicService service;
    private String secret;

    /** A server over the project in the working folder. */
    public ApiServer() {
        this.projectDir = new File(".");
    }

    public static void main(String[] args) throws IOException {
        ApiServer server = new ApiServer();
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8765, args.length > 1 ? Integer.parseInt(args[1]) : -1);
        System.out.println("API server stand-in listening on port " + (args.length > 0 ? args[0] : "8765"));
    }

    public void start(int port) throws IOException {
        start(port, -1);
    }

    public void start(int port, int versionPort) throws IOException {
        start(port, versionPort, -1);
    }

    /**
     * Loads the catalogue afresh and listens on port, on versionPort too when it is not -1, and over
     * HTTPS on securePort when it is not -1.
     */
    public void start(int port, int versionPort, int securePort) throws IOException {
        service = new MusicService(new File(projectDir, "stubs/server/catalogue.json"));
        secret = Media.readSecret(new File(projectDir, "src/main/res/values"));
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "api-server-stand-in");
            t.setDaemon(true);
            return t;
        });
        listen(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0));
        if (versionPort != -1) listen(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), versionPort), 0));
        if (securePort != -1) {
            HttpsServer secure = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), securePort), 0);
            try {
                secure.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(e);
            }
            listen(secure);
        }
    }

    private void listen(HttpServer server) {
        server.createContext("/", this::serve);
        server.setExecutor(executor);
        server.start();
        servers.add(server);
    }

    public void stop() {
        for (HttpServer server : servers) server.stop(0);
        servers.clear();
        if (executor != null) executor.shutdownNow();
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = (ex instanceof HttpsExchange ? "https://" : "http://") + (host != null ? host : "localhost:" + ex.getLocalAddress().getPort());
            Matcher m;
            if (path.startsWith("/api/")) {
                Object body;
                int status = 200;
                try {
                    body = service.handle(method, path, params(ex), base);
                } catch (MusicService.Refusal r) {
                    status = r.status;
                    body = MusicService.failure(r.getMessage());
                }
                send(ex, status, "application/json; charset=utf-8", json.writeValueAsBytes(body));
            } else if ((m = CDN.matcher(path)).matches()) {
                stream(ex, service.validStreamToken(m.group(2), Long.parseLong(m.group(1))));
            } else if ((m = PHOTO.matcher(path)).matches()) {
                int width = Integer.parseInt(m.group(3));
                int height = m.group(4) != null ? Integer.parseInt(m.group(4)) : width;
                send(ex, 200, "image/jpeg", Media.photo(m.group(1) + "/" + m.group(2), width, height));
            } else if (path.equals("/tinyurl")) {
                send(ex, 200, "text/plain; charset=utf-8", (base + "/t/" + shorten(ex.getRequestURI().getRawQuery()) + "\n").getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/t/") && shortUrls.containsKey(path.substring(3))) {
                ex.getResponseHeaders().set("Location", shortUrls.get(path.substring(3)));
                send(ex, 302, "text/plain", new byte[0]);
            } else if (path.equals("/signup")) {
                signupPage(ex);
            } else if (path.equals("/soloapi/device/CheckVersion") && method.equals("POST")) {
                send(ex, 200, "application/json", json.writeValueAsBytes(checkVersion(ex.getRequestBody())));
            } else if (path.equals("/soloapi/device/validateimei")) {
                send(ex, 403, "application/json", json.writeValueAsBytes(MusicService.failure("Device validation is refused")));
            } else if ((m = SIGNED.matcher(path)).matches() && secret != null) {
                stream(ex, service.validStreamToken(Media.tokenFromSignedPath(m.group(1), secret), -1));
            } else {
                send(ex, 404, "text/plain", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(ex, 400, "application/json", json.writeValueAsBytes(MusicService.failure(String.valueOf(e))));
        } finally {
            ex.close();
        }
    }

    /** Query and, for POST and PUT, the form body; every value of a repeated key is kept. */
    private static Map<String, List<String>> params(HttpExchange ex) throws IOException {
        Map<String, List<String>> params = new HashMap<>();
        addForm(params, ex.getRequestURI().getRawQuery());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            addForm(params, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static void addForm(Map<String, List<String>> params, String form) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
    }

    /** The track's audio, whole or the asked range; HEAD gets the headers alone. */
    private void stream(HttpExchange ex, MusicService.StreamToken token) throws IOException {
        if (token == null) {
            send(ex, 403, "text/plain", "Stream token invalid or expired".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] data = audio.computeIfAbsent(token.track + (token.high ? "h" : "l"), key -> {
            synchronized (service) {
                Map<String, Object> track = service.tracks.get(token.track);
                Object artist = service.artists.get(service.artistOfTrack(token.track)).get("name");
                return Media.audio((String) track.get("title"), (String) artist, token.high);
            }
        });
        int from = 0;
        int to = data.length - 1;
        int status = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
            if (m.group(1).isEmpty()) {
                from = Math.max(0, data.length - Integer.parseInt(m.group(2)));
            } else {
                from = Integer.parseInt(m.group(1));
                if (!m.group(2).isEmpty()) to = Math.min(to, Integer.parseInt(m.group(2)));
            }
            if (from >= data.length || from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                send(ex, 416, "text/plain", new byte[0]);
                return;
            }
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        byte[] body = new byte[to - from + 1];
        System.arraycopy(data, from, body, 0, body.length);
        send(ex, status, token.high ? "audio/mpeg" : "audio/mp4", body);
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** The same long URL always gets the same short code. */
    private synchronized String shorten(String query) {
        String raw = query == null || !query.contains("url=") ? "" : query.substring(query.indexOf("url=") + 4);
        String url = raw.startsWith("http") && !raw.startsWith("http%") ? raw : URLDecoder.decode(raw, StandardCharsets.UTF_8);
        for (Map.Entry<String, String> e : shortUrls.entrySet()) if (e.getValue().equals(url)) return e.getKey();
        String code = Integer.toString(shortUrls.size() + 1296, 36);
        shortUrls.put(code, url);
        return code;
    }

    /** The registration page: a form that creates an (unpaid) account. */
    private void signupPage(HttpExchange ex) throws IOException {
        String message = "";
        if (ex.getRequestMethod().equals("POST")) {
            Map<String, List<String>> p = params(ex);
            Map<String, Object> result;
            synchronized (service) {
                result = service.signup(first(p, "email"), first(p, "username"), first(p, "password"));
            }
            message = Boolean.TRUE.equals(result.get("success")) ? "<p>Your account has been created. You can log in now.</p>"
                    : "<p>" + escape(String.valueOf(result.get("error"))) + "</p>";
        }
        String page = "<!DOCTYPE html><html><head><title>Sign up</title></head><body><h1>Sign up</h1>" + message
                + "<form method=\"post\" action=\"/signup\">"
                + "<p>E-mail <input name=\"email\" type=\"email\"></p><p>Username <input name=\"username\"></p>"
                + "<p>Password <input name=\"password\" type=\"password\"></p><p><button type=\"submit\">Sign up</button></p>"
                + "</form></body></html>";
        send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    /** Compares the version sent ("1.0(1)": name, then code) with the newest and oldest allowed. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> checkVersion(InputStream body) throws IOException {
        Map<String, Object> request = json.readValue(body, Map.class);
        String sent = String.valueOf(request.get("AppVersionNumber"));
        synchronized (service) {
            Map<String, Object> v = service.version;
            boolean upgrade = compareVersions(sent, (String) v.get("latest")) < 0;
            return MusicService.map("DoUpgrade", upgrade, "ForceUpgrade", upgrade && compareVersions(sent, (String) v.get("minimum")) < 0,
                    "NewVersionUrl", v.get("url"), "NewVersionMessage", v.get("message"));
        }
    }

    private static int compareVersions(String a, String b) {
        String[] pa = a.replaceAll("\\(.*", "").replaceAll("[^0-9.]", "").split("\\.");
        String[] pb = b.replaceAll("\\(.*", "").replaceAll("[^0-9.]", "").split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            long x = i < pa.length && !pa[i].isEmpty() ? Long.parseLong(pa[i]) : 0;
            long y = i < pb.length && !pb[i].isEmpty() ? Long.parseLong(pb[i]) : 0;
            if (x != y) return Long.compare(x, y);
        }
        Matcher ma = VERSION_CODE.matcher(a);
        Matcher mb = VERSION_CODE.matcher(b);
        return ma.find() && mb.find() ? Long.compare(Long.parseLong(ma.group(1)), Long.parseLong(mb.group(1))) : 0;
    }

    private static String first(Map<String, List<String>> p, String key) {
        return p.containsKey(key) ? p.get(key).get(0) : null;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
