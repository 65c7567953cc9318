package com.vr.deer.fetch.models;

import com.google.gson.a.c_2;
import com.google.gson.o;

import java.util.List;

/**
 * Unannotated fields, including the uppercase TOKEN, are matched to JSON keys by exact Java name.
 * Keys missing from the response leave their fields null.
 */
public class EnrollResult {
    private String TOKEN;
    private Integer uid;
    private Integer cid;
    private List<Interest> interest;
    private o profile;
    @c_2(a = "latest_transaction")
    private o latestTransaction;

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

    public o getProfile() {
        return profile;
    }

    public o getLatestTransaction() {
        return latestTransaction;
    }
}
