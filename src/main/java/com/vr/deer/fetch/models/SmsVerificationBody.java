/*
 * Request body combining an otp, a phone number and an SMS verification id. It uses the same
 * sms_verification_id key that SmsRequestResponse reads, so an id from that response can be passed
 * straight in.
 */
package com.vr.deer.fetch.models;

import com.google.gson.annotations.SerializedName;

public class SmsVerificationBody {
    private String otp;

    @SerializedName("phone_number")
    private String phoneNumber;

    @SerializedName("sms_verification_id")
    private Integer smsVerificationID;

    public SmsVerificationBody (String otp, String phone, Integer smsID) {
        this.otp = otp;
        this.phoneNumber = phone;
        this.smsVerificationID = smsID;
    }
}
