/*
 * Request body wrapping a single cid value, serialized under the key cid.
 */
package com.vr.deer.fetch.models;

public class InvitationTarget {
    private Integer cid;

    public InvitationTarget(Integer cid){
        this.cid = cid;
    }
}
