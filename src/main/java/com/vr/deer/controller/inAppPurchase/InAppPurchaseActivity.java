/*
 * Offers one monthly subscription through a three-page feature carousel, the subscription's price
 * and a buy button that starts the billing flow. After billing setup returns code 0, initIap
 * queries details for IAP_MONTHLY and keeps them in selectedSkuDetails, and without them
 * onClickBuyIap does nothing. onPurchasesUpdated sends each purchase to the server through
 * FetchAPI.updateSubscription and logs an analytics event chosen by the transit_from extra. While
 * that call runs, the buy button shows a spinner and isAllowBack blocks back navigation. Success
 * stores the response and returns to EnrollActivity, and any failure shows an error dialog that
 * leads to SettingActivity.
 */
package com.vr.deer.controller.inAppPurchase;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.billingclient.api.e;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.h;
import com.android.billingclient.api.i;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.synnapps.carouselview.CarouselView;
import com.synnapps.carouselview.ViewListener;
import com.vr.deer.EnrollActivity;
import com.vr.deer.R;
import com.vr.deer.controller.setting.SettingActivity;
import com.vr.deer.fetch.Fetch;
import com.vr.deer.fetch.FetchAPI;
import com.vr.deer.utils.DialogUtils;
import com.vr.deer.utils.LinksTransformationMethod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

/**
 * Implements PurchasesUpdatedListener and passes itself to the billing client builder in initIap,
 * so purchase results come back to onPurchasesUpdated on this instance.
 */
public class InAppPurchaseActivity extends AppCompatActivity implements View.OnClickListener, PurchasesUpdatedListener {

    @BindView(R.id.iap_btn_buy)
    Button mBtnBuyIap;

    @BindView(R.id.iap_buy_loading)
    MaterialProgressBar mIapLoadingProgress;

    @BindView(R.id.carouselView)
    CarouselView carouselView;

    @BindView(R.id.btn_no_thanks)
    TextView btnNoThanks;

    @BindView(R.id.iap_price)
    TextView tvIapPrice;

    @BindView(R.id.terms_desc)
    TextView tvDescliamer;

    com.android.billingclient.api.BillingClient mBillingClient;
    /**
     * Null until the details query returns a matching item, and buy taps are ignored while it is
     * null. If several items matched, the last one in the loop is kept.
     */
    h selectedSkuDetails;
    private String mCameFrom;
    /**
     * Set false by handlePurchase while the server update is pending, so onBackPressed ignores the
     * back key. Both the success path and goToSettingActivity set it back to true.
     */
    private boolean isAllowBack = true;

    private FirebaseAnalytics mFirebaseAnalytics;

    private static final String IAP_LICENSE_KEY = "YOUR_IAP_LICENSE_KEY";
    public static final String IAP_MONTHLY = "com.vr.deer.subscription.monthly";

