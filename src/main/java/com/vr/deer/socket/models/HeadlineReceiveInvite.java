/*
 * Invitation headline whose tag is fixed to receive_invite, parcelling seven fields after the base
 * tag. The parcel constructor reads them in exactly the order writeToParcel writes them, so the
 * two must change together.
 */
package com.vr.deer.socket.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class HeadlineReceiveInvite extends HeadlineMessage implements Parcelable {

    private Integer cid;
    private Integer invitation_id;
    private String message;
    private Date timestamp;
    private String gender;
    private String interest;
    private String location;

    /**
     * Gson calls this constructor when ServerMessage deserializes the payload, so type is already
     * set before the JSON fields are copied in.
     */
    public HeadlineReceiveInvite() {
        type = Type.receive_invite;
    }

    public HeadlineReceiveInvite(Parcel in) {
        super(in);
        cid = in.readInt();
        invitation_id = in.readInt();
        message = in.readString();
        // The timestamp travels as epoch milliseconds and is rebuilt here as a new Date.
        timestamp = new Date(in.readLong());
        gender = in.readString();
        interest = in.readString();
        location = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // writeInt unboxes cid and invitation_id, and getTime dereferences timestamp, so these
        // three must be non-null before parcelling; the String fields may be null.
        dest.writeInt(cid);
        dest.writeInt(invitation_id);
        dest.writeString(message);
        dest.writeLong(timestamp.getTime());
        dest.writeString(gender);
        dest.writeString(interest);
        dest.writeString(location);
    }

    public static final Creator<HeadlineReceiveInvite> CREATOR = new Creator<HeadlineReceiveInvite>() {
        @Override
        public HeadlineReceiveInvite createFromParcel(Parcel in) {
            return new HeadlineReceiveInvite(in);
        }

        @Override
        public HeadlineReceiveInvite[] newArray(int size) {
            return new HeadlineReceiveInvite[size];
        }
    };

    public Integer getCid() {
        return cid;
    }

    public Integer getInvitation_id() {
        return invitation_id;
    }

    public String getMessage() {
        return message;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public String getGender() {
        return gender;
    }

    public String getInterest() {
        return interest;
    }

    public String getLocation() {
        return location;
    }

}
