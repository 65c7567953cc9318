package com.vr.deer.socket;

import java.io.Serializable;

/**
 * A chat account: the user id (also the XMPP user name) and the candidate id.
 */
public class User implements Serializable {
    private Integer uid;
    private Integer cid;

    public User(Integer uid, Integer cid) {
        this.uid = uid;
        this.cid = cid;
    }

    public Integer getUid() {
        return uid;
    }

    public Integer getCid() {
        return cid;
    }
}
