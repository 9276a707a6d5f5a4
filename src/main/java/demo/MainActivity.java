/*
 * Builds the screen around one game view and routes three lifecycle events to helpers: inset
 * tracking once the view is set, picker results ahead of the default handling, and audio shutdown
 * on destroy.
 */
package demo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import eldetia.game.browser.GameView;
import eldetia.game.browser.LayaMediaPicker;

/* 游戏主界面：显示游戏视图，并转交安全区、媒体选择结果和音频释放。 */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View gameView = new GameView(this);
        setContentView(gameView);
        // Runs after setContentView, so the view is already in the window; its width and height
        // come back later through FishjoyDisplayInsets.snapshot.
        FishjoyDisplayInsets.attach(getWindow().getDecorView(), gameView);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The picker answers true for a result it takes, and only the remaining results reach the
        // default handler.
        if (!LayaMediaPicker.handleActivityResult(this, requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        FishjoyLocalAudio.stopAll();
        super.onDestroy();
    }
}
