/*
 * Passes the application to each Fishjoy helper's init in onCreate, so FishjoyRememberedLogin and
 * the others have a context before any later call uses them.
 */
package demo;

import android.app.Application;
import android.content.Context;

public class LayaApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // 初始化
        FishjoyGameCache.init(this);
        FishjoyHttp.init(this);
        FishjoyLocalAudio.init(this);
        FishjoyFcHelp.init(this);
        FishjoyRememberedLogin.init(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }
}
