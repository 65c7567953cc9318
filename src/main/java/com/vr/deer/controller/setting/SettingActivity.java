/*
 * Runs the settings screen: views are bound, every row and switch reports back to this activity as
 * listener, and the switches mirror flags kept in the "heymandi" SharedPreferences file. onClick
 * sends each tap to a server call through FetchAPI, an external link, or the subscription-restore
 * path. Restoring goes from restoreInAppBillingDetails, once billing setup reports zero, into
 * handlePurchaseList, which posts the purchases and saves the server reply under
 * "latestTransaction"; isSubscriber reads that key on the next onCreate to hide the purchase card.
 * Network and token work runs on the io scheduler, and results are handled on the main thread.
 */
package com.vr.deer.controller.setting;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.cardview.widget.CardView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.vr.deer.DeerApplication;
import com.vr.deer.EnrollActivity;
import com.vr.deer.R;
import com.vr.deer.fetch.Fetch;
import com.vr.deer.fetch.FetchAPI;
import com.vr.deer.utils.DialogUtils;
import com.vr.deer.utils.UiUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class SettingActivity extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, PurchasesUpdatedListener {
  private static String FACEBOOK_PAGE_ID = "YOUR_FACEBOOK_PAGE_ID";
  private static String FACEBOOK_URL = "https://www.facebook.com/YOUR_FACEBOOK_PAGE";

  /**
   * Preference keys for the two switches; onCreate reads both with a default of true, so a fresh
   * install shows them checked.
   */
  private static String PREF_NOTIFICATION = "pref_notification";
  private static String PREF_FAULT_LANG = "pref_fault_lang";
  @BindView(R.id.setting_toolbar)
  Toolbar mToolbar;
  @BindView(R.id.noti_switch)
  Switch mSwitchNoti;
  @BindView(R.id.violate_word_switch)
  Switch mSwitchViolateWord;
  @BindView(R.id.pref_clear_ignore_list)
  TextView mtvIgnoreList;
  @BindView(R.id.pref_restore_iap)
  TextView mtvRestoreIap;
  @BindView(R.id.pref_iap_title)
  TextView mtvPrefIapTitle;
  @BindView(R.id.iap_card)
  CardView cardIap;
  @BindView(R.id.pref_fb)
  TextView mtvFb;
  @BindView(R.id.pref_report)
  TextView mtvReport;
  @BindView(R.id.pref_faq)
  TextView mtvFaq;
  @BindView(R.id.restore_loading_bar)
  MaterialProgressBar mRestoreMaterialProgressBar;

  /**
   * Taken once from prefs in onCreate and reused for every write; each write is committed with
   * apply().
   */
  SharedPreferences.Editor editor;
  SharedPreferences prefs;
  FetchAPI api;
  /**
   * Replaced by a new client on every restore tap; the setup callback reads it back from this
   * field.
   */
  private BillingClient mBillingClient;
  private MaterialDialog mMaterialDialog;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_settings);
    ButterKnife.bind(this);
    setSupportActionBar(mToolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    mtvIgnoreList.setOnClickListener(this);
    mtvReport.setOnClickListener(this);
    mtvRestoreIap.setOnClickListener(this);
    mtvFb.setOnClickListener(this);
    mtvFaq.setOnClickListener(this);
    // Listeners are attached before the stored values are applied below, so restoring a value that
    // differs from the layout's initial state already runs onCheckedChanged.
    mSwitchNoti.setOnCheckedChangeListener(this);
    mSwitchViolateWord.setOnCheckedChangeListener(this);
    prefs = getSharedPreferences("heymandi", MODE_PRIVATE);
    editor = prefs.edit();


    // isSubscriber reads prefs, so it must come after prefs is assigned above.
    if (isSubscriber())  {
      mtvPrefIapTitle.setVisibility(View.GONE);
      cardIap.setVisibility(View.GONE);
    } else {
      mtvPrefIapTitle.setVisibility(View.VISIBLE);
      cardIap.setVisibility(View.VISIBLE);
    }

    mSwitchNoti.setChecked(prefs.getBoolean(PREF_NOTIFICATION, true));
    mSwitchViolateWord.setChecked(prefs.getBoolean(PREF_FAULT_LANG, true));

    mToolbar.setTitle(R.string.pref);
    // The navigation icon is present once setDisplayHomeAsUpEnabled(true) has run, so it is tinted
    // only after that call.
    mToolbar.getNavigationIcon()
        .setColorFilter(UiUtils.themeAttributeToColor(R.attr.colorBlack, this, R.color.colorBlack),
            PorterDuff.Mode.SRC_IN);

    mToolbar.setNavigationOnClickListener(view -> onBackPressed());
    // Created last; it is first used only from click handlers, after onCreate has finished.
    api = new Fetch().getRetrofit().create(FetchAPI.class);

  }


  @Override
  public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
  }

  @Override
  public void onClick(final View v) {
    switch (v.getId()) {
      case R.id.pref_clear_ignore_list:
        new MaterialDialog(this)
            .title(R.string.pref_clear_ignore_list_title, null)
            .message(R.string.pref_clear_ignore_list_content, null, false, 1f)
            .positiveButton(R.string.btn_ok, null, m -> {

              api
                  .clearIgnoreList()
                  .subscribeOn(Schedulers.io())
                  .observeOn(AndroidSchedulers.mainThread())
                  .subscribe(response -> {
                      // Only HTTP 200 counts as success; any other status, like a thrown error
                      // below, shows the same failure alert.
                      if (response.code() == 200) {
                        DialogUtils.getSuccessAlerterContentOnly(
                            SettingActivity.this,
                            getString(R.string.pref_clear_ignore_list_complete))
                            .show();
                      } else {
                        DialogUtils.getErrorAlerterContentOnly(SettingActivity.this, getString(R.string.pref_clear_ignore_list_failed)).show();
                      }
                    },
                    e -> {
                      DialogUtils.getErrorAlerterContentOnly(SettingActivity.this, getString(R.string.pref_clear_ignore_list_failed)).show();
                    });
              // The button callback must return a value; nothing reads it, so null is returned.
              return null;
            })
            .negativeButton(R.string.btn_cancel, null, null)
            .show();
        break;

      case R.id.pref_restore_iap:
        // Also reachable only while the purchase card is visible, that is, when isSubscriber was
        // false at creation.
        restoreInAppBillingDetails();
        break;
      case R.id.pref_fb:
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(getFacebookPageURL()));
        startActivity(intent);
        break;
      case R.id.pref_report:
        // Open the page in Messenger, falling back to the web link
        try {
          startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb-messenger://" + FACEBOOK_PAGE_ID)));
        } catch (ActivityNotFoundException e) {
          startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.me/" + FACEBOOK_PAGE_ID)));
        }
        break;
      case R.id.pref_faq:
        String url;

        String systemLanguage = prefs.getString("system_language", "en");

        // Any stored value other than exactly "en", such as "zh-TW" or "ja", gets the second
        // support page.
        if (systemLanguage.equals("en"))  {
          url = "https://support.example/support-en";
        }else {
          url = "https://support.example/support-zh";
        }
        new CustomTabsIntent.Builder().build().launchUrl(this, Uri.parse(url));
        break;
    }

  }


  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    switch (buttonView.getId()) {
      case R.id.noti_switch:
        // Turning the switch on only registers the token; the flag is stored as false only once
        // unregistering succeeds below.
        if (isChecked) {
          DeerApplication.registerFCMToken(this);
        } else {

          try {
            // Unregistering runs on the io scheduler; success stores false, while failure stores
            // true and re-checks the switch, which fires this listener again with isChecked true
            // and so registers the token.
            Observable.create((ObservableOnSubscribe<Boolean>) subscribe -> {
              DeerApplication.unregisterFCMToken(this);
              subscribe.onNext(true);
            })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(unregistered -> editor.putBoolean(PREF_NOTIFICATION, false).apply(),
                    error -> {
                      editor.putBoolean(PREF_NOTIFICATION, true).apply();
                      mSwitchNoti.setChecked(true);
                    });
          } catch (Exception e) {
            Log.e("FMCTOKEN error", "", e);
          }
        }
        break;
      case R.id.violate_word_switch:
        // Stored at once; no server call is tied to this switch.
        editor.putBoolean(PREF_FAULT_LANG, isChecked).apply();
        break;
      default:
        break;
    }
  }

  /**
   * When the Facebook app package is installed, its version code picks between two app deep links;
   * when it is not, NameNotFoundException yields the plain web URL.
   */
  public String getFacebookPageURL() {
    PackageManager packageManager = getPackageManager();
    try {
      int versionCode = packageManager.getPackageInfo("com.facebook.katana", 0).versionCode;
      if (versionCode >= 3002850) { //newer versions of fb app
        return "fb://facewebmodal/f?href=" + FACEBOOK_URL;
      } else { //older versions of fb app
        return "fb://page/" + FACEBOOK_PAGE_ID;
      }
    } catch (PackageManager.NameNotFoundException e) {
      return FACEBOOK_URL; //normal web url
    }
  }

  void restoreInAppBillingDetails() {
    // The button stays disabled and the bar visible until one of the result paths below restores
    // them, so repeated taps cannot start parallel restores.
    mtvRestoreIap.setEnabled(false);
    mRestoreMaterialProgressBar.setVisibility(View.VISIBLE);
    mBillingClient = BillingClient.a(SettingActivity.this)
        .a(this)
        .a();

    // Connect to the Google Play billing service
    mBillingClient.a(new BillingClientStateListener() {
      @Override
      public void onBillingSetupFinished(int responseCode) {
        // Only a response code of zero goes on to read the subscription purchases.
        if (responseCode == 0) {
          Purchase.PurchasesResult list = mBillingClient.a("subs");
          // An empty purchase list ends here with a warning and re-enables the button; a non-empty
          // list is posted to the server.
          if (list.a() != null &&
              list.a().size() == 0) {
            DialogUtils.getWarningAlerterContentOnly(
                SettingActivity.this, getString(R.string.iap_restore_subs_api_not_found)
            ).show();
            mtvRestoreIap.setEnabled(true);
            mRestoreMaterialProgressBar.setVisibility(View.GONE);
            return;
          }

          handlePurchaseList(list);
        }
      }

      @Override
      public void onBillingServiceDisconnected() {

      }
    });

  }

  void handlePurchaseList(Purchase.PurchasesResult r) {
    // Builds {"purchases":[{"subscription_id":…,"purchase_token":…},…]}, one object per purchase,
    // so two purchases give an array of two.
    JsonArray purchases = new JsonArray();
    for (Purchase purchase: r.a()) {
      JsonObject purchaseObject = new JsonObject();
      purchaseObject.addProperty("subscription_id", purchase.a());
      purchaseObject.addProperty("purchase_token", purchase.b());
      purchases.add(purchaseObject);
      Log.d("iap", purchase.c());
    }

    JsonObject object = new JsonObject();
    object.add("purchases", purchases);
    final SettingActivity context = this;
    // Every outcome below re-enables the button and hides the bar before showing its message.
    api.restoreSubscription(object)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(t -> {
          // The body is checked first, so the 200 branch can read it without a null check.
          if (t.body() == null) {
            context.mtvRestoreIap.setEnabled(true);
            context.mRestoreMaterialProgressBar.setVisibility(View.GONE);
            DialogUtils.getErrorAlerterContentOnly(
                SettingActivity.this, getString(R.string.iap_restore_subs_api_error))
                .show();
          } else {
            if (t.code() != 200) {
              context.mtvRestoreIap.setEnabled(true);
              context.mRestoreMaterialProgressBar.setVisibility(View.GONE);
              DialogUtils.getErrorAlerterContentOnly(
                  SettingActivity.this, getString(R.string.iap_restore_subs_api_error))
                  .show();
            } else {
              context.mtvRestoreIap.setEnabled(true);
              context.mRestoreMaterialProgressBar.setVisibility(View.GONE);
              // The reply is saved as JSON under "latestTransaction", where isSubscriber looks for
              // "is_valid" on the next onCreate.
              String payload = new Gson().toJson(t.body().deepCopy());
              getSharedPreferences("heymandi", MODE_PRIVATE).edit().putString(
                  "latestTransaction", payload
              ).apply();
              // Not cancelable, so OK is the only way out, and it always leads to EnrollActivity.
              new MaterialDialog(SettingActivity.this)
                  .title(Integer.valueOf(R.string.iap_restore_subs_api_success_title), null)
                  .message(Integer.valueOf(R.string.iap_update_subs_api_success_desc),
                      null, false, 1f)
                  .positiveButton(Integer.valueOf(R.string.btn_ok), null, _m -> {

                    Intent i = new Intent(SettingActivity.this, EnrollActivity.class);
                    // CLEAR_TOP with SINGLE_TOP reuses an EnrollActivity already in the task and
                    // finishes the activities above it, this one included, instead of stacking a
                    // new copy.
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(i);
                    return null;

                  }).cancelable(false).cancelOnTouchOutside(false).show();

            }

          }
        }, e -> {

          context.mtvRestoreIap.setEnabled(true);
          context.mRestoreMaterialProgressBar.setVisibility(View.GONE);
          DialogUtils.getErrorAlerterContentOnly(SettingActivity.this, getString(R.string.iap_restore_subs_api_error))
              .show();
        });
  }

  private Boolean isSubscriber() {
    JsonObject transaction = new Gson().fromJson(
        prefs.getString("latestTransaction", null), JsonObject.class
    );
    // A missing key gives null and an empty object gives false; otherwise the stored "is_valid"
    // flag decides.
    return transaction != null && (transaction.size() > 0) && transaction.get("is_valid").getAsBoolean();
  }
}
