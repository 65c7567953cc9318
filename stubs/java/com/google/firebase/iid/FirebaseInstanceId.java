// Stand-in for Firebase Instance ID's FirebaseInstanceId (com.google.firebase.iid; firebase-iid is
// not served and needs Google's servers): the app instance's push token. It makes a random token
// the first time one is asked for and keeps it until deleteInstanceId, after which the next
// getToken makes a new one. Nothing is sent anywhere.
package com.google.firebase.iid;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private String token;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /** The current token, made now if there is none. */
    public synchronized String getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
        }
        return token;
    }

    /** Blocking: drops the instance and its token. */
    public synchronized void deleteInstanceId() throws IOException {
        token = null;
    }
}
