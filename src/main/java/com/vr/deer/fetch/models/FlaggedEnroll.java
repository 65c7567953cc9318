/*
 * Holds udid, type and message, set only by the constructor, with no getters.
 */
package com.vr.deer.fetch.models;

public class FlaggedEnroll {
    private String udid;
    private int type;
    private String message;

    public FlaggedEnroll(String udid, int type, String message) {
        this.udid = udid;
        this.type = type;
        this.message = message;
    }
}
