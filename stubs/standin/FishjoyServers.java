/*
 * The constructor builds every JSON document before the HTTPS server starts: it hashes each game's
 * files in sorted path order, and each game's release is the SHA-256 of its path and hash lines.
 * The overall releaseId is the SHA-256 of the game releases, joined in sorted folder order, and
 * /api/version carries a hash of /subgames.json. Handler threads from the cached pool only read
 * the two maps, which are never written after start. Each game's entry is its first path in sorted
 * order. Folders with no files are left out of every listing.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the game's own servers, which can't be had here: the download server
 * (https://game.demo.example) that FishjoyGameCache reads and the account server
 * (https://api.example) that FishjoyHttp posts to. Both listen on 127.0.0.1:443 with the
 * certificate in stubs/servers.p12; stubs/hosts points both names at this machine.
 *
 * The download server is given a folder with one subfolder per game id, each holding that game's
 * files. At start it computes each game's manifest and release from those files and serves them
 * with /api/version and /subgames.json; the files themselves are read when they are asked for. The
 * account server answers a POST to /api/v3/NAME with a JSON echo of its path, Authorization
 * header and body. Anything else gets 404.
 *
 * Run from the project root, as root for port 443: java stubs/standin/FishjoyServers.java GAMES
 */
public final class FishjoyServers {
    private static final String KEY_STORE = "stubs/servers.p12";
    private static final char[] KEY_PASSWORD = "stand-in".toCharArray();

    private final Map<String, byte[]> metadata = new HashMap<>();
    private final Map<String, File> files = new HashMap<>();
    private final ExecutorService workers = Executors.newCachedThreadPool();
    private final HttpsServer server;

    private FishjoyServers(File games) throws Exception {
        load(games);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(KEY_STORE)) {
            keys.load(input, KEY_PASSWORD);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, KEY_PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.setExecutor(workers);
        server.start();
    }

    public static FishjoyServers start(File games) throws Exception {
        return new FishjoyServers(games);
    }

    public void stop() {
        server.stop(0);
        workers.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        start(new File(args[0]));
        System.out.println("Serving " + args[0] + " on https://127.0.0.1:443");
    }

    private void load(File games) throws Exception {
        File[] ids = games.listFiles(File::isDirectory);
        if (ids == null) throw new IOException("no games folder: " + games);
        Arrays.sort(ids);
        StringBuilder records = new StringBuilder();
        StringBuilder releases = new StringBuilder();
        for (File game : ids) {
            String id = game.getName();
            List<String> paths = new ArrayList<>();
            list(game, "", paths);
            if (paths.isEmpty()) continue;
            Collections.sort(paths);
            StringBuilder entries = new StringBuilder();
            StringBuilder identity = new StringBuilder();
            for (String path : paths) {
                File file = new File(game, path);
                String sha256 = sha256(Files.readAllBytes(file.toPath()));
                if (entries.length() > 0) entries.append(',');
                entries.append("{\"path\":").append(quote(path)).append(",\"bytes\":")
                        .append(file.length()).append(",\"sha256\":\"").append(sha256).append("\"}");
                identity.append(path).append('\n').append(sha256).append('\n');
            }
            // A release names one exact set of files, so it changes whenever a file does.
            String release = sha256(identity.toString().getBytes(StandardCharsets.UTF_8));
            String base = "/__games/" + id + "/" + release + "/";
            String manifestUrl = base + "subgame-manifests/" + id + "/" + release + ".json";
            String entry = quote(paths.get(0));
            byte[] manifest = ("{\"schema\":\"fishjoy-subgame-v1\",\"gameId\":" + quote(id)
                    + ",\"version\":\"" + release + "\",\"entry\":" + entry
                    + ",\"files\":[" + entries + "]}").getBytes(StandardCharsets.UTF_8);
            metadata.put(manifestUrl, manifest);
            for (String path : paths) files.put(base + path, new File(game, path));
            if (records.length() > 0) records.append(',');
            records.append("{\"gameId\":").append(quote(id)).append(",\"version\":\"").append(release)
                    .append("\",\"baseUrl\":").append(quote(base)).append(",\"manifestUrl\":")
                    .append(quote(manifestUrl)).append(",\"manifestSha256\":\"").append(sha256(manifest))
                    .append("\",\"entry\":").append(entry).append('}');
            releases.append(release);
        }
        String releaseId = sha256(releases.toString().getBytes(StandardCharsets.UTF_8));
        byte[] subgames = ("{\"schema\":\"fishjoy-subgames-v1\",\"releaseId\":\"" + releaseId
                + "\",\"games\":[" + records + "]}").getBytes(StandardCharsets.UTF_8);
        metadata.put("/subgames.json", subgames);
        metadata.put("/api/version", ("{\"client\":{\"id\":\"" + releaseId + "\",\"subgamesSha256\":\""
                + sha256(subgames) + "\"}}").getBytes(StandardCharsets.UTF_8));
    }

    private static void list(File directory, String prefix, List<String> paths) {
        File[] children = directory.listFiles();
        if (children == null) return;
        for (File child : children) {
            if (child.isDirectory()) list(child, prefix + child.getName() + "/", paths);
            else paths.add(prefix + child.getName());
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            byte[] body = null;
            if (exchange.getRequestMethod().equals("POST") && path.matches("/api/v3/[A-Za-z]+")) {
                String authorization = exchange.getRequestHeaders().getFirst("Authorization");
                String received;
                try (InputStream input = exchange.getRequestBody()) {
                    received = new String(input.readAllBytes(), StandardCharsets.UTF_8);
                }
                body = ("{\"path\":" + quote(path) + ",\"authorization\":"
                        + quote(authorization == null ? "" : authorization) + ",\"body\":"
                        + quote(received) + "}").getBytes(StandardCharsets.UTF_8);
            } else if (exchange.getRequestMethod().equals("GET")) {
                body = metadata.get(path);
                File file = files.get(path);
                if (body == null && file != null && file.isFile()) body = Files.readAllBytes(file.toPath());
            }
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        }
    }

    private static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte item : MessageDigest.getInstance("SHA-256").digest(bytes)) {
            hex.append(String.format("%02x", item & 0xff));
        }
        return hex.toString();
    }

    private static String quote(String text) {
        StringBuilder json = new StringBuilder("\"");
        for (char item : text.toCharArray()) {
            if (item == '"' || item == '\\') json.append('\\').append(item);
            else if (item < 0x20) json.append(String.format("\\u%04x", (int) item));
            else json.append(item);
        }
        return json.append('"').toString();
    }
}
