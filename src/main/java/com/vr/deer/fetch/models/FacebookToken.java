/*
 * Request body for verifyFb, which sends the token under the key facebook_token.
 */
package com.vr.deer.fetch.models;

import com.google.gson.annotations.SerializedName;

public class FacebookToken {
    @SerializedName(value = "facebook_token")
    private String token;

    public FacebookToken(String token) {
        this.token = token;
    }
}
