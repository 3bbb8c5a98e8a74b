package stubs.ads;

import android.content.Context;
import android.util.Log;

/**
 * STAND-IN for the ad network that AdHelper shows ads from; the network itself is not rebuilt
 * here. It loads nothing from anywhere: a native ad is a placeholder that the day lists show as an
 * ad row, and an interstitial only logs that it was shown.
 */
public final class AdNetwork {

    private static final String TAG = "AdNetwork";

    private AdNetwork() {}

    public static NativeAd loadNativeAd(Context context) {
        return new NativeAd();
    }

    public static Interstitial loadInterstitial(Context context) {
        return new Interstitial();
    }

    public static final class NativeAd {
        public String getHeadline() {
            return "Реклама";
        }
    }

    public static final class Interstitial {
        public void show() {
            Log.d(TAG, "interstitial shown");
        }
    }
}
