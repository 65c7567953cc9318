/*
 * Holds one region entry that Gson reads from JSON under the annotated field names. Each getter
 * returns an empty string in place of a missing field, so callers can format and filter entries
 * without null checks.
 */
package com.vr.deer.controller.smsReg;

import com.google.gson.annotations.SerializedName;

public class DialCode {

    @SerializedName(value = "dial_code")
    private String dialCode;

    @SerializedName(value = "name_en")
    private String nameEn;

    @SerializedName(value = "country_code")
    private String countryCode;

    public DialCode() {
    }

    String getNameEn() {
        return nameEn == null ? "" : nameEn;
    }

    String getDialCode() {
        return dialCode == null ? "" : dialCode;
    }

    String getCountryCode() {
        return countryCode == null ? "" : countryCode;
    }

}
