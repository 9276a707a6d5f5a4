/*
 * Runs HTTPS POST requests handed over as JSON files in a cache directory and reports each outcome
 * through a polled status string. init prepares the directory and clears leftover files, then
 * start registers an id whose .req file already exists and queues run on the worker pool. run
 * validates the envelope, calls post, and leaves the JSON reply as .res. release drops the job and
 * its files and sets cancelled, so a worker still running publishes nothing. The jobs map and each
 * job's status are guarded by the class lock, which run also takes around writing the reply.
 */
package demo;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

// File-based HTTP bridge: requests are written as <id>.req, run on worker
// threads, and the reply is left as <id>.res for the caller to poll.
public final class FishjoyHttp {
    /**
     * read throws once these byte limits are passed: 64 KiB for the request file and 2 MiB for a
     * reply body.
     */
    private static final int MAX_REQUEST = 64 * 1024;
    private static final int MAX_REPLY = 2 * 1024 * 1024;
    private static final String ORIGIN = "https://api.example";
    /**
     * Two threads, so at most two requests are in flight and later starts wait in the pool's
     * queue.
     */
    private static final ExecutorService WORKERS = Executors.newFixedThreadPool(2);
    /**
     * Only release removes entries, so start refuses new ids once eight are held.
     */
    private static final HashMap<String, Job> jobs = new HashMap<>();
    private static File root;

    private FishjoyHttp() {
    }

    static synchronized void init(Context context) {
        File base = new File(context.getCacheDir(), "fishjoy-http");
        // If the directory cannot be created, root stays null and start and release refuse
        // everything.
        if (!base.isDirectory() && !base.mkdirs()) return;
        // Only names shaped like job files are removed; anything else in the directory is left
        // alone.
        File[] stale = base.listFiles((dir, name) -> name.matches("[a-f0-9]{32}\\.(req|res|part)"));
        if (stale != null) for (File file : stale) file.delete();
        root = base;
    }

    /**
     * Returns "" before a successful init; callers write <id>.req here before calling start.
     */
    public static synchronized String directory() {
        return root == null ? "" : root.getAbsolutePath();
    }

    public static synchronized boolean start(String id) {
        if (root == null || id == null || !id.matches("[a-f0-9]{32}")
                || jobs.containsKey(id) || jobs.size() >= 8) return false;
        Job job = new Job(id);
        // The request file must be complete before start, because run may read it at once.
        if (!job.request.isFile()) return false;
        jobs.put(id, job);
        WORKERS.execute(() -> run(job));
        return true;
    }

    /**
     * Returns "" for an unknown or released id, "pending" until run finishes, then "ready" or an
     * error code.
     */
    public static synchronized String status(String id) {
        Job job = jobs.get(id);
        return job == null ? "" : job.status;
    }

    public static synchronized void release(String id) {
        if (root == null || id == null || !id.matches("[a-f0-9]{32}")) return;
        Job job = jobs.remove(id);
        // An unknown id still gets its three files deleted through a throwaway Job.
        if (job == null) job = new Job(id);
        job.cancelled = true;
        job.discard();
    }

    // Reads the request envelope, posts it and stores the reply; the final
    // status is published unless the job was released meanwhile.
    private static void run(Job job) {
        // Any early return, such as a bad path, a bad header or a cancel, publishes this value.
        String result = "REQUEST_FAILED";
        try {
            JSONObject request;
            try (FileInputStream input = new FileInputStream(job.request)) {
                byte[] bytes = read(input, MAX_REQUEST);
                if (job.cancelled) return;
                request = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            } finally {
                // The request file is consumed even when it is too large or is not valid JSON.
                job.request.delete();
            }
            String path = request.getString("path");
            // Only these seven endpoint paths are forwarded; any other path ends as
            // REQUEST_FAILED.
            if (!path.matches("/api/v3/(?:register|login|me|logout|cashback|cashbackClaim|ledger)")) {
                return;
            }
            String authorization = request.optString("authorization", "");
            if (!authorization.isEmpty()) {
                // Rejecting CR and LF keeps the value from adding extra header lines.
                if (!authorization.startsWith("Bearer ") || authorization.length() > 4096
                        || authorization.indexOf('\r') >= 0 || authorization.indexOf('\n') >= 0) {
                    return;
                }
            }
            byte[] requestBody = request.getString("body").getBytes(StandardCharsets.UTF_8);
            if (job.cancelled) return;
            byte[] output;
            // SocketTimeoutException is a subclass of IOException, so it has to be caught first to
            // report a timeout separately.
            try {
                output = post(path, authorization, requestBody).toString().getBytes(StandardCharsets.UTF_8);
            } catch (SocketTimeoutException ignored) {
                result = "REQUEST_TIMEOUT";
                return;
            } catch (IOException ignored) {
                result = "NETWORK_ERROR";
                return;
            }
            // release takes the same lock, so it either sets cancelled before this check or
            // deletes the finished .res afterwards.
            synchronized (FishjoyHttp.class) {
                if (job.cancelled) return;
                try (FileOutputStream stream = new FileOutputStream(job.pending)) {
                    stream.write(output);
                }
                // Writing to .part and then renaming means a poller never sees a half-written
                // .res.
                if (!job.pending.renameTo(job.response)) return;
                result = "ready";
            }
        } catch (Exception ignored) {
            result = "REQUEST_FAILED";
        } finally {
            // Removes any leftover .part after a failure, and leaves a cancelled job's status
            // alone because the job is already out of the map.
            synchronized (FishjoyHttp.class) {
                job.pending.delete();
                if (!job.cancelled) job.status = result;
            }
        }
    }

    private static JSONObject post(String path, String authorization,
                                   byte[] requestBody) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(ORIGIN + path).openConnection();
        try {
            connection.setRequestMethod("POST");
            // Redirects are not followed, so a 3xx reply is passed back as its status and body.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(7000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            if (!authorization.isEmpty()) {
                connection.setRequestProperty("Authorization", authorization);
            }
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(requestBody.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(requestBody);
            }
            int status = connection.getResponseCode();
            // Error statuses are read from the error stream; a missing stream gives an empty body,
            // and the reply always wraps status and body.
            try (InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                String body = input == null ? "" : new String(read(input, MAX_REPLY),
                        StandardCharsets.UTF_8);
                return new JSONObject().put("status", status).put("body", body);
            }
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] read(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int count;
        while ((count = input.read(chunk)) != -1) {
            // The check runs before each write, so exactly limit bytes are allowed; with limit
            // 65536 and 60000 bytes held, a chunk of 8192 > 5536 throws.
            if (count > limit - output.size()) throw new IOException("response too large");
            output.write(chunk, 0, count);
        }
        return output.toByteArray();
    }

    private static final class Job {
        final File request;
        final File response;
        final File pending;
        /**
         * Read and written only under the class lock.
         */
        String status = "pending";
        /**
         * Volatile so the worker sees a release without taking the lock.
         */
        volatile boolean cancelled;

        Job(String id) {
            request = new File(root, id + ".req");
            response = new File(root, id + ".res");
            pending = new File(root, id + ".part");
        }

        void discard() {
            request.delete();
            response.delete();
            pending.delete();
        }
    }
}
