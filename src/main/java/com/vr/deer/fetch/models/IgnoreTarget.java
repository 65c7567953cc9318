/*
 * Request body pairing a target id with a should_random flag and a list of existing ids. The
 * annotations set the JSON keys, and existed is sent under its own field name.
 */
package com.vr.deer.fetch.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class IgnoreTarget {
    @SerializedName("target")
    int targetId;

    @SerializedName("should_random")
    boolean shouldRandom;

    List<Integer> existed;

    public IgnoreTarget(int id, boolean shouldRandom, List<Integer> existed) {
        this.targetId = id;
        this.shouldRandom = shouldRandom;
        this.existed = existed;
    }
}
