/*
 * Second step of SMS sign-up: shows the phone number and verification id passed in from the
 * previous screen, lets the user type the code they received and confirm it with the server, and
 * offers a resend link that stays locked behind a 60-second countdown. The countdown starts on
 * creation and again after each successful resend. The isCounting flag is shared by the click
 * handler, the countdown stream and its observer, and decides when the link can be used. A correct
 * code stores the returned ids and token in shared preferences and replaces the task with the
 * enrol screen.
 */
package com.vr.deer.controller.smsReg;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.vr.deer.EnrollActivity;
import com.vr.deer.R;
import com.vr.deer.fetch.Fetch;
import com.vr.deer.fetch.FetchAPI;
import com.vr.deer.fetch.models.PhoneNumber;
import com.vr.deer.fetch.models.SmsVerificationBody;
import com.vr.deer.utils.DialogUtils;

import io.reactivex.Observable;
import io.reactivex.Observer;

import java.util.concurrent.TimeUnit;

public class SmsVerifyActivity extends AppCompatActivity implements View.OnClickListener {

    @BindView(R.id.btn_back) ImageView mBtnBack;
    @BindView(R.id.tv_phone_num) TextView mtvPhoneNumber;
    @BindView(R.id.etv_verification_code) EditText mEtvVerificationCode;
    @BindView(R.id.sms_confirm_btn) Button mBtnConfirm;
    @BindView(R.id.sms_cant_receive) TextView mtvCantReceive;

    io.reactivex.disposables.Disposable mDisposable;
    /**
     * Sent along with the code when confirming. getInt yields 0 if this extra is absent while
     * other extras exist, and the field stays null when the intent has no extras at all.
     */
    Integer smsVerificationID;

