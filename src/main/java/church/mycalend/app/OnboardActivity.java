/*
 * Runs a one-time onboarding flow: three intro screens, then, for users who are not premium, one
 * of two paywall layouts chosen by a remote-config value. Each screen is inflated into the same
 * root view, and every step rebinds the shared next button before attaching its own click handler.
 * Billing starts in parallel with the first screen. The async SKU query fills the skuDetails map
 * and replaces the displayed prices. Purchases then flow through onPurchasesUpdated and
 * takePremium, which records premium in AdHelper and opens MainActivity once a paywall has been
 * shown.
 */
package church.mycalend.app;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import church.mycalend.app.utils.AdHelper;
import church.mycalend.app.utils.RemoteConfigService;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OnboardActivity extends AppCompatActivity {


    private static String TAG = "ONBOARD SCREEN";
    private ViewGroup root;
    /**
     * Most recently shown onboarding view; it is null only before the first screen, which makes
     * setOnBoardScreen skip the fade-out branch.
     */
    View prev;

    /**
     * Points at the next button of the current screen; initNextButton reassigns it on every screen
     * change, so each setOnBoard method must attach its listener after calling setOnBoardScreen.
     */
    private Button nextButton;

    //subscription sku ids
    private String skuYear = "";
    /**
     * Both SKU ids stay empty until initBilling reads them from remote config.
     */
    private String skuM = "";

    /**
     * Keyed by SKU id and filled only by the querySkuDetailsAndSetPrice callback; launchBilling
     * can start a flow only for ids present here.
     */
    private HashMap<String, SkuDetails> skuDetails = new HashMap<>();

    TextView mTextPrice;
    TextView yTextPrice;
    TextView m2TextPrice;

    /**
     * Defaults shown until the SKU query callback overwrites them with the store's formatted price
     * strings.
     */
    private String skuYearPrice = "14.99$";
    private String skuMPrice = "2.99$";

    private BillingClient billingClient;

    List<String> skuList;


    /**
     * "1" selects the onboard_4 paywall; any other value selects onboard_4_1.
     */
    private String screenViewType = "1";

    /**
     * Set only when a paywall screen is shown, so a purchase restored during the intro screens
     * marks premium without leaving onboarding.
     */
    private boolean closeAfterPurchase = false;
    /**
     * On onboard_4, true means subscribe and false means continue for free; on onboard_4_1, true
     * means the monthly SKU and false the yearly one.
     */
    private boolean isSubSelected = true; // for 4 screen type

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboard);
        root = findViewById(R.id.onboard_root);
        // Read before any screen is shown, so the handler on screen three already has the value.
        screenViewType = RemoteConfigService.getInstance().getValue(RemoteConfigService.RCParams.RC_SUB_SCREEN_TYPE_KEY);
        setOnBoardOne();
        // Connects billing after the first screen is up, so prices and restored purchases can
        // arrive while the intro screens are read.
        initBilling();
    }


    private void setOnBoardOne() {
        setOnBoardScreen(R.layout.onboard_1, "onboard_1");
        nextButton.setOnClickListener(v -> setOnBoardTwo());
    }

    private void setOnBoardTwo(){
        setOnBoardScreen(R.layout.onboard_2, "onboard_2");
        nextButton.setOnClickListener(v -> setOnBoardThree());
    }

    private void setOnBoardThree(){
        setOnBoardScreen(R.layout.onboard_3, "onboard_3");
        nextButton.setOnClickListener(v -> {
            // Premium users, including those restored by the billing setup callback, skip the
            // paywall and go straight to MainActivity.
            if (AdHelper.getInstance().isPremium()) {
                start();
            }
            else if (screenViewType.equals("1")) {
                setOnBoardFour();
            }
            else {
                setOnBoardFourOne();
            }
        });
    }

    private void setOnBoardFour(){
        setOnBoardScreen(R.layout.onboard_4, "onboard_4");
        // The price is formatted when the screen opens; if SKU details arrived earlier this is the
        // store price, otherwise it is the default until the callback updates mTextPrice.
        String mText = getString( R.string.onboard_4_price_1_1, skuMPrice);
        mTextPrice = findViewById(R.id.onboard_sub_price);
        mTextPrice.setText(mText);
        m2TextPrice = findViewById(R.id.onboard_sub_price2);
        m2TextPrice.setText(mText);

        View freeTrigger = findViewById(R.id.onboard_free_trigger);
        View subTrigger = findViewById(R.id.onboard_sub_trigger);

        // From here on, a completed purchase closes onboarding through takePremium.
        closeAfterPurchase = true;

        subTrigger.setOnClickListener((v) -> {
            isSubSelected = true;
            nextButton.setText(R.string.onboard_btn);
            findViewById(R.id.sub_block_2).setVisibility(View.VISIBLE);
            findViewById(R.id.sub_block_1).setVisibility(View.GONE);
        });

        freeTrigger.setOnClickListener((v) -> {
            isSubSelected = false;
            nextButton.setText(R.string.onboard_btn_free);
            findViewById(R.id.sub_block_1).setVisibility(View.VISIBLE);
            findViewById(R.id.sub_block_2).setVisibility(View.GONE);
        });

        nextButton.setOnClickListener((v) -> {
            if (isSubSelected) {
                // This buys the SKU id from string resources rather than skuM or skuYear, so it
                // only proceeds if that id was returned by the SKU query.
                launchBilling(getString(R.string.ad_remove_sku_id));
            }
            else {
               start();
            }

        });

    }

    private void setOnBoardFourOne(){
        setOnBoardScreen(R.layout.onboard_4_1, "onboard_4_1");
        TextView threeDaysLabel = findViewById(R.id.onboard_4_price_1);
        TextView sevenDaysLabel = findViewById(R.id.onboard_4_price_2);
        mTextPrice = findViewById(R.id.onboard_4_1_price_m);
        mTextPrice.setText(getString(R.string.onboard_4_price_1_1, skuMPrice));
        yTextPrice = findViewById(R.id.onboard_4_1_price_y);
        yTextPrice.setText(getString(R.string.onboard_4_price_2_1, skuYearPrice));

        View threeDaysSub = findViewById(R.id.onboard_three_days_sub);
        View sevenDaysSub = findViewById(R.id.onboard_seven_days_sub);

        threeDaysSub.setOnClickListener((view) -> {
           // The tag check turns a tap on the already selected card into a no-op; tags start null,
           // so the first tap on either card always applies.
           if (view.getTag() == null || !view.getTag().equals("selected")) {
               isSubSelected = true;
               threeDaysLabel.setTextColor(Color.WHITE);
               mTextPrice.setTextColor(Color.WHITE);
               sevenDaysLabel.setTextColor(getResources().getColor(R.color.sub_text_color));
               yTextPrice.setTextColor(getResources().getColor(R.color.sub_text_color));
               view.setTag("selected");
               view.setBackgroundResource(R.drawable.onboard_sub_second_borders);
               sevenDaysSub.setTag("unselected");
               sevenDaysSub.setBackgroundResource(R.drawable.onboard_sub_first_borders);
           }
        });

        sevenDaysSub.setOnClickListener((view) -> {
            if (view.getTag() == null || !view.getTag().equals("selected")) {
                isSubSelected = false;
                threeDaysLabel.setTextColor(getResources().getColor(R.color.sub_text_color));
                mTextPrice.setTextColor(getResources().getColor(R.color.sub_text_color));
                sevenDaysLabel.setTextColor(Color.WHITE);
                yTextPrice.setTextColor(Color.WHITE);
                view.setTag("selected");
                view.setBackgroundResource(R.drawable.onboard_sub_second_borders);
                threeDaysSub.setTag("unselected");
                threeDaysSub.setBackgroundResource(R.drawable.onboard_sub_first_borders);
            }
        });

        closeAfterPurchase = true;
        //buy month or year subscription
        nextButton.setOnClickListener(view -> {
            if (isSubSelected) {
                launchBilling(skuM);
            }
            else {
                launchBilling(skuYear);
            }
        });

    }



    /**
     * Earlier screens are only faded out and stay in root, so bringToFront keeps the new view on
     * top and receiving touches.
     */
    private void setOnBoardScreen(int id, String tag) {
        //set onboard 1 screen
        if (prev == null) {

            View view = getLayoutInflater().inflate(id, null);
            root.addView(view);
            view.bringToFront();
            Animation animationFadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
            view.startAnimation(animationFadeIn);

            setOnCloseListener(view);
            initNextButton(view);

            prev = view;
        }

        //change screens
        else {

           //hide prev onboard screen
            Animation animationFadeOut = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
            prev.startAnimation(animationFadeOut);

            View view = getLayoutInflater().inflate(id, null);
            root.addView(view);
            view.bringToFront();
            Animation animationFadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
            view.startAnimation(animationFadeIn);

            // Each layout must contain a view tagged with the passed string (for example
            // "onboard_2") that holds the close and next buttons, because root is searched by that
            // tag.
            setOnCloseListener(root.findViewWithTag(tag));
            initNextButton(root.findViewWithTag(tag));
            prev = view;
        }
    }

    //init next button
    private void initNextButton(View onboardView) {
        nextButton = onboardView.findViewById(R.id.onboard_button_next);
    }

    //clear old screen view
    private void clearRoot() {
        root.removeAllViews();
    }

    //close action
    private void setOnCloseListener(View view) {
        // Closing from any screen skips the remaining steps, including the paywall.
        view.findViewById(R.id.onboard_button_close).setOnClickListener(v -> {
            Log.d(TAG, "On CLOSE click");
            start();
        });
    }


    /**
     * finish removes onboarding from the back stack, so Back in MainActivity does not return here.
     */
    private void start() {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        startActivity(intent);
        finish();
    }


    //in app purchase block
    private void initBilling() {
        // The two ids are queried in this order; an empty id from remote config simply matches no
        // returned SKU.
        skuM = RemoteConfigService.getInstance().getValue(RemoteConfigService.RCParams.RC_MONTH_SUB_KEY);
        skuYear = RemoteConfigService.getInstance().getValue(RemoteConfigService.RCParams.RC_YEAR_SUB_KEY);

        skuList = new ArrayList<>();
        skuList.add(skuM);
        skuList.add(skuYear);

        // The listener routes every billing-flow result to onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this::onPurchasesUpdated).build();
        connectionToAPIBilling();
    }

    private void connectionToAPIBilling() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Prices and restored purchases are only handled when setup succeeds; otherwise
                // the default prices remain.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    querySkuDetailsAndSetPrice();
                    List<Purchase> purchases = queryPurchases();

                    for (int i=0; i<purchases.size(); i++) {
                        if (purchases.get(i).getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                            continue;
                        }
                        // Only the first SKU of each purchased subscription is compared, and only
                        // a match with ad_remove_sku_id grants premium here.
                        String sku = purchases.get(i).getSkus().get(0);
                        if (TextUtils.equals(getString(R.string.ad_remove_sku_id), sku)) {
                            takePremium();
                        }
                    }

                }
            }
            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }

    //Launch billing
    private void launchBilling(String sku) {
        // Returns silently when details for this SKU have not been loaded, for example when tapped
        // before the query callback runs.
        SkuDetails skuDetails = this.skuDetails.get(sku);
        if (skuDetails == null) {
            return;
        }
        BillingFlowParams flowParams = BillingFlowParams
                .newBuilder()
                .setSkuDetails(skuDetails)
                .build();
        this.billingClient.launchBillingFlow(this, flowParams);
    }

    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {
        // Any purchase in PURCHASED state grants premium whatever its SKU; pending purchases are
        // ignored, and the method stops at the first match.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
            for (Purchase purchase : list) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    takePremium();
                    return;
                }
            }
        }
    }

    //search active purchases
    private List<Purchase> queryPurchases() {
        // Synchronous lookup of the subscriptions owned by the current account.
        Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
        return purchasesResult.getPurchasesList();
    }

    //set price
    private void querySkuDetailsAndSetPrice() {
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);

        billingClient.querySkuDetailsAsync(params.build(),

            (billingResult, skuDetailsList) -> {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK &&
                        skuDetailsList != null) {

                    for (SkuDetails skuDetails: skuDetailsList) {
                        // Every returned SKU is stored first, so launchBilling can use it even if
                        // it matches neither skuM nor skuYear.
                        this.skuDetails.put(skuDetails.getSku(), skuDetails);

                        // Example: if the returned SKU equals skuM and its price is "$3.49",
                        // skuMPrice becomes "$3.49" and a visible monthly label is reformatted
                        // right away.
                        if (skuDetails.getSku().equals(skuM)) {
                            if (skuDetails.getPrice() != null) {
                                skuMPrice = skuDetails.getPrice();
                                if (mTextPrice != null) {
                                    mTextPrice.setText(getString(R.string.onboard_4_price_1_1, skuMPrice));
                                }
                            }
                        }

                        if (skuDetails.getSku().equals(skuYear)) {
                            if (skuDetails.getPrice() != null) {
                                skuYearPrice = skuDetails.getPrice();
                                if (yTextPrice != null) {
                                    yTextPrice.setText(getString(R.string.onboard_4_price_2_1, skuYearPrice));
                                }
                            }
                        }
                    }

                }
            }
        );

    }


    private void takePremium() {
        // Premium is stored first, so a restore before screen three makes its next button skip the
        // paywall.
        AdHelper.getInstance().setPremium(true);
        if (closeAfterPurchase) {
            start();
        }
    }

    /**
     * Back does nothing, so onboarding can only be left through close, the final next button or a
     * purchase.
     */
    @Override
    public void onBackPressed() {

    }
}
