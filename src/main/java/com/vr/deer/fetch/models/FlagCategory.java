/*
 * One flag category returned by getFlagCategory: an id, plus a key and names in three languages
 * mapped from name_key, name_en, name_tc and name_sc. Only Gson fills these fields, since there
 * are no setters.
 */
package com.vr.deer.fetch.models;

import com.google.gson.annotations.SerializedName;

public class FlagCategory {
    private Integer id;
    @SerializedName(value = "name_key")
    private String key;
    @SerializedName(value = "name_en")
    private String enName;
    @SerializedName(value = "name_tc")
    private String tcName;
    @SerializedName(value = "name_sc")
    private String scName;

    public Integer getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getEnName() {
        return enName;
    }

    public String getTcName() {
        return tcName;
    }

    public String getScName() {
        return scName;
    }
}
