/*
 * Drives FishjoyGameCache through prepare, status and cancel against a file server seeded in a
 * temporary folder, polling status until it leaves downloading. Game 38001 also pulls a shared
 * wave from folder 14003. Game 10001 is rewritten after the server starts. Game 10002 holds a
 * large file, so its download lasts long enough to be cancelled or to block a second prepare.
 */
package demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.FishjoyServers;

/** Downloads through the game server stand-in, as the engine's scripts drive it. */
@RunWith(RobolectricTestRunner.class)
public class GameCacheTest {
    /**
     * Path of the wave files served under game 14003; a ready download of 38001 holds them under
     * .shared/14003/<bbinWaveVersion>/ followed by this path.
     */
    private static final String WAVE = "bbin/14003/remote/fishCommon/";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File games;
    private FishjoyServers servers;

    @Before
    public void startServers() throws Exception {
        games = folder.newFolder("games");
        write("38001/index.js", "main();");
        write("38001/res/a.json", "{\"a\":1}");
        write("14003/" + WAVE + "config.2f57b.json", "{}");
        write("14003/" + WAVE + "import/09/092452bc5.7bc4a.json", "[1]");
        write("14003/" + WAVE + "native/69/69530d27-7f71-4f35-9e29-7483574bd5d8.02b90.png", "png");
        write("10001/index.js", "one();");
        // 8 << 20 is 8,388,608 NUL chars, each one byte in UTF-8, so the file is 8 MiB.
        write("10002/big.bin", new String(new char[8 << 20]));
        servers = FishjoyServers.start(games);
    }

    @After
    public void stopServers() {
        servers.stop();
    }

    private void write(String path, String text) throws Exception {
        File file = new File(games, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Polls every 20 ms for up to 30 s and returns the first status whose state is no longer
     * downloading; FcHelpTest uses it too.
     */
    static JSONObject finish() throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            JSONObject status = new JSONObject(FishjoyGameCache.status());
            if (!status.getString("state").equals("downloading")) return status;
            Thread.sleep(20);
        }
        throw new AssertionError("still downloading: " + FishjoyGameCache.status());
    }

    @Test
    public void downloadsGameWithSharedWaveThenRepairsAMissingFile() throws Exception {
        assertTrue(FishjoyGameCache.prepare("38001"));
        // prepare returns before the work ends, and right after the call the state already reads
        // downloading.
        assertEquals("downloading", new JSONObject(FishjoyGameCache.status()).getString("state"));
        JSONObject ready = finish();
        assertEquals(ready.toString(), "ready", ready.getString("state"));
        String release = ready.getString("version");
        // Releases sit at files/fishjoy-v2-games/<game>/<version>, and a finished one carries a
        // .complete marker file.
        File directory = new File(RuntimeEnvironment.getApplication().getFilesDir(),
                "fishjoy-v2-games/38001/" + release);
        assertEquals(directory.getAbsolutePath(), ready.getString("directory"));
        assertTrue(new File(directory, ".complete").isFile());
        assertEquals("main();", read(new File(directory, "index.js")));
        assertEquals("{\"a\":1}", read(new File(directory, "res/a.json")));
        File wave = new File(directory, ".shared/14003/" + ready.getString("bbinWaveVersion") + "/" + WAVE);
        assertEquals("{}", read(new File(wave, "config.2f57b.json")));
        assertEquals("[1]", read(new File(wave, "import/09/092452bc5.7bc4a.json")));
        assertEquals("png", read(new File(wave, "native/69/69530d27-7f71-4f35-9e29-7483574bd5d8.02b90.png")));

        // Only a missing file is fetched again: a local file of the right size stays as it is.
        assertTrue(new File(directory, "res/a.json").delete());
        // main(); and local() are both 7 bytes, so this changed file passes the size check and
        // must survive the repair.
        Files.write(new File(directory, "index.js").toPath(), "local()".getBytes(StandardCharsets.UTF_8));
        assertTrue(FishjoyGameCache.prepare("38001"));
        // A repair ends with the same status, version included, as the first download.
        assertEquals(ready.toString(), finish().toString());
        assertEquals("{\"a\":1}", read(new File(directory, "res/a.json")));
        assertEquals("local()", read(new File(directory, "index.js")));
    }

    @Test
    public void fileChangedOnTheServerFailsAndLeavesNoVersion() throws Exception {
        // two(); is 6 bytes like one();, so the server's copy differs in content only, and the
        // download is expected to fail on it.
        write("10001/index.js", "two();");
        assertTrue(FishjoyGameCache.prepare("10001"));
        JSONObject failed = finish();
        assertEquals("failed", failed.getString("state"));
        File game = new File(RuntimeEnvironment.getApplication().getFilesDir(), "fishjoy-v2-games/10001");
        // A failed download leaves the game folder empty, with no partial version directory.
        assertEquals(0, game.list().length);
    }

    @Test
    public void cancelDuringDownloadEndsCancelled() throws Exception {
        assertTrue(FishjoyGameCache.prepare("10002"));
        // cancel names a game, and a game that is not downloading gives false.
        assertFalse(FishjoyGameCache.cancel("10001"));
        assertTrue(FishjoyGameCache.cancel("10002"));
        assertEquals("cancelled", finish().getString("state"));
    }

    @Test
    public void refusesBadIdsAndASecondPrepare() throws Exception {
        // A two-digit id is refused outright.
        assertFalse(FishjoyGameCache.prepare("12"));
        assertTrue(FishjoyGameCache.prepare("10002"));
        // While 10002 is still downloading, a second prepare is refused and the first one still
        // ends ready.
        assertFalse(FishjoyGameCache.prepare("38001"));
        assertEquals("ready", finish().getString("state"));
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
