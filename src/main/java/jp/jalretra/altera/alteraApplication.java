/*
 * Application subclass that only runs the default onCreate.
 */
package jp.jalretra.altera;

import android.app.Application;

public class alteraApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
