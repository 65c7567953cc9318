/*
 * Server push message that holds a sender and a HeadlineMessage, is built from JSON by the Gson
 * adapter and is passed around as a Parcelable. The adapter reads message.type, picks the matching
 * HeadlineMessage subclass and lets Gson fill it, then strips the server suffix from the sender.
 * Parcelling records the concrete subclass, so a receive or reply invite keeps its type when read
 * back.
 */
package com.vr.deer.socket.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class ServerMessage implements Parcelable {
    private String from;
    private HeadlineMessage message;

    public ServerMessage() {}

    private ServerMessage(Parcel in) {
        from = in.readString();
        // readParcelable looks up the CREATOR of the class name that writeParcelable recorded, so
        // the concrete subclass is rebuilt rather than the base class.
        message = (HeadlineMessage) in.readParcelable(HeadlineMessage.class.getClassLoader());
    }

    public String getFrom() {
        return this.from;
    }

    public HeadlineMessage getMessage(){
        return this.message;
    }

    /**
     * The returned adapter has to be registered for ServerMessage on the Gson builder for this
     * type dispatch to run.
     */
    public static JsonDeserializer<ServerMessage> getGsonAdapter() {
        return new ServerMessageGsonHandler();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(from);
        dest.writeParcelable(message, flags);
    }

    public static final Creator<ServerMessage> CREATOR = new Creator<ServerMessage>() {
        @Override
        public ServerMessage createFromParcel(Parcel in) {
            return new ServerMessage(in);
        }

        @Override
        public ServerMessage[] newArray(int size) {
            return new ServerMessage[size];
        }
    };

    private static class ServerMessageGsonHandler implements JsonDeserializer<ServerMessage> {

        @Override
        public ServerMessage deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject serverMessage = json.getAsJsonObject();
            JsonObject messageObj = serverMessage.getAsJsonObject("message");
            // valueOf matches the constant name, which equals its serialized value. An unknown
            // type throws IllegalArgumentException, and a missing message object or type field
            // throws NullPointerException.
            HeadlineMessage.Type type = HeadlineMessage.Type.valueOf(messageObj.get("type").getAsString());
            HeadlineMessage messageObject = null;
            // A Type constant with no case here leaves the message null.
            switch (type){
                case receive_invite:
                    messageObject = context.deserialize(messageObj, HeadlineReceiveInvite.class);
                    break;
                case reply_invite:
                    messageObject = context.deserialize(messageObj, HeadlineReplyInvite.class);
            }

            ServerMessage response = new ServerMessage();
            // The from field must be present. Every occurrence of the suffix is removed, so
            // 42@ejabberd becomes 42.
            String from = serverMessage.get("from").getAsString();
            // Strip the "@ejabberd" suffix from the sender
            if (from.contains("@ejabberd")){
                from = from.replace("@ejabberd", "");
            }
            response.from = from;
            response.message = messageObject;
            return response;
        }

    }
}
