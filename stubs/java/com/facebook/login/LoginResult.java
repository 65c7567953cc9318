// Stand-in for Facebook Login's LoginResult (sign-in service, not rebuilt).
package com.facebook.login;

import com.facebook.AccessToken;

import java.util.Set;

/**
 * Lacks Facebook's getRecentlyGrantedPermissions; holds only the token and denied permissions.
 */
public final class LoginResult {
    private final AccessToken accessToken;
    private final Set<String> deniedPermissions;

    public LoginResult(AccessToken accessToken, Set<String> deniedPermissions) {
        this.accessToken = accessToken;
        this.deniedPermissions = deniedPermissions;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }

    public Set<String> getRecentlyDeniedPermissions() {
        return deniedPermissions;
    }
}
