/*
 * Request body sending one phone number under the JSON key phone_number.
 */
package com.vr.deer.fetch.models;

import com.google.gson.annotations.SerializedName;

public class PhoneNumber {
    @SerializedName("phone_number")
    private String phoneNumber;

    public PhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
