/*
 * Checks start-up effects that the other tests rely on. The Application named in the manifest
 * creates the HTTP bridge folder, the game view reports its laid-out size with zero insets, and
 * the random-byte helper enforces limits on the count it is given.
 */
package demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The app as Android starts it from the manifest: the Application, then the game screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void applicationSetsUpHelpers() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof LayaApplication);
        assertEquals(new File(app.getCacheDir(), "fishjoy-http").getAbsolutePath(), FishjoyHttp.directory());
        assertTrue(new File(FishjoyHttp.directory()).isDirectory());
    }

    @Test
    public void mainActivityPublishesGameViewInsets() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs pending main-thread work so that layout is done before the view's size is read.
        ShadowLooper.idleMainLooper();
        View game = ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(game.getWidth() > 0 && game.getHeight() > 0);
        // The snapshot is width,height followed by four insets, and all four are zero in
        // Robolectric's default window.
        assertEquals(game.getWidth() + "," + game.getHeight() + ",0,0,0,0", FishjoyDisplayInsets.snapshot());
    }

    @Test
    public void randomBytesGivesHexOfTheAskedLength() {
        String first = FishjoyGameCache.randomBytes("16");
        assertTrue(first, first.matches("[0-9a-f]{32}"));
        // A count of 16 bytes gives 32 hex digits, and two calls differ, so each value is a fresh
        // draw.
        assertNotEquals(first, FishjoyGameCache.randomBytes("16"));
        // The count is parsed from a string: 0 and 65537 fall outside the accepted range, and text
        // that is not a number fails while parsing.
        assertThrows(IllegalArgumentException.class, () -> FishjoyGameCache.randomBytes("0"));
        assertThrows(IllegalArgumentException.class, () -> FishjoyGameCache.randomBytes("65537"));
        assertThrows(NumberFormatException.class, () -> FishjoyGameCache.randomBytes("x"));
    }
}
