/*
 * Request body for disenroll, written by Gson as a single cid field.
 */
package com.vr.deer.fetch.models;

public class Disenroll {
    private Integer cid;

    public Disenroll(Integer cid) {
        this.cid = cid;
    }
}
