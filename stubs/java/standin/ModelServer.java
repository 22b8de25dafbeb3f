/*
 * Stand-in for the servers the app downloads from: ModelScope (www.modelscope.cn), Hugging Face
 * (huggingface.co) and its mirror (hf-mirror.com), and GitHub's release API (api.github.com) with
 * its asset downloads (github.com). One HTTPS server on 127.0.0.1:443, JDK only, answers just the
 * requests the app makes, from two folders given at start:
 *   models/<owner>/<repo>/...             a model repository (ModelScope and Hugging Face repo ids)
 *   releases/<owner>/<repo>/release.json  the latest release, without "assets"
 *   releases/<owner>/<repo>/<tag>/...     that release's assets
 * Listings, sizes and SHA-256 are computed from the files served; downloads resume from
 * "Range: bytes=N-"; whatever is missing is a 404. Its key is the JVM's javax.net.ssl.keyStore; the
 * app's JVM reaches it through a hosts file and a trust store (README). pacingMs slows downloads
 * like a slow link; requests lists each request as "host/path?query [range]".
 * Run: java -Djavax.net.ssl.keyStore=... -Djavax.net.ssl.keyStorePassword=... ModelServer.java MODELS RELEASES
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.LockSupport;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.SSLContext;

public final class ModelServer {
    private static final Pattern MS = Pattern.compile("/api/v1/models/([^/]+/[^/]+)/repo(/files)?");
    private static final Pattern HF_TREE = Pattern.compile("/api/models/([^/]+/[^/]+)/tree/main(?:/(.+))?");
    private static final Pattern HF_FILE = Pattern.compile("/([^/]+/[^/]+)/resolve/main/(.+)");
    private static final Pattern GH_LATEST = Pattern.compile("/repos/([^/]+/[^/]+)/releases/latest");
    private static final Pattern GH_ASSET = Pattern.compile("/([^/]+/[^/]+)/releases/download/([^/]+)/([^/]+)");
    /**
     * Only the open-ended form bytes=N- is recognised. A closed range such as bytes=0-99 fails to
     * match and gets the whole file with 200, whereas a server following HTTP range rules answers
     * 206 with just those 100 bytes.
     */
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");

    public final List<String> requests = new CopyOnWriteArrayList<>();
    public volatile long pacingMs;
    private final Path models;
    private final Path releases;
    private final HttpsServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();

    private ModelServer(Path models, Path releases) throws Exception {
        this.models = models.toAbsolutePath().normalize();
        this.releases = releases.toAbsolutePath().normalize();
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", this::handle);
        server.setExecutor(pool);
    }

    public static ModelServer start(Path models, Path releases) throws Exception {
        ModelServer s = new ModelServer(models, releases);
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        start(Path.of(args[0]), Path.of(args[1]));
        System.out.println("Serving " + args[0] + " and " + args[1] + " on https://127.0.0.1:443");
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        String range = ex.getRequestHeaders().getFirst("Range");
        requests.add(ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI()
                + (range != null ? " " + range : ""));
        Matcher m;
        try (ex) {
            if ((m = MS.matcher(path)).matches() && m.group(2) != null) {
                Path repo = inside(models, m.group(1));
                if (repo == null || !Files.isDirectory(repo)) { send(ex, 404, "{}"); return; }
                List<String> files = new ArrayList<>();
                for (Path p : list(repo, true)) {
                    boolean dir = Files.isDirectory(p);
                    files.add(String.format("{\"Name\":%s,\"Path\":%s,\"Type\":\"%s\",\"Size\":%d,\"Sha256\":\"%s\"}",
                            q(p.getFileName()), q(repo.relativize(p)), dir ? "tree" : "blob",
                            dir ? 0 : Files.size(p), dir ? "" : sha256(p)));
                }
                send(ex, 200, "{\"Code\":200,\"Success\":true,\"Data\":{\"Files\":[" + String.join(",", files) + "]}}");
            } else if (m.matches()) {
                Matcher f = Pattern.compile("(?:^|&)FilePath=([^&]*)").matcher(query == null ? "" : query);
                Path repo = inside(models, m.group(1));
                sendFile(ex, f.find() && repo != null ? inside(repo, URLDecoder.decode(f.group(1), StandardCharsets.UTF_8)) : null);
            } else if ((m = HF_TREE.matcher(path)).matches()) {
                Path repo = inside(models, m.group(1));
                Path dir = repo == null ? null : inside(repo, m.group(2) == null ? "" : m.group(2));
                if (dir == null || !Files.isDirectory(dir)) { send(ex, 404, "{\"error\":\"Entry not found\"}"); return; }
                List<String> entries = new ArrayList<>();
                for (Path p : list(dir, false)) {
                    String name = p.getFileName().toString();
                    if (Files.isDirectory(p)) {
                        entries.add("{\"type\":\"directory\",\"size\":0,\"path\":" + q(repo.relativize(p)) + "}");
                    } else {
                        // As a .gitattributes marking *.mnn and *.weight as LFS: only these carry a SHA-256.
                        boolean lfs = name.endsWith(".mnn") || name.endsWith(".weight");
                        // Entries carry only type, size, path and, for the two LFS suffixes, an
                        // lfs object. The Hugging Face tree API also gives each entry its own oid.
                        entries.add("{\"type\":\"file\",\"size\":" + Files.size(p) + ",\"path\":" + q(repo.relativize(p))
                                + (lfs ? ",\"lfs\":{\"oid\":\"" + sha256(p) + "\",\"size\":" + Files.size(p) + "}" : "") + "}");
                    }
                }
                send(ex, 200, "[" + String.join(",", entries) + "]");
            } else if ((m = HF_FILE.matcher(path)).matches()) {
                Path repo = inside(models, m.group(1));
                sendFile(ex, repo == null ? null : inside(repo, m.group(2)));
            } else if ((m = GH_LATEST.matcher(path)).matches()) {
                Path repo = inside(releases, m.group(1));
                Path json = repo == null ? null : repo.resolve("release.json");
                if (json == null || !Files.isRegularFile(json)) { send(ex, 404, "{\"message\":\"Not Found\"}"); return; }
                String release = Files.readString(json).trim();
                Matcher tag = Pattern.compile("\"tag_name\"\\s*:\\s*\"([^\"]+)\"").matcher(release);
                Path tagDir = tag.find() ? inside(repo, tag.group(1)) : null;
                List<String> assets = new ArrayList<>();
                for (Path p : tagDir != null && Files.isDirectory(tagDir) ? list(tagDir, false) : List.<Path>of()) {
                    // Each asset has only name, state, size and browser_download_url, far fewer
                    // fields than GitHub's release API returns, such as id and content_type.
                    assets.add("{\"name\":" + q(p.getFileName()) + ",\"state\":\"uploaded\",\"size\":" + Files.size(p)
                            + ",\"browser_download_url\":" + q("https://github.com/" + m.group(1) + "/releases/download/"
                            + tag.group(1) + "/" + p.getFileName()) + "}");
                }
                send(ex, 200, release.substring(0, release.lastIndexOf('}')) + ",\"assets\":[" + String.join(",", assets) + "]}");
            } else if ((m = GH_ASSET.matcher(path)).matches()) {
                Path repo = inside(releases, m.group(1));
                Path tagDir = repo == null ? null : inside(repo, m.group(2));
                sendFile(ex, tagDir == null ? null : inside(tagDir, m.group(3)));
            } else {
                send(ex, 404, "{}");
            }
        }
    }

    /**
     * The file is sent directly with 200 or 206. GitHub release download links, and Hugging Face
     * resolve links for LFS files, first answer with a redirect to a storage host.
     */
    private void sendFile(HttpExchange ex, Path file) throws IOException {
        if (file == null || !Files.isRegularFile(file)) { send(ex, 404, "{}"); return; }
        long size = Files.size(file);
        Matcher r = RANGE.matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
        boolean partial = r.matches();
        long from = partial ? Long.parseLong(r.group(1)) : 0;
        if (from >= size && partial) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + size);
            send(ex, 416, "");
            return;
        }
        if (partial) ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (size - 1) + "/" + size);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(partial ? 206 : 200, size - from);
        try (InputStream in = Files.newInputStream(file); OutputStream out = ex.getResponseBody()) {
            in.skipNBytes(from);
            byte[] buf = new byte[64 * 1024];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
                out.flush();
                if (pacingMs > 0) LockSupport.parkNanos(pacingMs * 1_000_000L);
            }
        }
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) ex.getResponseBody().write(bytes);
    }

    /** The path below root, or null when rel would leave it. */
    private static Path inside(Path root, String rel) {
        Path p = root.resolve(rel).normalize();
        return p.startsWith(root) ? p : null;
    }

    /** Entries below dir (all of them, or its children only), hidden ones too, sorted by path. */
    private static List<Path> list(Path dir, boolean recursive) throws IOException {
        try (Stream<Path> s = recursive ? Files.walk(dir) : Files.list(dir)) {
            return s.filter(p -> !p.equals(dir)).sorted().collect(Collectors.toList());
        }
    }

    private static String sha256(Path file) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static String q(Object text) {
        return "\"" + text.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
