/*
 * Response of enroll, filled by Gson from keys that match the field names, including the
 * upper-case TOKEN. profile and latest_transaction stay untyped JSON trees, and any key the server
 * leaves out leaves its field null.
 */
package com.vr.deer.fetch.models;

import com.google.gson.annotations.SerializedName;
import com.google.gson.JsonObject;

import java.util.List;

public class EnrollResult {
    private String TOKEN;
    private Integer uid;
    private Integer cid;
    private List<Interest> interest;
    private JsonObject profile;
    @SerializedName(value = "latest_transaction")
    private JsonObject latestTransaction;

    public String getTOKEN() {
        return TOKEN;
    }

    public Integer getUid() {
        return uid;
    }

    public Integer getCid() {
        return cid;
    }

    public List<Interest> getInterestList() {
        return interest;
    }

    public JsonObject getProfile() {
        return profile;
    }

    public JsonObject getLatestTransaction() {
        return latestTransaction;
    }
}
