// Stand-in for FacebookSdk (sign-in service, not rebuilt): keeps the application context.
package com.facebook;

import android.content.Context;

public final class m {
    private static Context applicationContext;

    private m() {
    }

    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    /** getApplicationContext */
    public static Context f() {
        return applicationContext;
    }
}
