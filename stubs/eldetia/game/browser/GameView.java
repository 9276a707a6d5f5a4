/*
 * Draws only a black background, and no engine runs.
 */
package eldetia.game.browser;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

/**
 * Stand-in for the game engine's render view, which is not rebuilt here: a plain black view that
 * takes the place where the engine draws the game.
 */
public class GameView extends View {
    public GameView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
    }
}
