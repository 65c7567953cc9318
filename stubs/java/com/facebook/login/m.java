// Stand-in for Facebook Login's LoginManager (sign-in service, not rebuilt): a plain sign-in that
// grants every permission asked for and hands the app a token of its own making, the same one for
// the whole process, on the main thread.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.e;
import com.facebook.g;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.UUID;

public final class m {
    private static final m INSTANCE = new m();
    private static final String TOKEN = "fb-token-" + UUID.randomUUID();
    private g<o> callback;

    /** getInstance */
    public static m a() {
        return INSTANCE;
    }

    /** registerCallback */
    public void a(e callbackManager, g<o> callback) {
        this.callback = callback;
    }

    /** logInWithReadPermissions */
    public void a(Activity activity, Collection<String> permissions) {
        g<o> target = callback;
        if (target == null) {
            return;
        }
        o result = new o(new AccessToken(TOKEN, new HashSet<>(permissions)), Collections.emptySet());
        new Handler(Looper.getMainLooper()).post(() -> target.onSuccess(result));
    }
}
