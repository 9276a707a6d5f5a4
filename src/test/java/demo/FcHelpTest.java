/*
 * Checks that help pages of game 21008 are read from a zip inside the APK assets. It also checks
 * that readPng serves the same page from a downloaded release only while that release is marked
 * complete and named exactly. The second test copies the APK's archive into the server's game
 * folder, so the download holds identical bytes.
 */
package demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.FishjoyServers;

/** Help images of game 21008, from the APK and from a downloaded copy. */
@RunWith(RobolectricTestRunner.class)
public class FcHelpTest {
    private static final String ARCHIVE =
            "migration/fc/21008/assets/resources/native/6a/6aabc1e9-3d29-44de-b117-852e63b6d97a.7a38f.zip";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsAllowedPagesFromTheApkArchive() {
        byte[] png = Base64.decode(FishjoyFcHelp.readAssetPng("page_00_00.png"), Base64.NO_WRAP);
        // A PNG stores width and height as big-endian ints at bytes 16 and 20, so this page
        // decodes as 480x270.
        assertEquals(480, ByteBuffer.wrap(png).getInt(16));
        assertEquals(270, ByteBuffer.wrap(png).getInt(20));
        // A page name outside the allowed set, or one that climbs out of the folder, gives an
        // empty string rather than an error.
        assertEquals("", FishjoyFcHelp.readAssetPng("page_02_02.png"));
        assertEquals("", FishjoyFcHelp.readAssetPng("../x.png"));
    }

    @Test
    public void readsPagesFromTheDownloadedGameOnly() throws Exception {
        File archive = new File(folder.getRoot(), "games/21008/" + ARCHIVE);
        assertTrue(archive.getParentFile().mkdirs());
        try (InputStream input = RuntimeEnvironment.getApplication().getAssets().open("fishjoy-games/files/" + ARCHIVE)) {
            Files.copy(input, archive.toPath());
        }
        FishjoyServers servers = FishjoyServers.start(new File(folder.getRoot(), "games"));
        JSONObject ready;
        try {
            assertTrue(FishjoyGameCache.prepare("21008"));
            // Reuses the polling helper from GameCacheTest, so the servers are stopped only after
            // the download has settled.
            ready = GameCacheTest.finish();
        } finally {
            servers.stop();
        }
        String release = ready.getString("version");
        assertEquals(FishjoyFcHelp.readAssetPng("page_04_05.png"), FishjoyFcHelp.readPng(release, "page_04_05.png"));
        assertTrue(FishjoyFcHelp.readPng(release, "page_04_05.png").length() > 0);
        // The version is matched case-sensitively, so the upper-cased name finds nothing.
        assertEquals("", FishjoyFcHelp.readPng(release.toUpperCase(), "page_04_05.png"));
        // Without the .complete marker, the same release no longer serves pages.
        assertTrue(new File(ready.getString("directory"), ".complete").delete());
        assertEquals("", FishjoyFcHelp.readPng(release, "page_04_05.png"));
    }
}
