/*
 * Collects a phone number and region, asks the server to send an SMS code, then opens
 * verification. onCreate starts loading the dial code list in the background. Tapping the dial
 * code field opens SmsRegionSelectActivity with that list as JSON, and its result sets
 * mCountryCode and the shown prefix. Tapping send parses the number against mCountryCode and posts
 * it in E.164 form. On success it starts a 60-second countdown on the button and opens
 * SmsVerifyActivity. The isCounting flag is shared by the text watcher, the click handler, the
 * countdown stream and the failure paths, and decides whether a new request may be sent.
 */
package com.vr.deer.controller.smsReg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.annimon.stream.Stream;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.vr.deer.R;
import com.vr.deer.fetch.Fetch;
import com.vr.deer.fetch.FetchAPI;
import com.vr.deer.fetch.models.PhoneNumber;
import com.vr.deer.utils.DialogUtils;
import com.vr.deer.utils.UiUtils;

import io.reactivex.Observable;
import io.reactivex.Observer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SmsRegisterActivity extends AppCompatActivity implements View.OnClickListener {

  /**
   * These are the intent extra keys under which the formatted number and the server's verification
   * id are passed to SmsVerifyActivity.
   */
  public static String PHONE_NUMBER = "PHONE_NUMBER";
  public static String SMS_VERIFICATION_ID = "SMS_VERIFICATION_ID";

  @BindView(R.id.btn_sms_request)
  Button btnSmsRequest;

  @BindView(R.id.btn_back)
  ImageView btnBack;

  @BindView(R.id.phone_no_input)
  EditText etvPhoneNo;

  @BindView(R.id.dial_code)
  EditText etvDialCode;

  /**
   * True while an SMS request is out or the countdown runs. It keeps the text watcher and click
   * handler from sending again.
   */
  boolean isCounting = false;

  /**
   * This region is used to parse the typed number until the picker returns a country_code that
   * replaces it.
   */
  String mCountryCode = "HK";

  /**
   * Stays empty until the background fetch succeeds. While it is empty, a tap on the dial code
   * field fetches again instead of opening the picker.
   */
  private List<DialCode> mDialCodeList = new ArrayList<>();

  @Override
  public void finishActivity(int requestCode) {
    super.finishActivity(requestCode);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_sms_register);
    ButterKnife.bind(this);

    // The fetch starts here so the list can load while the user types.
    getRegionSelection();

    etvPhoneNo.setOnClickListener(this);
    btnSmsRequest.setOnClickListener(this);
    btnBack.setOnClickListener(this);

    etvDialCode.setOnClickListener(this);

    etvDialCode.setOnFocusChangeListener(
        (view, hasFocus) -> {});

    etvPhoneNo.setOnFocusChangeListener(
        (view, hasFocus) -> {
          if (!hasFocus) {
            // Hides the keyboard once the phone field loses focus.
            UiUtils.hideKeyboard(view, this);
          }
        });

    etvPhoneNo.addTextChangedListener(
        new TextWatcher() {

          @Override
          public void onTextChanged(CharSequence s, int start, int before, int count) {

            // While a request or countdown is running, the button stays disabled whatever is
            // typed. Otherwise it is enabled only for non-empty input.
            if (!isCounting) {
              setRequestButtonEnabled(s.length() > 0);
            }
          }

          @Override
          public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

          @Override
          public void afterTextChanged(Editable s) {}
        });
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // 852 is the request code used when opening the region picker; only that result with RESULT_OK
    // is acted on.
    if (requestCode == 852 && resultCode == Activity.RESULT_OK) {

      String dialCode = data.getStringExtra("dial_code");
      // The picked country code becomes the parsing region for the next send.
      mCountryCode = data.getStringExtra("country_code");
      etvDialCode.setText("+" + dialCode);
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Clearing isCounting lets the countdown's takeUntil complete the stream at its next tick.
    disposeCountDown();
  }

  /**
   * Only clears the flag. A running countdown notices it at its next tick through takeUntil and
   * then completes.
   */
  public void disposeCountDown() {

    isCounting = false;
  }

  /**
   * isCounting is set before subscribing so that the first takeUntil check sees true and the
   * countdown is not cut short.
   */
  Observer startSendRequestTimer() {

    isCounting = true;

    Observer<Long> observer = getObserver();

    getObservable().subscribe(observer);

    return observer;
  }

  private Observable<Long> getObservable() {
    // Emits 0, 1, 2 and so on once a second, and stops after 60 ticks or at the first tick after
    // isCounting turns false. takeUntil still passes that last tick on before completing. Ticks
    // are delivered on the main thread so the observer can update the button.
    return Observable.interval(1, TimeUnit.SECONDS)
        .take(60)
        .takeUntil(aLong -> !isCounting)
        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
  }

  private Observer<Long> getObserver() {
    return new Observer<Long>() {

      @Override
      public void onSubscribe(io.reactivex.disposables.Disposable disposable) {
        // The label starts at 59, which matches the first tick: tick 0 gives 60 - 0 - 1 = 59.
        btnSmsRequest.setText(
            String.format(getString(R.string.sms_send_counting), 60 - 1));
      }

      @Override
      public void onNext(Long counting) {

        // The remaining seconds are 60 - counting - 1, so the 60 ticks show 59 down to 0.
        btnSmsRequest.setText(
            String.format(getString(R.string.sms_send_counting), 60 - counting - 1));
      }

      @Override
      public void onError(Throwable e) {
        // Clears the flag and restores the send label. The enabled state is left as it was.
        isCounting = false;
        btnSmsRequest.setText(getString(R.string.sms_send));
      }

      @Override
      public void onComplete() {
        // After the last tick the flag is cleared and the button is re-enabled, so the user may
        // send again.
        isCounting = false;
        btnSmsRequest.setText(getString(R.string.sms_send));
        setRequestButtonEnabled(true);
      }
    };
  }

  private void getRegionSelection() {

    Fetch fetch = new Fetch();
    FetchAPI fetchAPI = fetch.getRetrofit().create(FetchAPI.class);
    // The list's address comes from the deer.dialcode.url system property, falling back to a
    // built-in default.
    fetchAPI
        .getDialCode(System.getProperty("deer.dialcode.url", "https://test.api.sample.example/static/dial_code.json"))
        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
        .subscribe(
            root -> {
              // Entries are sorted by English name, so the picker lists them alphabetically. A
              // failed fetch is only logged and leaves the previous list in place.
              mDialCodeList =
                  Stream.of(root.body()).sortBy(DialCode::getNameEn).toList();
            },
            Throwable::printStackTrace);
  }

  void setRequestButtonEnabled(boolean enabled) {

    btnSmsRequest.setEnabled(enabled);

    if (enabled) {
      btnSmsRequest.setTextColor(UiUtils.getWhite(this));
    } else {
      btnSmsRequest.setTextColor(UiUtils.getColorGrey(this));
    }
  }

  /** A request that sent no SMS: the user is told and may send again. */
  private void onSmsRequestFailed() {
    isCounting = false;
    setRequestButtonEnabled(true);
    DialogUtils.getErrorAlerter(this, getString(R.string.sms_request_error)).show();
  }

  @Override
  public void onClick(View view) {
    int id = view.getId();

    switch (id) {
      case R.id.btn_back:

        onBackPressed();

        break;
      case R.id.btn_sms_request:

        // The tap is ignored while a request or countdown is running, which prevents duplicate
        // sends.
        if (!isCounting) {

          FetchAPI api = new Fetch().getRetrofit().create(FetchAPI.class);

          PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
          Phonenumber.PhoneNumber phoneProto = null;
          try {
            // Parses with mCountryCode as the default region, so a number without a leading plus
            // is read as belonging to the picked region. A number typed with a plus and a country
            // code overrides that region. A parse failure leaves phoneProto null, which leads to
            // the warning below.
            phoneProto =
                phoneUtil.parse(etvPhoneNo.getText().toString(), mCountryCode);
          } catch (NumberParseException e) {
            e.printStackTrace();
          }

          if (phoneProto != null && phoneUtil.isValidNumber(phoneProto)) {

            // INTERNATIONAL keeps spacing for display on the verification screen. E.164 is the
            // plus-and-digits form sent to the server.
            String internationalFormat = phoneUtil.format(phoneProto, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
            String phoneNo = phoneUtil.format(phoneProto, PhoneNumberUtil.PhoneNumberFormat.E164);

            // The flag and the disabled button are set before the call, so a second tap or
            // keystroke cannot send again while the request is out.
            isCounting = true;
            setRequestButtonEnabled(false);
            api.requestSms(new PhoneNumber(phoneNo))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(
                    smsRequestResponse -> {
                      // Only a 200 with a body starts the countdown and opens verification. Other
                      // responses show the error and let the user send again.
                      if (smsRequestResponse.code() == 200) {

                        if (smsRequestResponse.body() == null) {
                          onSmsRequestFailed();
                          return;
                        }

                        // Starts the 60-second label countdown. The button stays disabled until
                        // onComplete re-enables it.
                        startSendRequestTimer();

                        setRequestButtonEnabled(false);

                        // The verification screen receives the human-readable number and the id
                        // returned by the server.
                        Intent intent = new Intent(this, SmsVerifyActivity.class);
                        intent.putExtra(PHONE_NUMBER, internationalFormat);
                        intent.putExtra(SMS_VERIFICATION_ID,
                            smsRequestResponse.body().getSmsVerificationID());

                        startActivityForResult(intent, 999);
                      } else {
                        onSmsRequestFailed();
                      }
                    },
                    e -> {
                      e.printStackTrace();
                      // Network and other errors are logged and then handled like a non-200
                      // response.
                      onSmsRequestFailed();
                    });
          } else {
            // An invalid or unparseable number only shows a warning. isCounting stays false, so
            // the user can correct the number and send again.
            DialogUtils.getWarningAlerter(this, getString(R.string.sms_error_number)).show();
          }
        }
        break;

      case R.id.dial_code:

        // An empty list means the earlier fetch failed or is still pending. This tap starts
        // another fetch, and the user has to tap again once it finishes.
        if (mDialCodeList.size() == 0) {

          getRegionSelection();

        } else {

          Intent intent = new Intent(this, SmsRegionSelectActivity.class);
          com.google.gson.Gson gson = new com.google.gson.Gson();
          // The whole list goes as one JSON string extra, which the picker decodes with Gson under
          // the same field names.
          intent.putExtra("region", gson.toJson(mDialCodeList));

          startActivityForResult(intent, 852);
        }

        break;

      default:
    }
  }
}
