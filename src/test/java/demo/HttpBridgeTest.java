/*
 * Exercises the file exchange of FishjoyHttp. A request is written as <id>.req JSON in its
 * directory, and start(id) sends it. status(id) reads pending until it settles to ready or an
 * error code, and the reply stays in <id>.res until release(id). The test server replies with an
 * echo of the path, authorization and body it got.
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

import standin.FishjoyServers;

/** The file-based HTTP bridge against the account server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HttpBridgeTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private FishjoyServers servers;

    @Before
    public void startServers() throws Exception {
        servers = FishjoyServers.start(folder.newFolder("games"));
    }

    @After
    public void stopServers() {
        if (servers != null) servers.stop();
    }

    /**
     * The request file must exist before start, because start is given only the id; the loop then
     * polls every 20 ms for up to 30 s.
     */
    private static String run(String id, String path) throws Exception {
        JSONObject request = new JSONObject().put("path", path)
                .put("authorization", "Bearer token-1").put("body", "{\"account\":\"ann\"}");
        Files.write(new File(FishjoyHttp.directory(), id + ".req").toPath(),
                request.toString().getBytes(StandardCharsets.UTF_8));
        assertTrue(FishjoyHttp.start(id));
        long end = System.currentTimeMillis() + 30000;
        while (FishjoyHttp.status(id).equals("pending") && System.currentTimeMillis() < end) Thread.sleep(20);
        return FishjoyHttp.status(id);
    }

    @Test
    public void postsRequestAndLeavesReplyUntilReleased() throws Exception {
        // Ids are 32 hex digits, and each test changes the first digit, so no two tests share
        // files.
        String id = "0123456789abcdef0123456789abcdef";
        assertEquals("ready", run(id, "/api/v3/login"));
        File response = new File(FishjoyHttp.directory(), id + ".res");
        JSONObject reply = new JSONObject(GameCacheTest.read(response));
        assertEquals(200, reply.getInt("status"));
        JSONObject echo = new JSONObject(reply.getString("body"));
        assertEquals("/api/v3/login", echo.getString("path"));
        assertEquals("Bearer token-1", echo.getString("authorization"));
        assertEquals("{\"account\":\"ann\"}", echo.getString("body"));
        // Once sent, the request file is gone, while the reply file stays until release.
        assertFalse(new File(FishjoyHttp.directory(), id + ".req").exists());

        FishjoyHttp.release(id);
        assertFalse(response.exists());
        // After release the id is unknown, and status gives an empty string.
        assertEquals("", FishjoyHttp.status(id));
    }

    @Test
    public void pathOutsideTheListFailsTheRequest() throws Exception {
        // A path outside the allowed list ends as REQUEST_FAILED rather than ready.
        assertEquals("REQUEST_FAILED", run("1123456789abcdef0123456789abcdef", "/api/v3/admin"));
    }

    @Test
    public void serverDownIsANetworkError() throws Exception {
        // With nothing listening the send cannot connect, which reads as NETWORK_ERROR; servers is
        // set to null so stopServers skips a second stop.
        servers.stop();
        servers = null;
        assertEquals("NETWORK_ERROR", run("2123456789abcdef0123456789abcdef", "/api/v3/me"));
    }
}
