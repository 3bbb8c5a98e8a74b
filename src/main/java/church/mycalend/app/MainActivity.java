/*
 * Builds the app's main screen: a tabbed pager of parsed calendar sections, plus a navigation
 * drawer listing those sections and five fixed actions, and runs the Play Billing subscription
 * that removes ads. onCreate reads the launch and prompt state from the "main" preferences and
 * connects the billing client. It then builds the drawer and pager from ParserService's menu items
 * and schedules delayed rate and remove-ads prompts. Billing results set AdHelper's premium flag,
 * which the drawer label, the remove-ads prompt and the drawer's billing entry all check.
 * querySkuDetails fills mSkuDetailsMap, which launchBilling reads, so a purchase flow relies on
 * that asynchronous query having returned first.
 */
package church.mycalend.app;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import church.mycalend.app.adapter.MenuItemsAdapter;
import church.mycalend.app.parser.ParserService;
import church.mycalend.app.ui.main.SectionsPagerAdapter;
import church.mycalend.app.utils.AdHelper;
import church.mycalend.app.utils.RatingView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends AppCompatActivity {

    private DrawerLayout drawer;

    private TabLayout tabs;
    private ActionBarDrawerToggle drawerToggle;
    private MenuItem[] menuItems;
    private BillingClient mBillingClient;
    /**
     * Subscription details keyed by SKU id; filled asynchronously by querySkuDetails after the
     * billing connection succeeds and read by launchBilling.
     */
    private Map<String, SkuDetails> mSkuDetailsMap = new HashMap<>();
    android.view.MenuItem searchItem;
    String searchText;

    /**
     * Prompt scheduling state, loaded from and written back to the "main" preferences in onCreate;
     * the two done flags are stored as ints where any nonzero value means true.
     */
    boolean isFirstLaunch = true;
    boolean isRateDialogAvailable = false;
    boolean isSubDialogAvailable = false;
    long lastTimeRateDialogShown = 0;
    long lastTimeSubDialogShown = 0;
    boolean rateDone = true;
    boolean subDialogDone = true;
    int subDialogIteration = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        SharedPreferences preferences = getSharedPreferences("main", Context.MODE_PRIVATE);

        // Only a stored launchCount of 0, or a missing key, counts as the first launch; the write
        // below stores 1 on every start, so every later start reads false.
        isFirstLaunch = preferences.getInt("launchCount", 0) == 0;

        // On the first launch both timestamps are set to now and both prompts are made available
        // at once, without the elapsed-time checks below.
        if (isFirstLaunch) {
            preferences.edit().putLong("lastTimeRateDialogShown", new Date().getTime()).apply();
            preferences.edit().putLong("lastTimeSubDialogShown", new Date().getTime()).apply();
            preferences.edit().putInt("subDialogIteration", 1).apply();
            isSubDialogAvailable = true;
            isRateDialogAvailable = true;
        }

        preferences.edit().putInt("launchCount", 1).apply();

        lastTimeRateDialogShown = preferences.getLong("lastTimeRateDialogShown", 0);
        lastTimeSubDialogShown = preferences.getLong("lastTimeSubDialogShown", 0);
        rateDone = preferences.getInt("rateDone", 0) != 0;
        subDialogDone = preferences.getInt("subDialogDone", 0) != 0;
        subDialogIteration = preferences.getInt("subDialogIteration", 1);

        // The rate prompt becomes available once the stored timestamp plus 300 * 24 * 3600 =
        // 25,920,000 is below the current Date time in milliseconds, and only while the user has
        // not rated.
        if (!rateDone && lastTimeRateDialogShown + 300 * 24 * 3600 < new Date().getTime()) {
            isRateDialogAvailable = true;
        }

        // The wait grows with subDialogIteration as 100 * iteration * 86400, e.g. 8,640,000 for
        // iteration 1 and 25,920,000 for iteration 3. The iteration advances by 2 each time the
        // prompt is shown (1, 3, 5, 7). At 7, subDialogDone is set and saved, which also stops
        // this launch's prompt, because scheduling requires subDialogDone to be false.
        if (!subDialogDone && lastTimeSubDialogShown + 100 * subDialogIteration * 86400 < new Date().getTime()) {
            if (subDialogIteration > 5) {
                Log.d("SUB DIALOG", "subDialogDone = true");
                subDialogDone = true;
                preferences.edit().putInt("subDialogDone", 1).apply();
            }
            Log.d("SUB DIALOG", "isSubDialogAvailable = true");
            isSubDialogAvailable = true;
        }

        drawer = findViewById(R.id.drawer_layout);
        // Handles purchase updates from a billing flow. The first purchased ad-removal item turns
        // on premium and marks the remove-ads prompt done for this session only, since that flag
        // is not saved to preferences here.
        mBillingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(
                (billingResult, purchases) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                        for (Purchase purchase : purchases) {
                            if (isAdRemovePurchase(purchase)) {
                                AdHelper.getInstance().setPremium(true);
                                subDialogDone = true;
                                Toast.makeText(this, getString(R.string.ad_is_removed), Toast.LENGTH_SHORT).show();
                                break;
                            }
                        }
                    }
                }).build();

        // Once connected, SKU details are requested and existing subscriptions restore the premium
        // flag; the disconnect callback is empty, so no reconnect is attempted.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    querySkuDetails();

                    List<Purchase> purchases = queryPurchases();

                    for (int i = 0; i < purchases.size(); i++) {
                        if (isAdRemovePurchase(purchases.get(i))) {
                            AdHelper.getInstance().setPremium(true);
                        }
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });

        // The drawer callbacks are empty overrides; the toggle ties the toolbar's drawer icon to
        // the drawer and is synced after the pager is set up.
        if (drawerToggle == null) {
            drawerToggle = new ActionBarDrawerToggle(
                    this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
                public void onDrawerClosed(View view) {
                }

                public void onDrawerOpened(View drawerView) {
                }

                public void onDrawerSlide(View v, float slideOffset) {
                }

                @Override
                public void onDrawerStateChanged(int newState) {
                }
            };
            drawer.addDrawerListener(drawerToggle);
        }

        menuItems = ParserService.getInstance().getMenuItems();

        ListView menuList = findViewById(R.id.menu_list);
        // Parsed sections followed by five fixed entries
        MenuItem[] drawerItems = new MenuItem[menuItems.length + 5];
        // Copies each non-null parsed item into the matching leading slot; null entries, and the
        // five trailing slots, stay null until filled below.
        for (int i = drawerItems.length - 1; i >= 0; i--) {
            if (menuItems.length > i && menuItems[i] != null) {
                drawerItems[i] = new MenuItem(menuItems[i]);
            }
        }
        // The fixed entries sit at menuItems.length + 0..4, while selectItem matches positions 13
        // to 17, so the two agree only when the parser returns 13 sections.
        drawerItems[menuItems.length] = new MenuItem(14, getString(R.string.menu_fav), "", "");
        drawerItems[menuItems.length + 1] = new MenuItem(15, getString(R.string.menu_send_mail), "", "");
        // For premium users the remove-ads entry keeps its slot but gets an empty label, so the
        // positions of the later entries do not shift.
        drawerItems[menuItems.length + 2] = new MenuItem(16, AdHelper.getInstance().isPremium() ? "" : getString(R.string.menu_disable_ad), "", "");
        drawerItems[menuItems.length + 3] = new MenuItem(17, getString(R.string.menu_policy), "", "");
        drawerItems[menuItems.length + 4] = new MenuItem(18, "Настройки", "", "");

        MenuItemsAdapter adapter = new MenuItemsAdapter(this, R.layout.menu_list_item, drawerItems);
        menuList.setAdapter(adapter);
        menuList.setOnItemClickListener((parent, view, position, id) -> {
            selectItem(position);
        });

        // Pager tabs come from the same parsed array, so tab index i corresponds to drawer
        // position i for the parsed sections.
        SectionsPagerAdapter sectionsPagerAdapter = new SectionsPagerAdapter(this, getSupportFragmentManager(), menuItems);

        ViewPager viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(sectionsPagerAdapter);
        tabs = findViewById(R.id.tabs);
        tabs.setupWithViewPager(viewPager);
        drawerToggle.syncState();
        // The rate question is posted after 5 * 60 * 1000 = 300,000 ms on the first launch, or
        // 30,000 ms otherwise. The shown time is saved as soon as the dialog appears, whichever
        // button is chosen, which restarts the wait.
        if (isRateDialogAvailable) {
            // The Handler is created on the main thread in onCreate; any exception while building
            // or showing the dialog is only printed.
            new Handler().postDelayed(() -> {
                runOnUiThread(() -> {
                    try {
                        DialogInterface.OnClickListener dialogListener = (dialog, which) -> {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                showRateDialog();
                            }
                            dialog.dismiss();
                        };

                        new AlertDialog.Builder(this)
                                .setMessage("Вам понравилось приложение?")
                                .setPositiveButton("Да", dialogListener)
                                .setNegativeButton("Нет", dialogListener)
                                .show();
                        preferences.edit().putLong("lastTimeRateDialogShown", new Date().getTime()).apply();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });

            }, isFirstLaunch ? 5 * 60 * 1000 : 30 * 1000);

        }
        // The remove-ads question needs availability, the prompt not yet done, and no premium; it
        // waits 420,000 ms on the first launch or 180,000 ms otherwise. Premium is checked again
        // on Yes because a purchase may have completed during the delay.
        if (isSubDialogAvailable && !subDialogDone && !AdHelper.getInstance().isPremium()) {
            new Handler().postDelayed(() -> {
                runOnUiThread(() -> {
                    try {
                        DialogInterface.OnClickListener dialogListener = (dialog, which) -> {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                if (!AdHelper.getInstance().isPremium()) {
                                    launchBilling(getString(R.string.ad_remove_sku_id));
                                }
                            }
                            dialog.dismiss();
                        };

                        new AlertDialog.Builder(this)
                                .setMessage("Хотите отключить рекламу?")
                                .setPositiveButton("Да", dialogListener)
                                .setNegativeButton("Нет", dialogListener)
                                .show();
                        preferences.edit().putLong("lastTimeSubDialogShown", new Date().getTime()).apply();
                        // Uses the iteration read at startup, so the next launch computes its wait
                        // from iteration + 2.
                        preferences.edit().putInt("subDialogIteration", subDialogIteration + 2).apply();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });

            }, isFirstLaunch ? 7 * 60 * 1000 : 3 * 60 * 1000);

        }
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Requests the interstitial after onCreate's setup has completed.
        AdHelper.getInstance().showInterstitialAd();
    }

    /**
     * Positions 13 to 17 are the fixed entries (favorites, mail, remove ads, privacy, settings);
     * any other position selects the tab with the same index if it exists. The drawer is closed in
     * every case.
     */
    private void selectItem(int position) {

        if (position == 13) {
            startActivity(new Intent(this, FavoriteActivity.class));
        } else if (position == 14) {
            String uriText = "mailto:" + getString(R.string.developer_mail);
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse(uriText));
            // The mailto chooser is tried first; if no activity handles it, a plain SEND carrying
            // the address as EXTRA_EMAIL is offered instead.
            try {
                startActivity(Intent.createChooser(intent, getString(R.string.menu_send_mail)));
            } catch (ActivityNotFoundException ex) {
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/html");
                emailIntent.putExtra(Intent.EXTRA_EMAIL,
                        new String[]{getString(R.string.developer_mail)});
                startActivity(Intent.createChooser(emailIntent, getString(R.string.menu_send_mail)));
            }
        } else if (position == 15) {
            // Premium users get no billing flow, matching the empty label given to this entry.
            if (!AdHelper.getInstance().isPremium()) {
                launchBilling(getString(R.string.ad_remove_sku_id));
            }
        } else if (position == 16) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_url))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else if (position == 17) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else {
            TabLayout.Tab tab = tabs.getTabAt(position);
            if (tab != null) {
                tabs.setScrollPosition(position, 0f, true);
                tab.select();
            }
        }
        drawer.closeDrawer(GravityCompat.START);
    }


    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        int id = item.getItemId();

        // Only the share item is handled here; every item, whether shared or not, is still passed
        // to the superclass.
        if (id == R.id.nav_share) {
            String shareBody = "Церковный календарь - https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName();
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
            sharingIntent.setType("message/rfc822");
            startActivity(Intent.createChooser(sharingIntent, ""));
        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Requests details for the single ad-removal subscription. Results arrive on a callback and
     * are stored by SKU id; a failed query leaves the map unchanged.
     */
    private void querySkuDetails() {
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        List<String> skuList = new ArrayList<>();
        skuList.add(getString(R.string.ad_remove_sku_id));
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);

        mBillingClient.querySkuDetailsAsync(params.build(),
                (billingResult, skuDetailsList) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK &&
                            skuDetailsList != null) {
                        for (SkuDetails skuDetails : skuDetailsList) {
                            mSkuDetailsMap.put(skuDetails.getSku(), skuDetails);
                        }
                    }
                }
        );
    }

    /**
     * True only for a non-null purchase in the PURCHASED state whose SKU list contains the
     * ad-removal id; pending purchases return false.
     */
    private boolean isAdRemovePurchase(Purchase purchase) {
        if (purchase == null || purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            return false;
        }
        String skuId = getString(R.string.ad_remove_sku_id);
        for (String sku : purchase.getSkus()) {
            if (TextUtils.equals(skuId, sku)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Synchronous lookup of owned subscriptions, called from the setup callback only after a
     * successful connection.
     */
    private List<Purchase> queryPurchases() {
        Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);

        return purchasesResult.getPurchasesList();
    }


    /**
     * Builds the flow from cached details, so it depends on querySkuDetails having returned the
     * requested SKU first.
     */
    public void launchBilling(String skuId) {
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(mSkuDetailsMap.get(skuId))
                .build();
        mBillingClient.launchBillingFlow(this, billingFlowParams);
    }

    /**
     * The rate button ignores a zero rating, and a rating above 3 opens the store page. Any
     * nonzero rating records rateDone, so the rate prompt is not scheduled again; closing the
     * dialog another way saves nothing.
     */
    private void showRateDialog() {
        SharedPreferences preferences = getSharedPreferences("main", Context.MODE_PRIVATE);

        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.rate_dialog, null);
        View rateButton = dialogView.findViewById(R.id.rate_button);
        RatingView ratingBar = dialogView.findViewById(R.id.ratingBar);

        adb.setView(dialogView);
        AlertDialog dialog = adb.create();
        dialog.show();
        rateButton.setOnClickListener(v -> {
            if (ratingBar.getRating() == 0) return;
            if (ratingBar.getRating() > 3)
                openPlayStoreForApp();
            preferences.edit().putInt("rateDone", 1).apply();
            dialog.dismiss();
        });
    }

    /**
     * Tries the market scheme first and falls back to the store's web page when no app handles
     * that scheme.
     */
    public void openPlayStoreForApp() {
        final String appPackageName = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