    SparseArray viewMap;
    View mSelectedPlan;
    Map<View, h> viewSkuDetailsMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_iap_selection_popup);
        ButterKnife.bind(this);

        mBtnBuyIap.setOnClickListener(this);
        btnNoThanks.setOnClickListener(this);

        // The page count must match the cases in viewListener, which gives positions 0, 1 and 2
        // their own feature layout.
        carouselView.setPageCount(3);
        carouselView.setViewListener(viewListener);


        // Runs after ButterKnife.bind because the details callback writes into tvIapPrice.
        initIap();

        tvDescliamer.setTransformationMethod(new LinksTransformationMethod(this));
        tvDescliamer.setMovementMethod(LinkMovementMethod.getInstance());

        Bundle bundle = getIntent().getExtras();

        // Without extras, bundle is null and the lookup throws. The catch leaves mCameFrom null,
        // so no analytics event is logged after a purchase.
        try {
            mCameFrom = (String) bundle.get("transit_from");
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // connect to google analytics
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    ViewListener viewListener = (position) -> {
        View customView = null;

        switch (position) {
            case 0:
                customView = getLayoutInflater().inflate(R.layout.iap_carousel_feature1, null);
                break;
            case 1:
                customView = getLayoutInflater().inflate(R.layout.iap_carousel_feature2, null);
                break;
            case 2:
                customView = getLayoutInflater().inflate(R.layout.iap_carousel_feature3, null);
                break;
            // Any position outside 0 to 2 reuses the first feature layout rather than returning
            // null.
            default:
                customView = getLayoutInflater().inflate(R.layout.iap_carousel_feature1, null);
                break;
        }

        return customView;
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();

        mBillingClient.a();
        viewMap = null;
    }

    @Override
    public void onClick(View v) {
        // Only the buy button and the no-thanks view are registered with this listener in
        // onCreate.
        switch (v.getId()) {
            case R.id.iap_btn_buy:
                onClickBuyIap();
                break;
            case R.id.btn_no_thanks:
                onBackPressed();
                break;
        }
    }

    void initIap() {
        viewSkuDetailsMap = new HashMap<>();

        // The activity is passed to the builder. It is both a Context and the
        // PurchasesUpdatedListener that receives purchase results.
        mBillingClient = com.android.billingclient.api.BillingClient.a(this)
                .a(this)
                .a();

        mBillingClient.a(new com.android.billingclient.api.BillingClientStateListener() {

            @Override
            public void onBillingSetupFinished(int responseCode) {

                // Only code 0 starts the details query. For any other code the price view keeps
                // its layout text and selectedSkuDetails stays null, so the buy button does
                // nothing.
                if( responseCode == 0) {

                    List<String> skuList = new ArrayList<>();
                    skuList.add(IAP_MONTHLY);

                    // query the subscription sku details
                    i.a_2 builder = i.c();
                    builder.a(skuList).a("subs");

                    mBillingClient.a(builder.a(),
                            (responseCode1, skuDetailsList) -> {

                                // A nonzero code or a null list leaves the screen unchanged, and
                                // items that fail the instanceof check are skipped.
                                if (responseCode1 == 0 && skuDetailsList != null) {
                                    for (Object skuDetailsObject : skuDetailsList) {

                                        if (skuDetailsObject instanceof h) {
                                            h skuDetails = (h) skuDetailsObject;

                                            // get iap price
                                            String price = skuDetails.c();
                                            tvIapPrice.setText(price);

                                            selectedSkuDetails = skuDetails;
                                        }
                                    }
                                }
                            });

                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    @Override
    public void onBackPressed() {

        // While a purchase is being confirmed with the server, back presses are swallowed so the
        // user stays until a result dialog appears.
        if( isAllowBack ) {
            super.onBackPressed();
            overridePendingTransition(R.anim.slide_out_bottom, R.anim.slide_out_bottom);
        }
    }

    /*
    * Handle purchase
    * */
    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {

        // Each purchase starts its own asynchronous server update, and one analytics event is
        // logged for the whole batch right after the requests start, before any reply. An unknown
        // or absent transit_from logs nothing.
        if( responseCode == 0 && purchases != null ) {

            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }


            // fire the firebase event
            if (mCameFrom != null) {
                switch (mCameFrom) {
                    case "conv_full":
                        mFirebaseAnalytics.logEvent("mandi_conv_full_to_paid", new Bundle());
                        break;
                    case "past_invitation":
                        mFirebaseAnalytics.logEvent("mandi_past_invitation_to_paid", new Bundle());
                        break;
                    case "footprint":
                        mFirebaseAnalytics.logEvent("mandi_footprint_to_paid", new Bundle());
                        break;
                }
            }

        } else if( responseCode != 1) {

            DialogUtils.getErrorAlerter(this,
                    getString(R.string.error_exist),
                    String.format(getString(R.string.iap_subs_error), responseCode)).show();
        }
    }

    void handlePurchase(Purchase purchase) {

        // The spinner is turned on and back is blocked before the request, so neither a repeat tap
        // nor a back press can interrupt the update. Every outcome path below undoes both.
        setBuyBtnLoadingEnabled(true);
        isAllowBack = false;

        FetchAPI api = new Fetch().getRetrofit().create(FetchAPI.class);

        Log.d("iap", purchase.c());

        Map<String, String> signed_sub_data = new HashMap<>();
        signed_sub_data.put("subscription_id", purchase.a());
        signed_sub_data.put("purchase_token", purchase.b());

        // Network work runs on the io scheduler and results are delivered on the main thread,
        // which the view changes and dialogs in the callbacks need.
        api.updateSubscription(signed_sub_data)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(response -> {

                    // A missing body counts as failure even when the status is 200.
                    if( response.body() == null ){
                        goToSettingActivity();
                        return;
                    }

                    if( response.code() ==  200 ){

                        setBuyBtnLoadingEnabled(false);
                        isAllowBack = true;

                        // The body is deep-copied, serialized to JSON and saved under
                        // latestTransaction. apply writes the preference asynchronously.
                        com.google.gson.Gson gson = new com.google.gson.Gson();
                        String latestTransactionJsonStr = gson.toJson(response.body().deepCopy());
                        SharedPreferences sharedPreferences = getSharedPreferences("heymandi", MODE_PRIVATE);
                        sharedPreferences.edit().putString("latestTransaction", latestTransactionJsonStr).apply();

                        // The dialog cannot be cancelled or dismissed by touching outside it, so
                        // OK, which returns to EnrollActivity, is the only way on.
                        new com.afollestad.materialdialogs.MaterialDialog(this).title(null, getString(R.string.iap_update_subs_api_success_title))
                                .message(null, getString(R.string.iap_update_subs_api_success_desc), false, 1.0f)
                                .positiveButton(R.string.btn_ok, null, (dialog) -> {
                                    returnToEnrollActivity();
                                    return null;
                                })
                                .cancelable(false)
                                .cancelOnTouchOutside(false)
                                .show();

                    } else{
                        goToSettingActivity();
                        return;
                    }

                }, (Throwable t) -> {
                    goToSettingActivity();
                    return;
                });
    }

    /**
     * true means busy: the text is cleared, the button is disabled and the spinner is shown. false
     * restores the continue label and re-enables the button.
     */
    void setBuyBtnLoadingEnabled(boolean isEnabled) {
        if( isEnabled == false ){
            mBtnBuyIap.setText(R.string.continute);
            mBtnBuyIap.setEnabled(true);
            mIapLoadingProgress.setVisibility(View.GONE);
        }else{
            mBtnBuyIap.setText("");
            mBtnBuyIap.setEnabled(false);
            mIapLoadingProgress.setVisibility(View.VISIBLE);
        }
    }

    void onClickBuyIap(){

        // Ignores taps until the details query has filled selectedSkuDetails.
        if( selectedSkuDetails == null ){
            return;
        }

        e billingFlowParams = e.i()
                .a(selectedSkuDetails)
                .a();

        mBillingClient.a(InAppPurchaseActivity.this, billingFlowParams);
    }

    void returnToEnrollActivity() {

        Intent intent = new Intent(this, EnrollActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing EnrollActivity in the task to the front and
        // removes the activities above it, this one included, instead of stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    void goToSettingActivity(){

        // Resets the busy state so the screen is usable again behind the dialog.
        setBuyBtnLoadingEnabled(false);
        isAllowBack = true;

        new com.afollestad.materialdialogs.MaterialDialog(this).title(R.string.error_exist, null)
                .message(R.string.iap_update_subs_api_error, null, false, 1.0f)
                .positiveButton(R.string.btn_ok, null, (dialog) -> {
                    // This screen is finished before SettingActivity starts, so pressing back in
                    // settings does not return to the offer.
                    finish();
                    startActivity(new Intent(InAppPurchaseActivity.this, SettingActivity.class));
                    return null;
                })
                .cancelable(false)
                .cancelOnTouchOutside(false)
                .show();
    }
}
