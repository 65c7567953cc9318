/*
 * Stores one side of a conversation as a Realm object nested in Conversation: a user's uid and
 * cid, with that side's message and time. Neither constructor sets the Long id;
 * newConversationUserId computes the next value for setId.
 */
package com.vr.deer.fetch.models;

import io.realm.RealmObject;
import io.realm.Realm;

import java.util.Date;

public class ConversationUser extends RealmObject {
    private Long id;
    private Integer cid;
    private Integer uid;
    private String message;
    private Date timestamp;

    public ConversationUser(Integer uid, Integer cid, String message, Date timestamp) {
        this.uid = uid;
        this.cid = cid;
        this.message = message;
        this.timestamp = timestamp;
    }

    /**
     * Realm and Gson create instances through this no-argument constructor.
     */
    public ConversationUser(){}

    public void setId(Long id){
        this.id = id;
    }

    public Integer getUid() {
        return uid;
    }

    public Integer getCid() {
        return cid;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Takes the largest stored id and adds one, or returns 1 when there are none, so a maximum of
     * 41 gives 42. The addition is done in int before the result is widened to long.
     */
    public static long newConversationUserId(Realm realm) {
        Number currentIdNum = realm.where(ConversationUser.class).max("id");
        Integer nextId;
        if(currentIdNum == null) {
            nextId = 1;
        } else {
            nextId = currentIdNum.intValue() + 1;
        }
        return nextId;
    }

    public Integer realmGet$cid() {
        return this.cid;
    }

    public Long realmGet$id() {
        return this.id;
    }

    public String realmGet$message() {
        return this.message;
    }

    public Date realmGet$timestamp() {
        return this.timestamp;
    }

    public Integer realmGet$uid() {
        return this.uid;
    }

    public void realmSet$cid(Integer num) {
        this.cid = num;
    }

    public void realmSet$id(Long l) {
        this.id = l;
    }

    public void realmSet$message(String str) {
        this.message = str;
    }

    public void realmSet$timestamp(Date date) {
        this.timestamp = date;
    }

    public void realmSet$uid(Integer num) {
        this.uid = num;
    }
}
