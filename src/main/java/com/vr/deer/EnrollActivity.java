package com.vr.deer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.vr.deer.fetch.Fetch;
import com.vr.deer.fetch.FetchAPI;
import com.vr.deer.fetch.models.EnrollResult;
import com.vr.deer.fetch.models.Enrollment;
import com.vr.deer.utils.DialogUtils;
import com.vr.deer.utils.LocationUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.Locale;

/**
 * Launcher and root of the task. Without a stored session it sends the user to the welcome
 * screen; with one it enrols the user's message with the server, stores what the server answers
 * and opens the home screen. A purchase or restore returns here (CLEAR_TOP | SINGLE_TOP) to enrol
 * again, so the stored transaction is fresh.
 */
public class EnrollActivity extends AppCompatActivity {
    private SharedPreferences prefs;
    private EditText etvMessage;
    private Button btnEnroll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("heymandi", Context.MODE_PRIVATE);
        if (prefs.getString("TOKEN", null) == null) {
            startActivity(new Intent(this, RegistrationActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_enroll);
        etvMessage = findViewById(R.id.enroll_message);
        btnEnroll = findViewById(R.id.btn_enroll);
        etvMessage.setText(prefs.getString("username", ""));
        btnEnroll.setOnClickListener(v -> enroll());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (etvMessage != null) {
            enroll();
        }
    }

    private void enroll() {
        String message = etvMessage.getText().toString().trim();
        String language = Locale.getDefault().getLanguage();
        btnEnroll.setEnabled(false);
        // The area look-up geocodes and blocks, so the body is made off the main thread.
        Observable.fromCallable(() -> new Enrollment(message, LocationUtils.getSubAdminArea(this), language))
                .flatMap(enrollment -> new Fetch().getRetrofit().create(FetchAPI.class).enroll(enrollment))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    btnEnroll.setEnabled(true);
                    if (response.code() != 200 || response.body() == null) {
                        DialogUtils.getErrorAlerterContentOnly(this, getString(R.string.error)).show();
                        return;
                    }
                    EnrollResult result = response.body();
                    Gson gson = new Gson();
                    prefs.edit()
                            .putString("TOKEN", result.getTOKEN())
                            .putInt("uid", result.getUid())
                            .putInt("cid", result.getCid())
                            .putString(getString(R.string.interest_list), gson.toJson(result.getInterestList()))
                            .putString(getString(R.string.profile), result.getProfile() == null ? null : result.getProfile().toString())
                            .putString("latestTransaction", result.getLatestTransaction() == null ? null : result.getLatestTransaction().toString())
                            .putString("username", message)
                            .putString("system_language", language)
                            .apply();
                    new Fetch().refreshAuthenticationToken(result.getTOKEN());
                    startActivity(new Intent(this, MainActivity.class));
                    finish();
                }, throwable -> {
                    throwable.printStackTrace();
                    btnEnroll.setEnabled(true);
                    DialogUtils.getErrorAlerterContentOnly(this, getString(R.string.error)).show();
                });
    }
}
