// Stand-in for Facebook Login's LoginManager (sign-in service, not rebuilt): a plain sign-in that
// grants every permission asked for and hands the app a token of its own making, the same one for
// the whole process, on the main thread.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.UUID;

public final class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();
    private static final String TOKEN = "fb-token-" + UUID.randomUUID();
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        FacebookCallback<LoginResult> target = callback;
        if (target == null) {
            return;
        }
        LoginResult result = new LoginResult(new AccessToken(TOKEN, new HashSet<>(permissions)), Collections.emptySet());
        new Handler(Looper.getMainLooper()).post(() -> target.onSuccess(result));
    }
}
