/*
 * Tests OnboardActivity's screens, which are found by view tags (onboard_1 to onboard_4, or
 * onboard_4_1) under onboard_root. Remote config's screen type decides which fourth screen
 * appears. start() waits for RemoteConfigService to complete before opening onboarding, because
 * the fourth screen depends on its values. StandInStore and the premium flag are reset per test.
 * The screen-type test changes Firebase's in-app defaults and restores type "1" in a finally block
 * so that later tests see the usual layout.
 */
package church.mycalend.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import church.mycalend.app.utils.AdHelper;
import church.mycalend.app.utils.RemoteConfigService;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.StandInStore;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** Onboarding and its subscription screens. */
@RunWith(RobolectricTestRunner.class)
public class OnboardActivityTest {

    /**
     * Replaced by each start(). All the lookup helpers read from it.
     */
    private OnboardActivity onboard;

    @Before
    public void setUp() {
        StandInStore.clear();
        AdHelper.getInstance().setPremium(false);
    }

    /** Starts onboarding once remote config is complete, as the splash does. */
    private void start() throws InterruptedException {
        Support.idleUntil(RemoteConfigService.getInstance()::isComplete);
        onboard = Support.start(OnboardActivity.class, new Intent(RuntimeEnvironment.getApplication(), OnboardActivity.class));
    }

    /**
     * findViewWithTag gives null when that screen is not in the hierarchy, which the second test
     * uses to check that screen two has appeared.
     */
    private View screen(String tag) {
        return onboard.findViewById(R.id.onboard_root).findViewWithTag(tag);
    }

    private void tap(String tag, int id) {
        screen(tag).findViewById(id).performClick();
    }

    /**
     * Each step looks up the next tag, so the screens must appear in order 1, 2, 3. A missing one
     * fails with a NullPointerException.
     */
    private void walkToScreenFour() {
        tap("onboard_1", R.id.onboard_button_next);
        tap("onboard_2", R.id.onboard_button_next);
        tap("onboard_3", R.id.onboard_button_next);
    }

    /**
     * Removes the intent it returns, so each call reports only activities started since the
     * previous call.
     */
    private String startedActivity() {
        Intent next = shadowOf(onboard).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void nextWalksTheScreensBackDoesNothingAndCloseOpensTheMainScreen() throws Exception {
        start();
        assertTrue(Support.texts(screen("onboard_1")).contains("Православный календарь"));
        tap("onboard_1", R.id.onboard_button_next);
        assertNotNull(screen("onboard_2"));

        // Back is ignored: the activity does not finish and stays on the current screen.
        onboard.onBackPressed();
        assertFalse(onboard.isFinishing());

        tap("onboard_2", R.id.onboard_button_close);
        assertEquals(MainActivity.class.getName(), startedActivity());
        assertTrue(onboard.isFinishing());
    }

    @Test
    public void screenFourOffersAFreeOrAPaidChoiceAndThePaidOneIsUnpaidHere() throws Exception {
        start();
        walkToScreenFour();
        View four = screen("onboard_4");
        TextView next = four.findViewById(R.id.onboard_button_next);
        // The store is empty here, so the price text shown is a fixed value rather than a store
        // price.
        assertEquals("2.99$ в месяц", ((TextView) four.findViewById(R.id.onboard_sub_price)).getText().toString());

        // Choosing the paid option relabels the button. With no product to buy, Next then starts
        // nothing, does not finish and grants no premium.
        tap("onboard_4", R.id.onboard_sub_trigger);
        assertEquals(onboard.getString(R.string.onboard_btn), next.getText().toString());
        next.performClick();
        assertNull(startedActivity());
        assertFalse(onboard.isFinishing());
        assertFalse(AdHelper.getInstance().isPremium());

        // Choosing free relabels the button again, shows only the first block and lets Next open
        // the main screen.
        tap("onboard_4", R.id.onboard_free_trigger);
        assertEquals(onboard.getString(R.string.onboard_btn_free), next.getText().toString());
        assertEquals(View.VISIBLE, four.findViewById(R.id.sub_block_1).getVisibility());
        assertEquals(View.GONE, four.findViewById(R.id.sub_block_2).getVisibility());
        next.performClick();
        assertEquals(MainActivity.class.getName(), startedActivity());
    }

    @Test
    public void anotherScreenTypeOffersMonthOrYearAtTheStorePrices() throws Exception {
        // The current SKU ids are read first so that setDefaults keeps them and changes only the
        // screen type.
        RemoteConfigService config = RemoteConfigService.getInstance();
        Support.idleUntil(config::isComplete);
        String month = config.getValue(RemoteConfigService.RCParams.RC_MONTH_SUB_KEY);
        String year = config.getValue(RemoteConfigService.RCParams.RC_YEAR_SUB_KEY);
        setDefaults("2", month, year);
        try {
            StandInStore.addProduct(new SkuDetails(month, BillingClient.SkuType.SUBS, "199 ₽"));
            StandInStore.addProduct(new SkuDetails(year, BillingClient.SkuType.SUBS, "999 ₽"));
            // Only the month SKU is already purchased, and both SKUs carry store prices.
            StandInStore.addPurchase(new Purchase(month, Purchase.PurchaseState.PURCHASED));
            start();
            walkToScreenFour();
            View four = screen("onboard_4_1");
            assertTrue(Support.texts(four).containsAll(Arrays.asList("199 ₽ в месяц", "999 ₽ в год")));

            // Selection is kept in the option views' tags. The seven-days choice ends in nothing
            // started and no premium.
            tap("onboard_4_1", R.id.onboard_seven_days_sub);
            assertEquals("selected", four.findViewById(R.id.onboard_seven_days_sub).getTag());
            assertEquals("unselected", four.findViewById(R.id.onboard_three_days_sub).getTag());
            tap("onboard_4_1", R.id.onboard_button_next);
            assertNull(startedActivity());
            assertFalse(AdHelper.getInstance().isPremium());

            // The three-days choice, with the month SKU purchased, grants premium and opens the
            // main screen.
            tap("onboard_4_1", R.id.onboard_three_days_sub);
            tap("onboard_4_1", R.id.onboard_button_next);
            assertTrue(AdHelper.getInstance().isPremium());
            assertEquals(MainActivity.class.getName(), startedActivity());
        } finally {
            // Runs even when an assertion fails, so later tests in the same JVM get type "1" back.
            setDefaults("1", month, year);
        }
    }

    /** Sets remote config's in-app defaults, which stand here, as the app's own would be. */
    private static void setDefaults(String screenType, String month, String year) throws InterruptedException {
        Map<String, Object> defaults = new HashMap<>();
        defaults.put(RemoteConfigService.RCParams.RC_SUB_SCREEN_TYPE_KEY, screenType);
        defaults.put(RemoteConfigService.RCParams.RC_MONTH_SUB_KEY, month);
        defaults.put(RemoteConfigService.RCParams.RC_YEAR_SUB_KEY, year);
        // idleUntil waits for the Task to complete, so the defaults are in place before onboarding
        // reads them. If it does not complete within about 40 seconds, the wait gives up silently.
        Task<Void> task = FirebaseRemoteConfig.getInstance().setDefaultsAsync(defaults);
        Support.idleUntil(task::isComplete);
    }
}
