/*
 * Logs the message instead of calling into the engine.
 */
package eldetia.game.browser;

import android.util.Log;

/**
 * Stand-in for the game engine's native bridge, which is not rebuilt here. Where the engine would
 * deliver a message to the script that waits on the handle, this logs it under the tag "ConchJNI"
 * as "handle message", so a run can read it.
 */
public final class ConchJNI {
    private ConchJNI() {}

    public static void handleAsyncMessageMethodNative(long handle, String message) {
        Log.i("ConchJNI", handle + " " + message);
    }
}
