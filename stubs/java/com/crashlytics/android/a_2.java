// Stand-in for Crashlytics (com.crashlytics.android.Crashlytics, which the app names a_2; Fabric's
// repository and servers are gone): logException writes the exception to the log only.
package com.crashlytics.android;

import android.util.Log;

public final class a_2 {
    private a_2() {
    }

    /** logException */
    public static void a(Throwable throwable) {
        Log.e("Crashlytics", "logException", throwable);
    }
}
