package com.vr.deer.controller.smsReg;

import com.google.gson.a.c_2;

public class DialCode {

    @c_2(a = "dial_code")
    private String dialCode;

    @c_2(a = "name_en")
    private String nameEn;

    @c_2(a = "country_code")
    private String countryCode;

    public DialCode() {
    }

    /**
     * Each getter returns an empty string for a missing value, so callers never receive null.
     */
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