    /**
     * True while a resend request is out or the countdown runs. Clearing it makes the countdown
     * stream end at its next tick.
     */
    boolean isCounting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_confirm);
        ButterKnife.bind(this);

        if(getIntent().getExtras()!=null){
            String phoneNumber = getIntent().getExtras().getString(SmsRegisterActivity.PHONE_NUMBER);
            mtvPhoneNumber.setText(phoneNumber);
            smsVerificationID = getIntent().getExtras().getInt(SmsRegisterActivity.SMS_VERIFICATION_ID);
        }
        mBtnBack.setOnClickListener(this);
        mtvCantReceive.setOnClickListener(this);
        mBtnConfirm.setOnClickListener(this);
        // Starting the countdown here keeps the resend link disabled for the first minute after
        // the screen opens.
        startSendRequestTimer();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only clears the flag: the running countdown stream sees it at its next one-second tick
        // and completes then, not at once.
        disposeCountDown();
    }

    public void disposeCountDown() {
        isCounting = false;
    }

    /**
     * Locks the resend link and subscribes a fresh observer to a new countdown stream; the
     * observer returned is the one subscribed. Each call starts an independent stream.
     */
    Observer startSendRequestTimer(){
        isCounting = true;
        mtvCantReceive.setEnabled(false);
        Observer<Long> observer = getObserver();
        getObservable().subscribe(observer);
        return observer;
    }

    private Observable<Long> getObservable() {
        // Emits 0, 1, …, 59 one second apart and then completes, so a full countdown lasts 60
        // seconds. takeUntil with a predicate passes on the tick where isCounting is found false
        // and then completes, which also runs onComplete. Ticks are produced off the main thread
        // and delivered on it, because the observer touches views.
        return Observable.interval(1, TimeUnit.SECONDS)
                .take(60)
                .takeUntil(( count) -> !isCounting)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }

    private Observer<Long> getObserver() {
        return new Observer<Long>() {

            @Override
            public void onSubscribe(io.reactivex.disposables.Disposable d) {
                // Shows 59 straight away, a second before the first tick arrives.
                mtvCantReceive.setText(String.format(
                        getString(R.string.sms_cant_receive_counting),
                        59));
            }

            @Override
            public void onNext(Long aLong) {
                // Tick n shows 60 - n - 1 seconds left: tick 0 shows 59 and the last tick, 59,
                // shows 0. Because onSubscribe also shows 59, that number stays on screen for two
                // seconds.
                mtvCantReceive.setText(String.format(
                        getString(R.string.sms_cant_receive_counting),
                        (60 - aLong - 1)));
            }

            @Override
            public void onError(Throwable e) {
                isCounting = false;
                mtvCantReceive.setText(getString(R.string.sms_send));
            }

            @Override
            public void onComplete() {
                // Both a natural end and a cleared isCounting land here: the link reads as a send
                // action again and accepts clicks.
                isCounting = false;
                mtvCantReceive.setText(getString(R.string.sms_send));
                mtvCantReceive.setEnabled(true);
            }
        };
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_back:
                finish();
                break;
            case R.id.sms_cant_receive:
                /* If it's counting, ignore the click event. */
                if(isCounting) return;
                FetchAPI fetchAPI = new Fetch().getRetrofit().create(FetchAPI.class);
                String phoneNumber = mtvPhoneNumber.getText().toString();
                // Whitespace in the displayed number is stripped before sending, so "0912 345 678"
                // becomes "0912345678".
                phoneNumber = phoneNumber.replaceAll("\\s+","");
                // Set before the request goes out so that further taps are ignored while it is
                // pending. The success branch restarts the countdown, and both failure branches
                // undo this through onResendFailed.
                isCounting = true;
                mtvCantReceive.setEnabled(false);
                fetchAPI.requestSms(new PhoneNumber(phoneNumber))
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(response -> {
                            if(response.code() != 200){
                                onResendFailed();
                                DialogUtils.getErrorAlerter(this,
                                        getString(R.string.sms_request_error)).show();
                            } else {
                                startSendRequestTimer();
                                DialogUtils.getSuccessAlerterContentOnly(this,
                                        getString(R.string.sms_request_success)).show();
                            }
                        }, e -> {
                            e.printStackTrace();
                            onResendFailed();
                            DialogUtils.getErrorAlerter(this,
                                    getString(R.string.sms_request_error)).show();
                        });
                break;
            case R.id.sms_confirm_btn:
                String code = mEtvVerificationCode.getText().toString();
                // phoneNumber is the local declared in the resend case: all cases of a switch
                // share one scope, so here it is only assigned, not declared again.
                phoneNumber = mtvPhoneNumber.getText().toString();
                phoneNumber = phoneNumber.replaceAll("\\s+","");
                Fetch fetch = new Fetch();
                fetch.getRetrofit().create(FetchAPI.class)
                        .verifySmsCode(new SmsVerificationBody(code, phoneNumber, smsVerificationID))
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe( response -> {
                            // Any reply other than 200 is reported as a wrong code, whatever the
                            // actual cause.
                            if (response.code() != 200) {
                                DialogUtils.getWarningAlerter(this,
                                        getString(R.string.sms_error_code)).show();
                            } else {
                                if (response.body() == null) {
                                    // A 200 reply with no body leaves the screen as it is and
                                    // shows no message.
                                    return;
                                } else {
                                    // Saves the returned user id, candidate id, token and
                                    // verification data. The messaging service reads uid and cid
                                    // back from these keys, and apply writes them asynchronously.
                                    SharedPreferences sp = getSharedPreferences(
                                            "heymandi", MODE_PRIVATE);
                                    SharedPreferences.Editor editor = sp.edit();
                                    editor.putInt("uid",
                                            response.body().getUserID());
                                    editor.putInt("cid",
                                            response.body().getCandidateID());
                                    editor.putString("TOKEN",
                                            response.body().getToken());
                                    editor.putInt("verification_id",
                                            response.body().getVerificationID());
                                    editor.putString("verification_type",
                                            response.body().getVerificationType());
                                    editor.apply();

                                    // The same Fetch instance is given the new token. NEW_TASK |
                                    // CLEAR_TASK then starts the enrol screen in a fresh task,
                                    // removing this screen and everything below it from the back
                                    // stack.
                                    fetch.refreshAuthenticationToken(response.body().getToken());
                                    Intent it = new Intent(this, EnrollActivity.class);
                                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                            Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(it);
                                }
                            }
                        }, e -> {
                            e.printStackTrace();
                            DialogUtils.getErrorAlerter(this, getString(R.string.error)).show();
                        });
                break;
        }
    }

    /** A resend that sent no SMS: the user may ask again at once. */
    private void onResendFailed() {
        isCounting = false;
        mtvCantReceive.setEnabled(true);
    }
}
