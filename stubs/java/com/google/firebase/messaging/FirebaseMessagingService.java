// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (com.google.firebase.messaging;
// firebase-messaging is not served and needs Google's servers): a Service base class whose
// onNewToken and onMessageReceived do nothing. Nothing delivers tokens or messages here: a test
// calls them directly, with a RemoteMessage built by RemoteMessage.Builder.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }
}
