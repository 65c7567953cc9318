// Stand-in for Facebook's AccessToken (sign-in service, not rebuilt).
package com.facebook;

import java.util.Set;

/**
 * Only a token and permissions; Facebook's AccessToken also holds user id and expiry.
 */
public final class AccessToken {
    private final String token;
    private final Set<String> permissions;

    public AccessToken(String token, Set<String> permissions) {
        this.token = token;
        this.permissions = permissions;
    }

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return "{AccessToken permissions:" + permissions + "}";
    }
}
