/*
 * Base for headline payloads tagged with a Type. Each subclass sets the tag in its no-argument
 * constructor and parcels its own fields after the tag. The tag is written as its string value,
 * which equals the constant name, so valueOf can read it back.
 */
package com.vr.deer.socket.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class HeadlineMessage  implements Parcelable {
    protected Type type;

    public HeadlineMessage() {}

    HeadlineMessage(Parcel in) {
        type = Type.valueOf(in.readString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // type must be set before this runs, because the no-argument constructor leaves it null
        // and getValue on null throws.
        dest.writeString(type.getValue());
    }

    public static final Creator<HeadlineMessage> CREATOR = new Creator<HeadlineMessage>() {
        @Override
        public HeadlineMessage createFromParcel(Parcel in) {
            return new HeadlineMessage(in);
        }

        @Override
        public HeadlineMessage[] newArray(int size) {
            return new HeadlineMessage[size];
        }
    };

    public Type getType() {
        return type;
    }

    public enum Type {
      @SerializedName(value = "receive_invite")
      receive_invite("receive_invite"),
      @SerializedName(value = "reply_invite")
      reply_invite("reply_invite");

        private String value;

        Type(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

}
