/*
 * Process-wide singleton that holds the premium flag, the application context and a preloaded
 * interstitial. init must run before ads are inserted, because native ads are loaded with the
 * context it stores. The premium flag is checked on every call, so turning premium on stops later
 * ads but leaves ads already inserted in a list.
 */
package church.mycalend.app.utils;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;

import stubs.ads.AdNetwork;

/**
 * The app's ads: ad entries between the days of a list and an interstitial on the main screen.
 * A premium user, one who bought ad removal, gets neither; premium lasts while the process does.
 */
public class AdHelper {

    /** An ad entry follows every this many days, when more days follow it. */
    private static final int DAYS_BETWEEN_ADS = 3;

    private static AdHelper instance;

    private boolean premium = false;
    private Context context;
    private AdNetwork.Interstitial interstitial;

    public static AdHelper getInstance() {
        if (instance == null) {
            instance = new AdHelper();
        }

        return instance;
    }

    public void init(Activity activity) {
        // Keeps the application context, so the singleton holds on to no activity.
        context = activity.getApplicationContext();
        interstitial = AdNetwork.loadInterstitial(context);
    }

    public boolean isPremium() {
        return premium;
    }

    public void setPremium(boolean premium) {
        this.premium = premium;
    }

    public void insertAdsInListItems(ArrayList<Object> items) {
        if (premium) {
            return;
        }
        // The index steps by DAYS_BETWEEN_ADS + 1 to skip the ad just inserted, and the list size
        // is read again on every pass. With four days, i=3 inserts an ad before the fourth day
        // (size 5), and then i=7 ends the loop, giving day, day, day, ad, day. With exactly three
        // days no ad is added.
        for (int i = DAYS_BETWEEN_ADS; i < items.size(); i += DAYS_BETWEEN_ADS + 1) {
            items.add(i, AdNetwork.loadNativeAd(context));
        }
    }

    public void showInterstitialAd() {
        // The interstitial is null until init has run.
        if (!premium && interstitial != null) {
            interstitial.show();
        }
    }
}
