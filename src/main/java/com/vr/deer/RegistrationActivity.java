/*
 * Registration screen that offers Facebook or SMS sign-up beneath a three-page feature carousel.
 * onCreate binds the views, wires click handling and registers a Facebook login callback on a
 * CallbackManager. onActivityResult must pass results to that manager for the callback to run. A
 * Facebook success with email granted sends the access token to the server, stores the returned
 * ids and token in private preferences, hands the token to the fetch service and restarts the task
 * at EnrollActivity. The SMS button opens SmsRegisterActivity instead.
 */
package com.vr.deer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.synnapps.carouselview.CarouselView;
import com.synnapps.carouselview.ViewListener;
import com.vr.deer.controller.smsReg.SmsRegisterActivity;
import com.vr.deer.fetch.Fetch;
import com.vr.deer.fetch.FetchAPI;
import com.vr.deer.fetch.models.FacebookToken;
import com.vr.deer.utils.DialogUtils;
import com.vr.deer.utils.LinksTransformationMethod;

import io.reactivex.android.schedulers.AndroidSchedulers;

import android.content.SharedPreferences;
import android.util.Log;

import java.util.Arrays;

public class RegistrationActivity extends AppCompatActivity implements View.OnClickListener {
    @BindView(R.id.btn_registration_fb_login)
    RelativeLayout btnRegistrationFb;
    @BindView(R.id.btn_registration_sms_login)
    Button btnRegistrationSms;
    @BindView(R.id.carouselView)
    CarouselView carouselView;
    @BindView(R.id.facebook_login_textview)
    TextView tvFbLogin;
    @BindView(R.id.registration_privacy)
    TextView mtvRegistrationPrivacy;

    /**
     * Created in onCreate and used by onActivityResult, so it must exist before any Facebook login
     * result comes back.
     */
    CallbackManager callbackManager;


    /**
     * Supplies the carousel page for a position. onCreate sets three pages, so positions 0, 1 and
     * 2 map to feature1, feature2 and feature3, and the default case covers 0 as well as any other
     * value. Pages are inflated with no parent, so their root layout params are not applied.
     */
    ViewListener viewListener = position -> {
        View customView;
        switch (position) {
            case 1:
                customView = getLayoutInflater().inflate(R.layout.registration_carousel_feature2, null);
                break;
            case 2:
                customView = getLayoutInflater().inflate(R.layout.registration_carousel_feature3, null);
                break;
            default:
                customView = getLayoutInflater().inflate(R.layout.registration_carousel_feature1, null);
                break;
        }
        return customView;
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        // Must run before the bound fields are used below, because they stay null until bound.
        ButterKnife.bind(this);
        carouselView.setPageCount(3);
        carouselView.setViewListener(viewListener);

        btnRegistrationFb.setOnClickListener(this);

        btnRegistrationSms.setOnClickListener(this);

        mtvRegistrationPrivacy.setTransformationMethod(new LinksTransformationMethod(this));
        mtvRegistrationPrivacy.setMovementMethod(LinkMovementMethod.getInstance());

        callbackManager = CallbackManager.Factory.create();
        // Callbacks registered here fire only when onActivityResult passes the login result
        // through callbackManager.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.d("facebooklogin", loginResult.getAccessToken().toString());
                // If loginResult.getRecentlyDeniedPermissions() holds "email" at least once, the
                // denied-error dialog is shown and the server is never called.
                if (com.annimon.stream.Stream.of(loginResult.getRecentlyDeniedPermissions()).filter(permission -> permission.equals("email")).count() > 0) {
                    DialogUtils.getErrorAlerter(RegistrationActivity.this, getString(R.string.registration_fb_denied_error)).show();
                } else {
                    Fetch fetchService = new Fetch();
                    // verifyFb runs on the io scheduler, and both handlers run on the main thread,
                    // so they can show dialogs and start activities.
                    fetchService.getRetrofit().create(FetchAPI.class).verifyFb(new FacebookToken(loginResult.getAccessToken().getToken()))
                            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(tokenDataResponse -> {
                                        // Any status other than 200, including other 2xx codes,
                                        // shows a generic error and stores nothing.
                                        if (tokenDataResponse.code() != 200) {
                                            DialogUtils.getErrorAlerterContentOnly(RegistrationActivity.this, getString(R.string.error)).show();
                                            return;
                                        }
                                        // Saves the server's user id, candidate id, token and
                                        // verification details. apply writes to disk in the
                                        // background but updates the in-memory values at once, so
                                        // EnrollActivity can read them right away.
                                        SharedPreferences.Editor editor = getSharedPreferences("heymandi", Context.MODE_PRIVATE).edit();
                                        editor.putInt("uid", tokenDataResponse.body().getUserID());
                                        editor.putInt("cid", tokenDataResponse.body().getCandidateID());
                                        editor.putString("TOKEN", tokenDataResponse.body().getToken());
                                        editor.putInt("verification_id", tokenDataResponse.body().getVerificationID());
                                        editor.putString("verification_type", tokenDataResponse.body().getVerificationType());
                                        editor.apply();
                                        fetchService.refreshAuthenticationToken(tokenDataResponse.body().getToken());

                                        Intent intent = new Intent(RegistrationActivity.this, EnrollActivity.class);
                                        // NEW_TASK with CLEAR_TASK removes this activity and the
                                        // rest of the back stack, so Back from EnrollActivity does
                                        // not return to registration.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(intent);
                                    },
                                    throwable -> {
                                        // A network or parsing failure shows the same message as a
                                        // denied email permission.
                                        throwable.printStackTrace();
                                        DialogUtils.getErrorAlerterContentOnly(RegistrationActivity.this, getString(R.string.registration_fb_denied_error)).show();
                                    });
                }
            }

            // Cancelling the Facebook dialog leaves the screen unchanged and shows no message.
            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException exception) {
                // Login errors are only printed, and the user sees no dialog.
                exception.printStackTrace();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Clicks on any other view id fall through with no action.
        switch (v.getId()) {
            case R.id.btn_registration_fb_login:
                // Requests email plus gender and location. onSuccess rejects the login only when
                // email is among the recently denied permissions.
                LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email", "user_gender", "user_location"));
                break;

            case R.id.btn_registration_sms_login:
                startActivity(new Intent(this, SmsRegisterActivity.class));
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Facebook SDK gets the result first, then the default handling runs.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }
}
