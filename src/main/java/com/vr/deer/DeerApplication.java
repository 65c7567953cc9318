package com.vr.deer;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.vanniktech.emoji.EmojiManager;
import com.vanniktech.emoji.google.GoogleEmojiProvider;
import com.vr.deer.fetch.Fetch;
import com.vr.deer.utils.RealmMigration110;

import io.realm.Realm;
import io.realm.RealmConfiguration;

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
        com.facebook.m.sdkInitialize(this);
    }
}
