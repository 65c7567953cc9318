/*
 * Response model reading the sms_verification_id key; the getter returns null when that key is
 * absent.
 */
package com.vr.deer.fetch.models;

import com.google.gson.annotations.SerializedName;

public class SmsRequestResponse {
    @SerializedName("sms_verification_id")
    private Integer smsVerificationID;

    public Integer getSmsVerificationID(){
        return smsVerificationID;
    }

}
