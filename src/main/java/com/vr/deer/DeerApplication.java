package com.vr.deer;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.iid.FirebaseInstanceId;
import com.vanniktech.emoji.EmojiManager;
import com.vanniktech.emoji.google.GoogleEmojiProvider;
import com.vr.deer.fetch.Fetch;
import com.vr.deer.fetch.FetchAPI;
import com.vr.deer.fetch.models.RegisterDeviceToken;
import com.vr.deer.utils.RealmMigration110;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;

/**
 * Sets up what every screen and service expects before it runs: the default Realm with its
 * migration, the REST host with the stored session token, the emoji provider and the Facebook SDK.
 */
public class DeerApplication extends Application {
    public static final long SCHEMA_VERSION = 5;

    @Override
    public void onCreate() {
        super.onCreate();
        Realm.init(this);
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder()
                .schemaVersion(SCHEMA_VERSION)
                .migration(new RealmMigration110(this))
                .build());

        // The system properties point the app at another server; the code's defaults stay.
        Fetch.HOST = System.getProperty("deer.host", Fetch.HOST);
        Fetch.HOST_PROTOCOL = System.getProperty("deer.protocol", Fetch.HOST_PROTOCOL);
        SharedPreferences sharedPreferences = getSharedPreferences("heymandi", Context.MODE_PRIVATE);
        String token = sharedPreferences.getString("TOKEN", null);
        Fetch fetch = new Fetch();
        if (token != null) {
            fetch.refreshAuthenticationToken(token);
        }

        EmojiManager.install(new GoogleEmojiProvider());
        com.facebook.FacebookSdk.sdkInitialize(this);
    }

    /**
     * Turns push notifications on: takes the current FCM token, keeps it under R.string.FCM_TOKEN
     * and registers it with the server (POST apns/register) as onNewToken does.
     */
    public static void registerFCMToken(Context context) {
        String token = FirebaseInstanceId.getInstance().getToken();
        SharedPreferences prefs = context.getSharedPreferences("heymandi", Context.MODE_PRIVATE);
        prefs.edit()
                .putString(context.getString(R.string.FCM_TOKEN), token)
                .putBoolean(context.getString(R.string.pref_notification_id), true)
                .apply();
        new Fetch().getRetrofit().create(FetchAPI.class)
                .registerDeviceToken(new RegisterDeviceToken(token))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(response -> {
                }, Throwable::printStackTrace);
    }

    /**
     * Turns push notifications off by deleting the FCM instance and its token. Blocking: call it
     * off the main thread.
     */
    public static void unregisterFCMToken(Context context) throws IOException {
        FirebaseInstanceId.getInstance().deleteInstanceId();
    }
}
