package com.vr.deer.fetch.models;

import com.google.gson.a.c_2;

/**
 * The token is set once in the constructor, and there is no getter or setter.
 */
public class FacebookToken {
    @c_2(a = "facebook_token")
    private String token;

    public FacebookToken(String token) {
        this.token = token;
    }
}
