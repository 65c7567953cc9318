/*
 * Request body for flag, which Gson writes under the field names except for should_random. The
 * primitive boolean is always sent, while a null target, list, category or remarks is left out.
 */
package com.vr.deer.fetch.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FlagSuspect {
    private Integer target;
    @SerializedName(value = "should_random")
    private boolean shouldRandom;
    private List<Integer> existed;
    private Integer category;
    private String remarks;

    public FlagSuspect(Integer target, boolean shouldRandom, List<Integer> existed, Integer category, String remarks) {
        this.target = target;
        this.shouldRandom = shouldRandom;
        this.existed = existed;
        this.category = category;
        this.remarks = remarks;
    }
}
