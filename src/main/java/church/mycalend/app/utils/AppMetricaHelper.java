/*
 * Activates the AppMetrica analytics library with a config built from the API key in the app's
 * string resources; the class keeps no state of its own.
 */
package church.mycalend.app.utils;

import android.content.Context;

import church.mycalend.app.R;

import io.appmetrica.analytics.AppMetrica;
import io.appmetrica.analytics.AppMetricaConfig;

/**
 * Starts the analytics client with the app's key.
 */
public class AppMetricaHelper {

    public static void init(Context context) {
        AppMetrica.activate(context,
                AppMetricaConfig.newConfigBuilder(context.getString(R.string.appmetrica_api_key)).build());
    }
}
