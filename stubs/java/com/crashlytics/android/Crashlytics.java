// Stand-in for Crashlytics (com.crashlytics.android.Crashlytics; Fabric's repository and servers
// are gone): logException writes the exception to the log only.
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {
    private Crashlytics() {
    }

    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "logException", throwable);
    }
}
