/*
 * Plays audio from verified files under the app's games directory or from APK assets, and gives
 * each playback a base-36 channel id. Public calls may come from any thread: they clamp their
 * string arguments, look the channel up under the CHANNELS lock, and post the MediaPlayer work to
 * the main thread. On the main thread a Channel moves from pending to paused or playing, and then
 * to ended or failed. Position is computed from baseMillis, startedAt and actualSpeed rather than
 * asked of the player, so callers off the main thread read volatile fields only. Without init,
 * play and playAsset return "". stop and stopAll set stopped under the lock before posting
 * release, so later main-thread work bails out.
 */
package demo;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

// Plays local audio files and APK assets through MediaPlayer channels that
// are driven on the main thread.
public final class FishjoyLocalAudio {
    /**
     * Ended and failed channels still count toward this cap until enqueue evicts them or stop
     * removes them.
     */
    private static final int MAX_CHANNELS = 32;
    private static final String EMBEDDED_ROOT = "fishjoy-games/files/";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Insertion order lets enqueue evict the oldest finished channel first, and makes states list
     * channels in creation order.
     */
    private static final Map<String, Channel> CHANNELS = new LinkedHashMap<>();
    private static volatile Context app;
    private static volatile File root;
    /**
     * Incremented only under the CHANNELS lock, so ids are never reused.
     */
    private static long nextId;

    private FishjoyLocalAudio() {
    }

    /**
     * The canonical root matches the canonical paths that verifiedAudio compares against; if it
     * cannot be resolved, file playback is refused.
     */
    static void init(Context context) {
        app = context.getApplicationContext();
        try {
            root = new File(context.getFilesDir(), "fishjoy-v2-games").getCanonicalFile();
        } catch (IOException ignored) {
            root = null;
        }
    }

    /**
     * A flag is true only when it is exactly "1"; offset is in seconds. Returns the channel id, or
     * "" when the file is rejected or no slot is free.
     */
    public static String play(String path, String loop, String offset, String volume,
                              String speed, String paused) {
        File audio = verifiedAudio(path);
        if (audio == null) return "";
        return enqueue(new Channel(audio, null, "1".equals(loop),
                secondsToMillis(offset), level(volume), playbackRate(speed), "1".equals(paused)));
    }

    public static String playAsset(String path, String loop, String offset, String volume,
                                   String speed, String paused) {
        if (app == null || !embeddedAudio(path)) return "";
        return enqueue(new Channel(null, path, "1".equals(loop),
                secondsToMillis(offset), level(volume), playbackRate(speed), "1".equals(paused)));
    }

