/*
 * getInstance is synchronized, so only one instance is ever created and only one fetch is started.
 * The constructor initializes Firebase with App's context, so that context must already be
 * available when the instance is first requested. isComplete lets a caller tell whether the fetch
 * is over before reading values through getValue with the RCParams keys.
 */
package church.mycalend.app.utils;

import church.mycalend.app.App;

import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Remote config: the onboarding's subscription screen and product ids. Creating the instance
 * sets the in-app defaults, then starts the fetch; isComplete turns true once the fetch has
 * ended, failed or not. Until a fetch has succeeded the in-app defaults stand.
 */
public class RemoteConfigService {

    public static class RCParams {
        public static final String RC_SUB_SCREEN_TYPE_KEY = "sub_screen_type";
        public static final String RC_MONTH_SUB_KEY = "month_sub_sku";
        public static final String RC_YEAR_SUB_KEY = "year_sub_sku";
    }

    private static RemoteConfigService instance;

    private final FirebaseRemoteConfig remoteConfig;
    /**
     * volatile, so a read from any thread sees the completion listener's write.
     */
    private volatile boolean complete = false;

    public static synchronized RemoteConfigService getInstance() {
        if (instance == null) {
            instance = new RemoteConfigService();
        }

        return instance;
    }

    private RemoteConfigService() {
        FirebaseApp.initializeApp(App.getAppContext());
        remoteConfig = FirebaseRemoteConfig.getInstance();

        Map<String, Object> defaults = new HashMap<>();
        defaults.put(RCParams.RC_SUB_SCREEN_TYPE_KEY, "1");
        defaults.put(RCParams.RC_MONTH_SUB_KEY, "month_subscription");
        defaults.put(RCParams.RC_YEAR_SUB_KEY, "year_subscription");
        // The fetch is chained after the defaults task, so the defaults are in place before
        // fetched values are activated; the listener sets complete on success and on failure
        // alike.
        remoteConfig.setDefaultsAsync(defaults)
                .continueWithTask(defaultsSet -> remoteConfig.fetchAndActivate())
                .addOnCompleteListener(task -> complete = true);
    }

    public boolean isComplete() {
        return complete;
    }

    public String getValue(String key) {
        // Returns the fetched value if one was activated, otherwise the default set in the
        // constructor.
        return remoteConfig.getString(key);
    }
}
