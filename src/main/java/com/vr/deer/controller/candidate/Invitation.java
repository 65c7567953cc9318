/*
 * Realm-persisted invitation from another user, filled from a received server message and checked
 * against a 15-second window. load copies the message, the candidate and invitation ids, the
 * timestamp, the profile strings and the sender out of a ServerMessage. isValidInvitation then
 * uses getTimeRemaining to decide whether the invitation's time is still inside the window. Both
 * the getters and load go through the realmGet$ and realmSet$ accessors.
 */
package com.vr.deer.controller.candidate;

import com.vr.deer.socket.models.HeadlineReceiveInvite;
import com.vr.deer.socket.models.ServerMessage;

import io.realm.RealmObject;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.joda.time.Seconds;

public class Invitation extends RealmObject {
    /**
     * The window length in seconds. Because it is static, it is not stored with each object.
     */
    private static final long MAX_INTERVAL = 15;
    private Integer iid;
    private Integer cid;
    private Integer from;
    private String message;
    private Date timestamp;
    private String gender;
    private String interest;
    private String location;

    public Invitation() {
    }

    public void load(ServerMessage sm) {
        // Precondition: sm must carry a HeadlineReceiveInvite and a numeric sender id, or the cast
        // or the parseInt below throws.
        HeadlineReceiveInvite msg = (HeadlineReceiveInvite) sm.getMessage();
        realmSet$message(msg.getMessage());
        realmSet$cid(msg.getCid());
        realmSet$iid(msg.getInvitation_id());
        realmSet$timestamp(msg.getTimestamp());
        realmSet$from(Integer.parseInt(sm.getFrom()));
        realmSet$gender(msg.getGender());
        realmSet$interest(msg.getInterest());
        realmSet$location(msg.getLocation());

    }

    public Boolean isValidInvitation() {
        // Checked first, so getTimeRemaining is reached only when a timestamp exists.
        if (realmGet$timestamp() == null) return false;
        long timeRemaining = getTimeRemaining();
        // getTimeRemaining is 15 minus an absolute value, so it never exceeds 15, and validity
        // comes down to at least 2 seconds being left. For example, 10 s apart leaves 5 and is
        // valid, while 14 s apart leaves 1 and is not.
        if (timeRemaining > MAX_INTERVAL || timeRemaining <= 1) {
            return false;
        }
        return true;
    }

    /**
     * Timestamp 5 s before now: 15 - |5| = 10 seconds; past 15 s it turns negative. The abs gives a
     * timestamp 5 s in the future the same result.
     */
    public Long getTimeRemaining() {
        // withZone keeps the same instant, so the zone does not affect the difference.
        // secondsBetween counts whole seconds and drops any fraction.
        DateTime now = LocalDateTime.now().toDateTime().withZone(DateTimeZone.UTC);
        DateTime expire = new DateTime(realmGet$timestamp()).withZone(DateTimeZone.UTC);

        return MAX_INTERVAL - Math.abs((long) Seconds.secondsBetween(now, expire).getSeconds());
    }

    public Integer getIid() {
        return realmGet$iid();
    }

    public String getMessage() {
        return realmGet$message();
    }

    public String getGender() {
        return realmGet$gender();
    }

    public String getInterest() {
        return realmGet$interest();
    }

    public String getLocation() {
        return realmGet$location();
    }

    /**
     * Raw field accessors; the public getters and load read and write the fields only through
     * these.
     */
    public Integer realmGet$cid() {
        return cid;
    }

    public Integer realmGet$from() {
        return from;
    }

    public String realmGet$gender() {
        return gender;
    }

    public Integer realmGet$iid() {
        return iid;
    }

    public String realmGet$interest() {
        return interest;
    }

    public String realmGet$location() {
        return location;
    }

    public String realmGet$message() {
        return message;
    }

    public Date realmGet$timestamp() {
        return timestamp;
    }

    public void realmSet$cid(Integer value) {
        this.cid = value;
    }

    public void realmSet$from(Integer value) {
        this.from = value;
    }

    public void realmSet$gender(String value) {
        this.gender = value;
    }

    public void realmSet$iid(Integer value) {
        this.iid = value;
    }

    public void realmSet$interest(String value) {
        this.interest = value;
    }

    public void realmSet$location(String value) {
        this.location = value;
    }

    public void realmSet$message(String value) {
        this.message = value;
    }

    public void realmSet$timestamp(Date value) {
        this.timestamp = value;
    }
}
