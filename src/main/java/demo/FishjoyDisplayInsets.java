/*
 * Reports the game view's size and how far the display cutout's safe area reaches into each of its
 * edges, as one comma-separated string. attach clears the string and registers a recompute that
 * runs once posted and again after every global layout. snapshot returns the last stored string,
 * which stays empty below API 28 or before the first usable layout.
 */
package demo;

import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

/* 获取游戏视图相对系统安全区的物理像素内缩。 */
public final class FishjoyDisplayInsets {
    /**
     * Volatile so that a snapshot taken on another thread sees the string last written from the UI
     * thread.
     */
    private static volatile String value = "";

    private FishjoyDisplayInsets() {}

    /* 返回宽,高,左,右,上,下；凹口不重叠时四边内缩均为 0。 */
    public static String snapshot() { return value; }

    static void attach(View decor, View game) {
        value = "";
        if (Build.VERSION.SDK_INT < 28) return;
        int[] decorXY = new int[2];
        int[] gameXY = new int[2];
        Runnable publish = () -> {
            int w = game.getWidth();
            int h = game.getHeight();
            // Runs before layout or after detach are skipped, and the previous string is kept.
            if (w <= 0 || h <= 0 || !game.isAttachedToWindow()) return;
            WindowInsets root = decor.getRootWindowInsets();
            DisplayCutout cutout = root == null ? null : root.getDisplayCutout();
            int left = 0;
            int right = 0;
            int top = 0;
            int bottom = 0;
            if (cutout != null) {
                decor.getLocationInWindow(decorXY);
                game.getLocationInWindow(gameXY);
                int gameX = gameXY[0] - decorXY[0];
                int gameY = gameXY[1] - decorXY[1];
                // Each edge is the cutout's safe inset minus the gap between the game view and
                // that edge of the decor, floored at 0. For example, a safe left inset of 80 with
                // the game at x 30 gives 50.
                left = Math.max(0, cutout.getSafeInsetLeft() - gameX);
                right = Math.max(0, cutout.getSafeInsetRight()
                        - (decor.getWidth() - gameX - w));
                top = Math.max(0, cutout.getSafeInsetTop() - gameY);
                bottom = Math.max(0, cutout.getSafeInsetBottom()
                        - (decor.getHeight() - gameY - h));
            }
            value = w + "," + h + "," + left + "," + right + "," + top + "," + bottom;
        };
        game.getViewTreeObserver().addOnGlobalLayoutListener(publish::run);
        // The posted run covers a layout that already finished before the listener was added.
        game.post(publish);
    }
}
