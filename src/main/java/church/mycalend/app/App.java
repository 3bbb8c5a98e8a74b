/*
 * Application subclass that keeps itself in a static field in onCreate, so getAppContext returns a
 * Context without one being passed, then initializes AppMetricaHelper.
 */
package church.mycalend.app;

import android.app.Application;
import android.content.Context;

import church.mycalend.app.utils.AppMetricaHelper;

public class App extends Application {

    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        AppMetricaHelper.init(this);
    }

    public static Context getAppContext() {
        return appContext;
    }
}
