/*
 * Reply-to-invite headline, tagged reply_invite, that carries a conversation id, the receiving
 * Candidate and an integer status. Its parcel layout is the base tag, then cid, receiver and
 * status, and the parcel constructor reads them back in that same order.
 */
package com.vr.deer.socket.models;

import android.os.Parcel;

import com.vr.deer.controller.candidate.Candidate;

public class HeadlineReplyInvite extends HeadlineMessage {

    private Integer cid;
    private Candidate receiver;
    private Integer status;

    public HeadlineReplyInvite() {
        type = Type.reply_invite;
    }

    public HeadlineReplyInvite(Parcel in) {
        super(in);
        this.cid = in.readInt();
        // The receiver goes through Java serialization, so Candidate must be Serializable for the
        // write and the cast to succeed.
        this.receiver = (Candidate) in.readSerializable();
        this.status = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // writeInt unboxes cid and status, so both must be non-null here.
        dest.writeInt(cid);
        dest.writeSerializable(receiver);
        dest.writeInt(status);
    }

    public static final Creator<HeadlineReplyInvite> CREATOR = new Creator<HeadlineReplyInvite>() {
        @Override
        public HeadlineReplyInvite createFromParcel(Parcel in) {
            return new HeadlineReplyInvite(in);
        }

        @Override
        public HeadlineReplyInvite[] newArray(int size) {
            return new HeadlineReplyInvite[size];
        }
    };

    public Integer getConversationID() {
        return cid;
    }

    public Candidate getReceiver() {
        return receiver;
    }

    public Integer getStatus() {
        return status;
    }

}
