/*
 * Tests MainActivity: its tabs and drawer entries, what each drawer entry starts, the timed rate
 * and ad-removal dialogs, and ad removal through billing. The dialogs keep their counters in the
 * "main" shared preferences, which the tests read and reset directly to make a dialog due again.
 * StandInStore supplies the products and purchases that billing sees. setUp empties StandInStore
 * and clears the AdHelper premium flag so that one test's purchase does not grant premium in the
 * next. tearDown lets background loads finish before the next test starts.
 */
package church.mycalend.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import church.mycalend.app.utils.AdHelper;
import church.mycalend.app.utils.RatingView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.StandInStore;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubs.host.SiteServer;

/** The main screen, the rate dialog and ad removal. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the preference file the dialogs write to, for example rateDone and
     * subDialogIteration.
     */
    private final SharedPreferences preferences = app.getSharedPreferences("main", Context.MODE_PRIVATE);
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        SiteServer.start();
        StandInStore.clear();
        AdHelper.getInstance().setPremium(false);
    }

    @After
    public void tearDown() throws InterruptedException {
        Support.settle();
    }

    /**
     * Each call builds and resumes a new MainActivity and replaces main. Later assertions and
     * dialog lookups therefore concern the newest instance.
     */
    private void launch() {
        main = Support.start(MainActivity.class, new Intent(app, MainActivity.class));
    }

    /**
     * The row is built through the adapter's getView with no recycled view and cast to TextView,
     * so every drawer row must be a plain TextView.
     */
    private String drawerText(int position) {
        ListView drawer = main.findViewById(R.id.menu_list);
        return ((TextView) drawer.getAdapter().getView(position, null, drawer)).getText().toString();
    }

    /**
     * The click passes the position as the item id too. The result is null when the entry starts
     * nothing, as for a month that only selects a tab. getNextStartedActivity removes the intent
     * it returns, so each tap sees only its own.
     */
    private Intent tapDrawer(int position) {
        ((ListView) main.findViewById(R.id.menu_list)).performItemClick(null, position, position);
        return shadowOf(main).getNextStartedActivity();
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /**
     * Idling after the click lets the dialog that follows, such as the star rating, be shown
     * before the caller looks for it.
     */
    private static void answerYes(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fails with a ClassCastException if the newest dialog is not an AlertDialog, for example the
     * rating dialog.
     */
    private static AlertDialog dialogSaying(String message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    private static void rate(Dialog dialog, int stars) {
        ((RatingView) dialog.findViewById(R.id.ratingBar)).setRating(stars);
        dialog.findViewById(R.id.rate_button).performClick();
    }

    /**
     * The drawer lists 18 entries. Positions 0 to 12 end with December, and after them come
     * favorites, mail, ad removal, privacy and settings. The tab bar has 13 tabs.
     */
    @Test
    public void tabsAndDrawerListTheSectionsAndTheDrawerOpensEachEntry() {
        launch();
        TabLayout tabs = main.findViewById(R.id.tabs);
        assertEquals(13, tabs.getTabCount());
        assertEquals("Сегодня", tabs.getTabAt(0).getText().toString());
        assertEquals(18, ((ListView) main.findViewById(R.id.menu_list)).getAdapter().getCount());
        assertEquals("Декабрь", drawerText(12));
        assertEquals("Избранное", drawerText(13));
        assertEquals("Отключить рекламу", drawerText(15));
        assertEquals("Настройки", drawerText(17));

        // Tapping drawer entry 3 starts nothing and selects tab 3, so the month entries map
        // straight onto tab positions.
        assertNull(tapDrawer(3));
        assertEquals(3, tabs.getSelectedTabPosition());
        assertEquals(FavoriteActivity.class.getName(), tapDrawer(13).getComponent().getClassName());
        // Entry 14 starts a chooser that wraps a mailto intent.
        Intent mail = tapDrawer(14);
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        assertEquals("mailto:developer@example.com", ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
        assertEquals(main.getString(R.string.privacy_url), tapDrawer(16).getDataString());
        assertEquals(SettingsActivity.class.getName(), tapDrawer(17).getComponent().getClassName());

        // Share also goes through a chooser. The shared text ends with the app's store id query.
        shadowOf(main).clickMenuItem(R.id.nav_share);
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("?id=church.mycalend.app"));
    }

    @Test
    public void theRateQuestionComesAfterTheDelayAndTheStarsDecide() {
        // The "did you like it" question appears within 5 minutes of a fresh launch. Answering yes
        // opens the star dialog.
        launch();
        idle(Duration.ofMinutes(5));
        answerYes(dialogSaying("Вам понравилось приложение?"));
        Dialog rating = ShadowDialog.getLatestDialog();

        // Zero stars leaves the dialog open. Three stars closes it, stores rateDone as 1 and opens
        // no store page.
        rate(rating, 0);
        assertTrue(rating.isShowing());
        rate(rating, 3);
        assertFalse(rating.isShowing());
        assertEquals(1, preferences.getInt("rateDone", 0));
        assertNull(shadowOf(main).getNextStartedActivity());

        // Resetting rateDone and the last-shown time makes the question due again, and this time
        // it comes within 30 seconds of launch. Five stars opens the store page instead.
        preferences.edit().putInt("rateDone", 0).putLong("lastTimeRateDialogShown", 0).apply();
        launch();
        idle(Duration.ofSeconds(30));
        answerYes(dialogSaying("Вам понравилось приложение?"));
        rate(ShadowDialog.getLatestDialog(), 5);
        assertEquals("market://details?id=church.mycalend.app", shadowOf(main).getNextStartedActivity().getDataString());

        // After a five-star answer a new launch shows no dialog within a minute: the newest dialog
        // is still the closed one from before.
        launch();
        idle(Duration.ofMinutes(1));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theSubscriptionOfferIsUnpaidHereAndStopsAfterItsThirdShowing() {
        // The offer appears within 7 minutes. With the store empty, yes grants no premium, and the
        // showing count is stored as 3.
        launch();
        idle(Duration.ofMinutes(7));
        AlertDialog offer = dialogSaying("Хотите отключить рекламу?");
        answerYes(offer);
        assertFalse(AdHelper.getInstance().isPremium());
        assertEquals(3, preferences.getInt("subDialogIteration", 0));

        // With the count set to 7 and the last-shown time at 0, the next launch stores
        // subDialogDone as 1 within 3 minutes and shows no new dialog, so the newest dialog is
        // still the earlier offer.
        preferences.edit().putLong("lastTimeSubDialogShown", 0).putInt("subDialogIteration", 7).apply();
        launch();
        idle(Duration.ofMinutes(3));
        assertEquals(1, preferences.getInt("subDialogDone", 0));
        assertSame(offer, ShadowDialog.getLatestDialog());
    }

    @Test
    public void onlyAPurchasedSubscriptionRemovesTheAdsAndItIsRestoredAtLaunch() throws Exception {
        String sku = app.getString(R.string.ad_remove_sku_id);
        StandInStore.addProduct(new SkuDetails(sku, BillingClient.SkuType.SUBS, "99 ₽"));
        // A pending purchase of the ad-removal SKU is not enough: tapping entry 15 leaves premium
        // off.
        StandInStore.addPurchase(new Purchase(sku, Purchase.PurchaseState.PENDING));
        launch();
        tapDrawer(15);
        assertFalse(AdHelper.getInstance().isPremium());

        // Once the store holds a purchased state for the SKU, the same tap grants premium and
        // shows the removed-ads toast.
        StandInStore.addPurchase(new Purchase(sku, Purchase.PurchaseState.PURCHASED));
        tapDrawer(15);
        assertTrue(AdHelper.getInstance().isPremium());
        assertEquals(app.getString(R.string.ad_is_removed), ShadowToast.getTextOfLatestToast());

        // With the flag cleared by hand, a new launch sets it again from the store's purchase, and
        // the ad-removal drawer entry shows empty text.
        AdHelper.getInstance().setPremium(false);
        launch();
        assertTrue(AdHelper.getInstance().isPremium());
        assertEquals("", drawerText(15));
        // The January list must reach 4 items and still hold 4 a second later, so a repeated load
        // must not add duplicate rows.
        RecyclerView january = main.findViewById(R.id.news_list);
        Support.idleUntil(() -> january.getAdapter().getItemCount() == 4);
        idle(Duration.ofSeconds(1));
        assertEquals(4, january.getAdapter().getItemCount());
    }
}
