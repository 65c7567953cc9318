// Stand-in for Facebook Login's LoginResult (sign-in service, not rebuilt).
package com.facebook.login;

import com.facebook.AccessToken;

import java.util.Set;

public final class o {
    private final AccessToken accessToken;
    private final Set<String> deniedPermissions;

    public o(AccessToken accessToken, Set<String> deniedPermissions) {
        this.accessToken = accessToken;
        this.deniedPermissions = deniedPermissions;
    }

    /** getAccessToken */
    public AccessToken a() {
        return accessToken;
    }

    /** getRecentlyDeniedPermissions */
    public Set<String> c() {
        return deniedPermissions;
    }
}