    private static String enqueue(Channel channel) {
        String id;
        synchronized (CHANNELS) {
            // When full, one finished channel is evicted; live channels are never evicted, so with
            // 32 live channels the call returns "".
            if (CHANNELS.size() >= MAX_CHANNELS) {
                Iterator<Channel> iterator = CHANNELS.values().iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().terminal()) { iterator.remove(); break; }
                }
            }
            if (CHANNELS.size() >= MAX_CHANNELS) return "";
            // Ids are base 36, so the 36th channel is "10".
            id = Long.toString(++nextId, 36);
            CHANNELS.put(id, channel);
        }
        // prepare runs on the main thread, so the MediaPlayer and its callbacks live there.
        MAIN.post(channel::prepare);
        return id;
    }

    /**
     * Ids are base-36 digits and states are fixed words, so the JSON needs no escaping.
     */
    public static String states() {
        synchronized (CHANNELS) {
            StringBuilder json = new StringBuilder("{");
            for (Map.Entry<String, Channel> entry : CHANNELS.entrySet()) {
                if (json.length() > 1) json.append(',');
                json.append('"').append(entry.getKey()).append("\":\"")
                        .append(entry.getValue().state).append('"');
            }
            return json.append('}').toString();
        }
    }

    /**
     * Stays 0 until the player is prepared, and for unknown ids.
     */
    public static double duration(String id) {
        Channel channel = get(id);
        return channel == null ? 0 : channel.durationMillis / 1000.0;
    }

    public static double position(String id) {
        Channel channel = get(id);
        return channel == null ? 0 : channel.positionMillis() / 1000.0;
    }

    /**
     * The value is clamped here and applied on the main thread; a pending channel stores it for
     * prepared to use.
     */
    public static void volume(String id, String value) {
        Channel channel = get(id);
        if (channel == null) return;
        float volume = level(value);
        MAIN.post(() -> channel.setVolume(volume));
    }

    public static void speed(String id, String value) {
        Channel channel = get(id);
        if (channel == null) return;
        float speed = playbackRate(value);
        MAIN.post(() -> channel.setSpeed(speed));
    }

    public static void pause(String id) {
        Channel channel = get(id);
        if (channel != null) MAIN.post(channel::pause);
    }

    public static void resume(String id) {
        Channel channel = get(id);
        if (channel != null) MAIN.post(channel::resume);
    }

    /**
     * stopped is set before release is posted, so a prepare or prepared already queued sees it and
     * creates or keeps no player.
     */
    public static void stop(String id) {
        Channel channel;
        synchronized (CHANNELS) {
            channel = CHANNELS.remove(id);
            if (channel != null) channel.stopped = true;
        }
        if (channel != null) MAIN.post(channel::release);
    }

    static void stopAll() {
        final Channel[] channels;
        synchronized (CHANNELS) {
            channels = CHANNELS.values().toArray(new Channel[0]);
            CHANNELS.clear();
            for (Channel channel : channels) channel.stopped = true;
        }
        Runnable release = () -> {
            for (Channel channel : channels) channel.release();
        };
        // On the main thread the players are released at once instead of after the queue drains.
        if (Looper.myLooper() == Looper.getMainLooper()) release.run();
        else MAIN.post(release);
    }

    private static Channel get(String id) {
        synchronized (CHANNELS) { return CHANNELS.get(id); }
    }

    // Accepts only audio files inside a completed version directory under root.
    private static File verifiedAudio(String path) {
        File base = root;
        // Only absolute paths up to 4096 characters are considered.
        if (base == null || path == null || !path.startsWith("/") || path.length() > 4096) return null;
        try {
            // Canonical form resolves ".." and symbolic links before the prefix check.
            File audio = new File(path).getCanonicalFile();
            // The trailing separator keeps a sibling such as "fishjoy-v2-games-x" from passing as
            // a child of root.
            String prefix = base.getPath() + File.separator;
            if (!audio.getPath().startsWith(prefix)) return null;
            // Expected layout is a 4 to 6 digit game id, then the 64-hex version, then the file.
            // The last part may include subdirectories.
            String[] parts = audio.getPath().substring(prefix.length()).split("/", 3);
            if (parts.length != 3 || !parts[0].matches("[0-9]{4,6}")
                    || !parts[1].matches("[a-f0-9]{64}") || !audioName(audio.getName())) return null;
            File version = new File(new File(base, parts[0]), parts[1]);
            // The version directory must hold a .complete marker file.
            return new File(version, ".complete").isFile() && audio.isFile() ? audio : null;
        } catch (IOException | SecurityException ignored) {
            return null;
        }
    }

    private static boolean embeddedAudio(String path) {
        if (path == null || path.length() > 4096 || !path.startsWith(EMBEDDED_ROOT)) return false;
        // The -1 limit keeps empty segments, which fail the "+" in the pattern, so "a//b.mp3" and
        // a trailing slash are rejected.
        String[] parts = path.substring(EMBEDDED_ROOT.length()).split("/", -1);
        for (String part : parts) {
            // Each segment must avoid backslash, colon, percent, '?', '#' and control characters.
            if (part.equals(".") || part.equals("..") || !part.matches("[^\\\\:%?#\\p{Cntrl}]+")) return false;
        }
        return audioName(parts[parts.length - 1]);
    }

    private static boolean audioName(String name) {
        // The match ignores case and needs at least one character before the dot, so "A.MP3"
        // passes and ".mp3" fails.
        return name.toLowerCase(Locale.ROOT).matches(".+\\.(mp3|ogg|wav|m4a|aac|flac)");
    }

    private static final class Channel {
        final File file;
        final String asset;
        final boolean loop;
        final int startMillis;
        volatile int durationMillis;
        volatile int baseMillis;
        volatile long startedAt;
        volatile String state = "pending";
        volatile boolean stopped;
        volatile float actualSpeed = 1f;
        /**
         * After construction these fields are touched only by code running on the main thread.
         */
        float amplitude;
        float requestedSpeed;
        boolean paused;
        MediaPlayer player;

        Channel(File file, String asset, boolean loop, int startMillis, float amplitude, float speed,
                boolean paused) {
            this.file = file; this.asset = asset; this.loop = loop; this.startMillis = startMillis;
            baseMillis = startMillis; this.amplitude = amplitude; this.requestedSpeed = speed;
            this.paused = paused;
        }

        boolean terminal() {
            return "ended".equals(state) || "failed".equals(state);
        }

        /**
         * With baseMillis 2000, playing for 1500 ms at speed 2, the position is 5000; a 4000 ms
         * loop reports 1000, and a non-looping channel reports 4000.
         */
        double positionMillis() {
            if ("ended".equals(state)) return durationMillis;
            double position = baseMillis;
            if ("playing".equals(state)) {
                position += Math.max(0, SystemClock.elapsedRealtime() - startedAt) * actualSpeed;
            }
            // A duration of 0 means it is unknown, so the raw estimate is returned.
            if (durationMillis <= 0) return position;
            // Looping playback wraps around; otherwise the position stops at the end.
            return loop ? position % durationMillis : Math.min(position, durationMillis);
        }

        void prepare() {
            if (stopped) return;
            try {
                player = new MediaPlayer();
                player.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
                // Returning true marks the error handled, so the completion listener is not also
                // called.
                player.setOnErrorListener((mp, what, extra) -> { finish("failed"); return true; });
                player.setOnPreparedListener(mp -> prepared());
                player.setOnCompletionListener(mp -> finish("ended"));
                if (asset != null) {
                    setAssetSource(player, asset);
                } else {
                    try (FileInputStream source = new FileInputStream(file)) {
                        player.setDataSource(source.getFD());
                    }
                }
                // prepared runs later through the listener; until then the state stays "pending".
                player.prepareAsync();
            } catch (IOException | RuntimeException ignored) {
                finish("failed");
            }
        }

        private void prepared() {
            // A channel stopped while preparing is released here.
            if (stopped) { release(); return; }
            if (player == null || terminal()) return;
            try {
                durationMillis = Math.max(0, player.getDuration());
                player.setVolume(amplitude, amplitude);
                player.setLooping(loop);
                // The start offset is clamped to the clip, so 90 s on a 60000 ms clip becomes
                // 60000.
                baseMillis = Math.min(startMillis, durationMillis);
                if (baseMillis > 0) player.seekTo(baseMillis);
                // Setting "paused" first lets resume pass its state check, unless the caller asked
                // to start paused.
                state = "paused";
                if (!paused) resume();
            } catch (RuntimeException ignored) { finish("failed"); }
        }

        void setVolume(float value) {
            amplitude = value;
            // While pending, the value is only stored, and prepared applies it.
            if (stopped || player == null || terminal() || "pending".equals(state)) return;
            try { player.setVolume(value, value); } catch (RuntimeException e) { finish("failed"); }
        }

        void setSpeed(float value) {
            requestedSpeed = value;
            // Speed changes need API 23 and a playing channel; resume reapplies requestedSpeed
            // later.
            if (stopped || player == null || !"playing".equals(state)
                    || Build.VERSION.SDK_INT < 23 || actualSpeed == value) return;
            try {
                int current = player.getCurrentPosition();
                player.setPlaybackParams(player.getPlaybackParams().setSpeed(value));
                // Rebasing at the current position counts the time already played at the old
                // speed, not the new one.
                baseMillis = current;
                startedAt = SystemClock.elapsedRealtime();
                actualSpeed = value;
            } catch (IllegalArgumentException | IllegalStateException ignored) {
                // A rejected speed leaves playback at the current rate.
            }
        }

        void pause() {
            paused = true;
            // Pausing a pending channel records the request, so prepared leaves it paused.
            if (stopped || player == null || !"playing".equals(state)) return;
            try {
                player.pause();
                baseMillis = Math.max(0, player.getCurrentPosition());
                state = "paused";
            } catch (RuntimeException e) { finish("failed"); }
        }

        void resume() {
            paused = false;
            if (stopped || player == null || !"paused".equals(state)) return;
            try {
                player.start(); startedAt = SystemClock.elapsedRealtime(); state = "playing";
                setSpeed(requestedSpeed);
            } catch (RuntimeException e) { finish("failed"); }
        }

        private void finish(String next) {
            // The first terminal state wins, so a later error cannot turn "ended" into "failed".
            if (terminal()) return;
            state = next;
            release();
        }

        /**
         * player is cleared before release, so later posted calls find null and do nothing;
         * repeated calls are harmless.
         */
        void release() {
            MediaPlayer old = player;
            player = null;
            if (old != null) old.release();
        }
    }

    /**
     * openFd gives a descriptor directly; when it fails, the asset is copied to a temporary file
     * in the cache directory.
     */
    private static void setAssetSource(MediaPlayer player, String path) throws IOException {
        Context context = app;
        if (context == null) throw new IOException("APK audio unavailable");
        AssetManager assets = context.getAssets();
        AssetFileDescriptor descriptor;
        try {
            descriptor = assets.openFd(path);
        } catch (IOException ignored) {
            // The asset cannot be opened as a descriptor; copy it to a temporary file instead.
            try (InputStream source = assets.open(path, AssetManager.ACCESS_STREAMING)) {
                File copy = File.createTempFile("fishjoy-audio-", ".tmp", context.getCacheDir());
                try {
                    try (FileOutputStream output = new FileOutputStream(copy)) {
                        byte[] chunk = new byte[32 * 1024];
                        int count;
                        while ((count = source.read(chunk)) != -1) output.write(chunk, 0, count);
                    }
                    try (FileInputStream input = new FileInputStream(copy)) {
                        player.setDataSource(input.getFD());
                    }
                } finally {
                    // The temporary copy is deleted whether or not setDataSource succeeds.
                    copy.delete();
                }
            }
            return;
        }
        // The asset descriptor is closed once setDataSource has returned.
        try (AssetFileDescriptor opened = descriptor) {
            player.setDataSource(opened.getFileDescriptor(),
                    opened.getStartOffset(), opened.getLength());
        }
    }

    private static int secondsToMillis(String value) {
        // "1.5" gives 1500 and negative or unparsable input gives 0; large values stop at
        // Integer.MAX_VALUE.
        return (int) Math.max(0, Math.min(Integer.MAX_VALUE, number(value, 0) * 1000));
    }

    private static float level(String value) {
        // Volume defaults to 1 and is clamped to 0..1, so "2" gives 1.
        return (float) Math.max(0, Math.min(1, number(value, 1)));
    }

    private static float playbackRate(String value) {
        // Speed defaults to 1 and is clamped to 0.25..4, so "0.1" gives 0.25.
        return (float) Math.max(0.25, Math.min(4, number(value, 1)));
    }

    private static double number(String value, double fallback) {
        if (value == null) return fallback;
        try {
            double number = Double.parseDouble(value);
            // parseDouble accepts "NaN" and "Infinity", so both are mapped to the fallback.
            return Double.isNaN(number) || Double.isInfinite(number) ? fallback : number;
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }
}
