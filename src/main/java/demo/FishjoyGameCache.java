/*
 * Downloads one numbered game's files from a fixed HTTPS origin into app storage and reports
 * progress as a JSON status string. prepare validates the id, records the single active Download
 * and hands install to a one-thread worker, while cancel flags that Download and disconnects its
 * open connection on a second thread; the network and loop steps check that flag. install follows
 * a chain of hashes: the version document pins the subgames list, which pins each game's manifest,
 * which pins every file's size and SHA-256. Files are written into a random staging directory and
 * renamed into place with a .complete marker, and a directory already marked complete is only
 * repaired. Games 38001 and 38002 also receive a fixed set of files from game 14003 inside their
 * own directory.
 */
package demo;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FishjoyGameCache {
    private static final String ORIGIN = "https://game.demo.example";
    /**
     * Caps each metadata fetch held in memory, and also each shared 14003 file.
     */
    private static final int MAX_METADATA_BYTES = 4 * 1024 * 1024;
    /**
     * Caps the sum of declared file sizes in one manifest, 512 MiB.
     */
    private static final long MAX_PACKAGE_BYTES = 512L * 1024L * 1024L;
    private static final int MAX_FILES = 4096;
    /**
     * Set by init; prepare returns false while it is still null.
     */
    private static File root;
    /**
     * At most one Download runs at a time; read and written under the class lock and cleared by
     * the worker's finally block.
     */
    private static Download active;
    /**
     * Volatile so status() can read it without the lock; always JSON text, replaced whole by
     * setResult, by the progress loops or by the final ready object.
     */
    private static volatile String result = "{\"state\":\"idle\"}";

    /**
     * Per-run state shared between the worker thread and whichever thread calls cancel.
     */
    private static final class Download {
        final String gameId;
        volatile boolean cancelled;
        /**
         * Holds the request currently in flight so cancel can disconnect it and unblock a read;
         * null between requests.
         */
        volatile HttpsURLConnection connection;

        Download(String gameId) { this.gameId = gameId; }
        /**
         * Cancellation surfaces as an IOException; the worker then reports "cancelled" because it
         * tests the flag before anything else.
         */
        void checkActive() throws IOException {
            if (cancelled) throw new IOException("FISHJOY_RESOURCE_CANCELLED");
        }
    }
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
    private static final ExecutorService DISCONNECT = Executors.newSingleThreadExecutor();
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Relative paths of the 14003 files that ensureBbinWave installs; each must appear exactly
     * once in the 14003 manifest.
     */
    private static final String[] SHARED_BBIN_WAVE = {
            "bbin/14003/remote/fishCommon/config.2f57b.json",
            "bbin/14003/remote/fishCommon/import/09/092452bc5.7bc4a.json",
            "bbin/14003/remote/fishCommon/native/69/69530d27-7f71-4f35-9e29-7483574bd5d8.02b90.png"
    };

    private FishjoyGameCache() {}

    /**
     * Must run before prepare; the cache lives under the app's private files directory.
     */
    static synchronized void init(Context context) {
        root = new File(context.getFilesDir(), "fishjoy-v2-games");
    }

    /**
     * Returns false when init has not run, another download is active, or the id is not 4 to 6
     * digits, e.g. "38001" is accepted and "123" is not. A true result only means the work was
     * queued; the outcome is read through status().
     */
    public static boolean prepare(String gameId) {
        final Download download;
        synchronized (FishjoyGameCache.class) {
            if (root == null || active != null || gameId == null || !gameId.matches("[0-9]{4,6}"))
                return false;
            active = download = new Download(gameId);
            setResult("downloading", gameId, "", "");
            // Queued while the lock is held, and the task's finally block takes the same lock, so
            // active cannot be cleared before this block ends.
            WORKER.execute(
            () -> {
                String ready = null;
                try {
                    ready = install(download).toString();
                } catch (Exception ignored) {
                } finally {
                    synchronized (FishjoyGameCache.class) {
                        active = null;
                        // The cancelled flag takes precedence over a returned result, and any
                        // exception from install becomes the generic failed state with a
                        // user-facing message.
                        if (download.cancelled) setResult("cancelled", gameId, "", "");
                        else if (ready == null)
                            setResult(
                                    "failed", gameId, "", "子游戏资源更新失败，请重试。");
                        else result = ready;
                    }
                }
            });
        }
        return true;
    }

    /**
     * Only the running id can be cancelled, and only once; a second call returns false. The flag
     * and the connection are read under the lock, and the disconnect happens after it is released.
     */
    public static boolean cancel(String gameId) {
        final HttpsURLConnection current;
        synchronized (FishjoyGameCache.class) {
            if (active == null || !active.gameId.equals(gameId) || active.cancelled)
                return false;
            active.cancelled = true;
            current = active.connection;
        }
        // When no request is open, the next checkActive call stops the run instead.
        if (current != null) DISCONNECT.execute(current::disconnect);
        return true;
    }

    public static String status() {
        return result;
    }

    /**
     * Parses a decimal length in the range 1 to 65536 and returns twice that many hex characters,
     * e.g. "4" gives 8 characters; non-numeric text throws NumberFormatException.
     */
    public static String randomBytes(String lengthText) {
        int length = Integer.parseInt(lengthText);
        if (length < 1 || length > 65536) throw new IllegalArgumentException("random byte length");
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return hex(bytes);
    }

    /**
     * The message is added only for the failed state; if building the JSON throws, a bare failed
     * object is stored instead.
     */
    private static void setResult(String state, String gameId, String version, String message) {
        try {
            JSONObject value = new JSONObject()
                    .put("state", state).put("gameId", gameId).put("version", version);
            if (state.equals("failed")) value.put("message", message);
            result = value.toString();
        } catch (Exception ignored) {
            result = "{\"state\":\"failed\"}";
        }
    }

    private static JSONObject install(Download download) throws Exception {
        String gameId = download.gameId;
        // The version document comes first; its client object supplies the release id and the
        // expected hash of subgames.json.
        JSONObject version = new JSONObject(new String(metadata(download, "/api/version"), StandardCharsets.UTF_8));
        JSONObject client = version.getJSONObject("client");
        byte[] subgamesBytes = metadata(download, "/subgames.json");
        // Compares lowercase hex, because hash and hex always produce lowercase digits.
        check(hash(subgamesBytes).equals(client.getString("subgamesSha256")));
        JSONObject subgames = new JSONObject(new String(subgamesBytes, StandardCharsets.UTF_8));
        // The releaseId must match the client id, so the subgames list must belong to the same
        // release as the version document.
        check(subgames.getString("schema").equals("fishjoy-subgames-v1")
                && subgames.getString("releaseId").equals(client.getString("id")));
        JSONArray games = subgames.getJSONArray("games");
        JSONObject game = gameRecord(games, gameId);
        String release = game.getString("version");
        // The version must be 64 lowercase hex characters because it becomes both a URL segment
        // and a directory name.
        check(release.matches("[a-f0-9]{64}"));
        String base = "/__games/" + gameId + "/" + release + "/";
        String manifestPath = "subgame-manifests/" + gameId + "/" + release + ".json";
        // Server-supplied URLs are only compared with the paths built here and are never followed;
        // e.g. game 38001 with release r must have baseUrl "/__games/38001/r/".
        check(game.getString("baseUrl").equals(base)
                && game.getString("manifestUrl").equals(base + manifestPath));
        byte[] manifestBytes = metadata(download, base + manifestPath);
        check(hash(manifestBytes).equals(game.getString("manifestSha256")));
        JSONObject manifest = new JSONObject(new String(manifestBytes, StandardCharsets.UTF_8));
        check(manifest.getString("schema").equals("fishjoy-subgame-v1")
                && manifest.getString("gameId").equals(gameId)
                && manifest.getString("version").equals(release)
                && manifest.getString("entry").equals(game.getString("entry")));
        JSONArray files = manifest.getJSONArray("files");
        // This first pass validates every entry before anything is written to disk.
        check(files.length() > 0 && files.length() <= MAX_FILES);
        HashSet<String> seen = new HashSet<>();
        long total = 0;
        for (int index = 0; index < files.length(); ++index) {
            download.checkActive();
            JSONObject file = files.getJSONObject(index);
            String path = file.getString("path");
            encodedPath(path);
            // Lowercased keys also reject names that differ only in case, such as "A.png" and
            // "a.png".
            check(seen.add(path.toLowerCase(Locale.ROOT)));
            long bytes = file.getLong("bytes");
            // Written as bytes <= MAX - total so the running sum cannot overflow; with 500 MiB
            // already counted, a 20 MiB file fails.
            check(bytes >= 0 && bytes <= MAX_PACKAGE_BYTES - total
                    && file.getString("sha256").matches("[a-f0-9]{64}"));
            total += bytes;
        }
        // The entry file must be listed, and no listed file may share the manifest's path, because
        // retainManifest writes the manifest into the same directory.
        check(seen.contains(game.getString("entry").toLowerCase(Locale.ROOT)));
        check(!seen.contains(manifestPath.toLowerCase(Locale.ROOT)));
        File gameDirectory = new File(root, gameId);
        File target = new File(gameDirectory, release);
        JSONObject readyResult = new JSONObject()
                .put("state", "ready").put("gameId", gameId).put("version", release)
                .put("directory", target.getAbsolutePath());
        // Games 38001 and 38002 also need shared assets from game 14003.
        JSONObject fishgold = gameId.equals("38001") || gameId.equals("38002")
                ? gameRecord(games, "14003") : null;
        download.checkActive();
        // A .complete marker means an earlier run published this release, so only files that are
        // missing or the wrong size are fetched again.
        if (new File(target, ".complete").isFile()) {
            repairFiles(download, target, base, files);
            retainManifest(target, manifestPath, manifestBytes);
            if (fishgold != null)
                readyResult.put("bbinWaveVersion", ensureBbinWave(download, target, fishgold));
            return readyResult;
        }
        check(gameDirectory.isDirectory() || gameDirectory.mkdirs());
        // Staging sits beside the target in the same game directory, so publishing is one rename.
        File staging = new File(gameDirectory, ".incoming-" + UUID.randomUUID());
        check(staging.mkdir());
        try {
            // Requires the declared total plus 16 MiB of free space before any download starts.
            check(gameDirectory.getUsableSpace() >= total + 16L * 1024L * 1024L);
            long received = 0;
            for (int index = 0; index < files.length(); ++index) {
                download.checkActive();
                JSONObject file = files.getJSONObject(index);
                String path = file.getString("path");
                File output = new File(staging, path);
                File parent = output.getParentFile();
                check(parent != null && (parent.isDirectory() || parent.mkdirs()));
                try (FileOutputStream stream = new FileOutputStream(output)) {
                    download(download, base + encodedPath(path), stream, file.getLong("bytes"),
                            file.getString("sha256"));
                }
                received += file.getLong("bytes");
                // Progress is published after each file, with received and total in bytes.
                result = new JSONObject()
                        .put("state", "downloading").put("gameId", gameId)
                        .put("received", received).put("total", total).toString();
            }
            if (fishgold != null)
                readyResult.put("bbinWaveVersion", ensureBbinWave(download, staging, fishgold));
            download.checkActive();
            retainManifest(staging, manifestPath, manifestBytes);
            // The marker is created last, so a directory without it is never taken for a complete
            // one.
            check(new File(staging, ".complete").createNewFile());
            publish(download, staging, target);
            return readyResult;
        } finally {
            // Removes the partial staging tree after any failure; after a successful publish it no
            // longer exists under this name.
            if (staging.exists()) discard(staging);
        }
    }

    /**
     * Exactly one record must match; no match or a duplicate id throws.
     */
    private static JSONObject gameRecord(JSONArray games, String gameId) throws Exception {
        JSONObject record = null;
        for (int index = 0; index < games.length(); ++index) {
            JSONObject item = games.getJSONObject(index);
            if (item.getString("gameId").equals(gameId)) {
                check(record == null);
                record = item;
            }
        }
        check(record != null);
        return record;
    }

    /**
     * Synchronized on the same lock as cancel, so a cancel cannot land between the final check and
     * the rename; a failed rename throws.
     */
    private static synchronized void publish(Download download, File staging, File target)
            throws IOException {
        download.checkActive();
        check(staging.renameTo(target));
    }

    /**
     * Returns the 14003 release, which install stores as bbinWaveVersion; files go under the given
     * directory at .shared/14003/<release>.
     */
    private static String ensureBbinWave(Download download, File gameDirectory, JSONObject bbin) throws Exception {
        download.checkActive();
        String release = bbin.getString("version");
        check(release.matches("[a-f0-9]{64}"));
        String base = "/__games/14003/" + release + "/";
        String manifestPath = base + "subgame-manifests/14003/" + release + ".json";
        check(bbin.getString("baseUrl").equals(base)
                && bbin.getString("manifestUrl").equals(manifestPath));
        File sharedRoot = new File(gameDirectory, ".shared/14003");
        File target = new File(sharedRoot, release);
        // A complete directory whose listed files all have non-zero length is accepted without any
        // network request.
        boolean repairOnly = new File(target, ".complete").isFile();
        if (repairOnly) {
            boolean valid = true;
            for (String path : SHARED_BBIN_WAVE) {
                // Uses &= so every path is tested; a missing file reports length 0 and forces the
                // manifest fetch.
                valid &= new File(target, path).length() > 0;
            }
            if (valid) return release;
        }
        byte[] manifestBytes = metadata(download, manifestPath);
        check(hash(manifestBytes).equals(bbin.getString("manifestSha256")));
        JSONObject manifest = new JSONObject(new String(manifestBytes, StandardCharsets.UTF_8));
        check(manifest.getString("schema").equals("fishjoy-subgame-v1")
                && manifest.getString("gameId").equals("14003")
                && manifest.getString("version").equals(release));
        JSONArray files = manifest.getJSONArray("files");
        check(files.length() > 0 && files.length() <= MAX_FILES);
        JSONArray shared = new JSONArray();
        for (String path : SHARED_BBIN_WAVE) {
            JSONObject match = null;
            for (int index = 0; index < files.length(); ++index) {
                JSONObject item = files.getJSONObject(index);
                if (item.getString("path").equals(path)) {
                    check(match == null);
                    match = item;
                }
            }
            check(match != null);
            long bytes = match.getLong("bytes");
            // Each shared file must be non-empty and no larger than MAX_METADATA_BYTES.
            check(bytes > 0 && bytes <= MAX_METADATA_BYTES
                    && match.getString("sha256").matches("[a-f0-9]{64}"));
            shared.put(match);
        }
        // In repair mode only the shared files whose sizes differ are fetched again.
        if (repairOnly) {
            repairFiles(download, target, base, shared);
            return release;
        }
        check(sharedRoot.isDirectory() || sharedRoot.mkdirs());
        File staging = new File(sharedRoot, ".incoming-" + UUID.randomUUID());
        check(staging.mkdir());
        try {
            for (int index = 0; index < shared.length(); ++index) {
                download.checkActive();
                JSONObject file = shared.getJSONObject(index);
                String path = file.getString("path");
                File output = new File(staging, path);
                File parent = output.getParentFile();
                check(parent != null && (parent.isDirectory() || parent.mkdirs()));
                try (FileOutputStream stream = new FileOutputStream(output)) {
                    download(download, base + encodedPath(path), stream, file.getLong("bytes"),
                            file.getString("sha256"));
                }
            }
            check(new File(staging, ".complete").createNewFile());
            publish(download, staging, target);
            return release;
        } finally {
            if (staging.exists()) discard(staging);
        }
    }

    /**
     * The first pass finds files that are missing or whose size differs from the manifest, judged
     * by size only, and sums their bytes for progress. Each one is then downloaded into a
     * temporary file in its own folder and renamed over the old copy.
     */
    private static void repairFiles(Download download, File target, String base, JSONArray files)
            throws Exception {
        ArrayList<JSONObject> missing = new ArrayList<>();
        long total = 0;
        for (int index = 0; index < files.length(); ++index) {
            download.checkActive();
            JSONObject file = files.getJSONObject(index);
            File local = new File(target, file.getString("path"));
            long bytes = file.getLong("bytes");
            if (!local.isFile() || local.length() != bytes) {
                missing.add(file);
                total += bytes;
            }
        }
        long received = 0;
        for (JSONObject file : missing) {
            download.checkActive();
            String path = file.getString("path");
            File output = new File(target, path);
            File parent = output.getParentFile();
            check(parent != null && (parent.isDirectory() || parent.mkdirs()));
            File temporary = File.createTempFile(".repair-", ".pending", parent);
            try {
                try (FileOutputStream stream = new FileOutputStream(temporary)) {
                    download(download, base + encodedPath(path), stream, file.getLong("bytes"),
                            file.getString("sha256"));
                }
                publish(download, temporary, output);
                received += file.getLong("bytes");
                result = new JSONObject()
                        .put("state", "downloading").put("gameId", download.gameId)
                        .put("received", received).put("total", total).toString();
            } finally {
                // Deletes the temporary file when the download or rename did not happen.
                if (temporary.exists()) temporary.delete();
            }
        }
    }

    /**
     * Skips the write when a file of the same length and SHA-256 already exists; otherwise writes
     * through a temporary file and rename.
     */
    private static void retainManifest(File target, String manifestPath, byte[] manifestBytes)
            throws Exception {
        File file = new File(target, manifestPath);
        if (file.isFile() && file.length() == manifestBytes.length) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (FileInputStream stream = new FileInputStream(file)) {
                byte[] buffer = new byte[32 * 1024];
                for (int count; (count = stream.read(buffer)) != -1; )
                    digest.update(buffer, 0, count);
            }
            if (hex(digest.digest()).equals(hash(manifestBytes))) return;
        }
        File parent = file.getParentFile();
        check(parent != null && (parent.isDirectory() || parent.mkdirs()));
        File temporary = File.createTempFile(".manifest-", ".pending", parent);
        try {
            try (FileOutputStream stream = new FileOutputStream(temporary)) {
                stream.write(manifestBytes);
            }
            check(temporary.renameTo(file));
        } finally {
            if (temporary.exists()) temporary.delete();
        }
    }

    /**
     * Validates a relative path and percent-encodes each segment; install also calls it purely as
     * a check, ignoring the result. It rejects backslashes, control characters, ':', '%', '?',
     * '#', empty segments from leading, trailing or doubled slashes, "." and "..", and segments
     * ending in a dot or space. E.g. "img/a b.png" becomes "img/a%20b.png".
     */
    private static String encodedPath(String path) throws IOException {
        check(path.length() > 0 && path.length() <= 2048 && path.indexOf('\\') < 0
                && !path.matches(".*[\\p{Cntrl}:%?#].*"));
        StringBuilder encoded = new StringBuilder();
        for (String segment : path.split("/", -1)) {
            check(!segment.isEmpty() && !segment.equals(".") && !segment.equals("..")
                    && !segment.endsWith(".") && !segment.endsWith(" "));
            if (encoded.length() > 0) encoded.append('/');
            encoded.append(Uri.encode(segment));
        }
        return encoded.toString();
    }

    /**
     * Buffers a metadata response in memory under the size cap without hashing it; callers hash
     * the bytes themselves.
     */
    private static byte[] metadata(Download download, String path) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        download(download, path, bytes, MAX_METADATA_BYTES, null);
        return bytes.toByteArray();
    }

    /**
     * maximum is an upper bound for metadata, but when expectedSha is given it is also the exact
     * length required.
     */
    private static void download(Download download, String path, OutputStream output, long maximum, String expectedSha)
            throws Exception {
        download.checkActive();
        HttpsURLConnection connection = (HttpsURLConnection) new URL(ORIGIN + path).openConnection();
        // Redirects are refused and identity encoding is requested, so the bytes received are the
        // bytes counted and hashed.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(15000);
        connection.setRequestProperty("Accept-Encoding", "identity");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // Stored before the response code is requested, so a cancel can disconnect a blocked
        // connect or read.
        download.connection = connection;
        try {
            download.checkActive();
            // Any status other than 200 fails the step.
            check(connection.getResponseCode() == HttpsURLConnection.HTTP_OK);
            long total = 0;
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[32 * 1024];
                for (int count; (count = input.read(buffer)) != -1; ) {
                    download.checkActive();
                    total += count;
                    // Stops as soon as the stream passes the limit rather than after it ends.
                    check(total <= maximum);
                    if (expectedSha != null) digest.update(buffer, 0, count);
                    output.write(buffer, 0, count);
                }
            }
            download.checkActive();
            // With a hash given, the length must match exactly as well; a declared 100-byte file
            // that arrives with 99 bytes fails.
            check(expectedSha == null || total == maximum && expectedSha.equals(hex(digest.digest())));
        } finally {
            download.connection = null;
            connection.disconnect();
        }
    }

    private static String hash(byte[] bytes) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    /**
     * Two lowercase hex digits per byte, high nibble first; e.g. byte 0x0f gives "0f".
     */
    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder(bytes.length * 2);
        for (byte item : bytes)
            text.append(Character.forDigit((item & 0xff) >>> 4, 16))
                    .append(Character.forDigit(item & 0x0f, 16));
        return text.toString();
    }

    /**
     * Every validation failure throws the same IOException message.
     */
    private static void check(boolean condition) throws IOException {
        if (!condition) throw new IOException("FISHJOY_RESOURCE_INVALID");
    }
    /**
     * Deletes depth first; listFiles returns null for a plain file, so the recursion stops there.
     */
    private static void discard(File item) {
        File[] children = item.listFiles();
        if (children != null)
            for (File child : children) discard(child);
        item.delete();
    }
}
