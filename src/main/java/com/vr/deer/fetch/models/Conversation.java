/*
 * Represents one chat between an invitor and a chosen user, stored in Realm and exchanged with the
 * server as JSON. ConversationGsonHandler reads server JSON that uses either candidate-shaped cid_
 * objects or plain user objects, and writes back the plain shape with a timestamp it can parse
 * again. load fills an instance from a socket reply instead. The realmGet$ and realmSet$ methods
 * read and write the same fields.
 */
package com.vr.deer.fetch.models;

import android.util.Log;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.vr.deer.controller.candidate.Candidate;
import com.vr.deer.socket.models.HeadlineReplyInvite;

import io.realm.RealmObject;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

public class Conversation extends RealmObject {
    private Integer id;
    private Boolean isClosed;
    private ConversationUser invitor;
    private ConversationUser chosen;
    /**
     * deserialize always sets this to an empty string; only load and createMock put text here.
     */
    private String message;
    private Date timestamp;
    private String chosenMessage;
    private String invitorMessage;
    private Integer unread;

    /**
     * Starting at 0 gives every instance made here, including each one deserialize builds, a
     * non-null unread count.
     */
    public Conversation() {
        this.setUnread(0);
    }

    /**
     * chosen takes the receiver's uid, cid, message and timestamp, but timestamp is set to the
     * device's current time. invitor and the two side messages keep their previous values.
     */
    public void load(HeadlineReplyInvite invite) {
        this.id = invite.getConversationID();
        this.message = invite.getReceiver().getMessage();
        setClosed(false);
        this.timestamp = new Date();
        this.chosen = new ConversationUser(
                invite.getReceiver().getUser().getUid(),
                invite.getReceiver().getUser().getCid(),
                invite.getReceiver().getMessage(),
                invite.getReceiver().getTimestamp()
        );
    }

    public void setClosed(Boolean isClosed) {
        this.isClosed = isClosed;
    }

    public Integer getId() {
        return id;
    }

    public void setInvitor(ConversationUser invitor) {
        this.invitor = invitor;
    }

    public Boolean getClosed() {
        return isClosed;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public String getChosenMessage() {
        return chosenMessage;
    }

    public String getInvitorMessage() {
        return invitorMessage;
    }

    public void setChosenMessage(String chosenMessage) {
        this.chosenMessage = chosenMessage;
    }

    public void setInvitorMessage(String invitorMessage) {
        this.invitorMessage = invitorMessage;
    }

    /**
     * The chosen side uses uid 490 and cid 488; id stays null, so equals matches any conversation
     * whose id is also null.
     */
    public static Conversation createMock() {
        Conversation conversation = new Conversation();
        conversation.setClosed(false);
        conversation.timestamp = new Date();
        conversation.message = "Mock message";
        conversation.chosen = new ConversationUser(490, 488, "Chosen Message", new Date());
        return conversation;
    }

    public ConversationUser getChosen() {
        return chosen;
    }

    public ConversationUser getInvitor() {
        return invitor;
    }

    public Integer getUnread() {
        return unread;
    }

    public void setUnread(Integer unread) {
        this.unread = unread;
    }

    public static class ConversationGsonHandler implements JsonDeserializer<Conversation>, JsonSerializer<Conversation> {
        @Override
        public Conversation deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject jsonObject = json.getAsJsonObject();

            Conversation conversation = new Conversation();
            // If the id key is missing, get returns null and this line throws a
            // NullPointerException that is not caught here.
            conversation.id = jsonObject.get("id").getAsInt();
            // The closed state is never read from the JSON, so every parsed conversation starts
            // open.
            conversation.isClosed = false;
            // A cid_invitor object is read as a Candidate, and that candidate's id becomes cid. If
            // the candidate or its user is null, the NullPointerException is caught and the same
            // element is read directly as a ConversationUser.
            if(jsonObject.get("cid_invitor") != null) {
                Candidate tmpCandi = context.deserialize(jsonObject.get("cid_invitor"), Candidate.class);
                try {
                    conversation.invitor = new ConversationUser(tmpCandi.getUser().getUid(), tmpCandi.getId(), tmpCandi.getMessage(), tmpCandi.getTimestamp());
                } catch (NullPointerException e){
                    conversation.invitor = context.deserialize(jsonObject.get("cid_invitor"), ConversationUser.class);
                }
            }else {
                // If the invitor key is absent too, Gson returns null for the missing element, and
                // invitor stays null.
                conversation.invitor = context.deserialize(jsonObject.get("invitor"), ConversationUser.class);
            }
            if(jsonObject.get("cid_chosen") != null) {
                Candidate tmpCandi = context.deserialize(jsonObject.get("cid_chosen"), Candidate.class);
                try {
                    conversation.chosen = new ConversationUser(tmpCandi.getUser().getUid(), tmpCandi.getId(), tmpCandi.getMessage(), tmpCandi.getTimestamp());
                } catch (NullPointerException e){
                    conversation.chosen = context.deserialize(jsonObject.get("cid_chosen"), ConversationUser.class);
                }
            }else {
                conversation.chosen = context.deserialize(jsonObject.get("chosen"), ConversationUser.class);
            }
            // An absent key gives an empty string, but an explicit JSON null still deserializes to
            // null.
            if(jsonObject.get("cid_chosen_message") != null) {
                conversation.setChosenMessage(context.deserialize(jsonObject.get("cid_chosen_message"), String.class));
            }else {
                conversation.setChosenMessage("");
            }
            if(jsonObject.get("cid_invitor_message") != null) {
                conversation.setInvitorMessage(context.deserialize(jsonObject.get("cid_invitor_message"), String.class));
            }else {
                conversation.setInvitorMessage("");
            }
            conversation.message = "";
            // Six fraction digits in UTC, cut to three since SimpleDateFormat reads them as milliseconds.
            // serialize writes the same form and zone, so its output parses back here.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ENGLISH);
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                // For example, .123456 becomes .123, and three or fewer digits are left as they
                // are. parse(String) ignores any text after the pattern, so a trailing zone letter
                // does not change the UTC reading.
                conversation.timestamp = formatter.parse(jsonObject.get("timestamp").getAsString().replaceFirst("(\\.\\d{3})\\d+", "$1"));
            } catch (NullPointerException e) {
                // No "timestamp" field, fall back to "created_at"
                try {
                    // If created_at is also missing, the NullPointerException from this line is
                    // not handled by the catch below and leaves deserialize.
                    conversation.timestamp = formatter.parse(jsonObject.get("created_at").getAsString().replaceFirst("(\\.\\d{3})\\d+", "$1"));
                } catch (ParseException exd) {
                    conversation.timestamp = new Date();
                    Log.e(Conversation.class.getName(), "Unable to parse conversation date", exd);
                }
            } catch (ParseException exd) {
                // The same fallback applies when timestamp is present but unparseable, for example
                // when it has no fraction part.
                conversation.timestamp = new Date();
                Log.e(Conversation.class.getName(), "Unable to parse conversation date", exd);
            }

            return conversation;
        }

        @Override
        public JsonElement serialize(Conversation src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("id", src.getId());
            // message and isClosed are written as fixed values, and the side messages and unread
            // are not written, so a round trip brings them back as empty strings and 0.
            jsonObject.addProperty("message", "");
            jsonObject.addProperty("isClosed", false);

            // The quoted '000' adds three literal zeros, so 123 ms is written as .123000, which
            // deserialize cuts back to .123.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'000'", Locale.ENGLISH);
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

            jsonObject.add("timestamp", context.serialize(formatter.format(src.getTimestamp())));
            // The plain invitor and chosen keys make deserialize read this output through its
            // non-cid branches.
            jsonObject.add("invitor", context.serialize(src.getInvitor()));
            jsonObject.add("chosen", context.serialize(src.getChosen()));
            return jsonObject;
        }
    }

    @Override
    public boolean equals(Object o) {
        // Only id decides equality; the closed state and the messages are ignored, and two null
        // ids compare equal.
        return o instanceof Conversation && Objects.equals(((Conversation) o).id, id);
    }

    public ConversationUser realmGet$chosen() {
        return this.chosen;
    }

    public String realmGet$chosenMessage() {
        return this.chosenMessage;
    }

    public Integer realmGet$id() {
        return this.id;
    }

    public ConversationUser realmGet$invitor() {
        return this.invitor;
    }

    public String realmGet$invitorMessage() {
        return this.invitorMessage;
    }

    public Boolean realmGet$isClosed() {
        return this.isClosed;
    }

    public String realmGet$message() {
        return this.message;
    }

    public Date realmGet$timestamp() {
        return this.timestamp;
    }

    public Integer realmGet$unread() {
        return this.unread;
    }

    public void realmSet$chosen(ConversationUser conversationUser) {
        this.chosen = conversationUser;
    }

    public void realmSet$chosenMessage(String str) {
        this.chosenMessage = str;
    }

    public void realmSet$id(Integer num) {
        this.id = num;
    }

    public void realmSet$invitor(ConversationUser conversationUser) {
        this.invitor = conversationUser;
    }

    public void realmSet$invitorMessage(String str) {
        this.invitorMessage = str;
    }

    public void realmSet$isClosed(Boolean bool) {
        this.isClosed = bool;
    }

    public void realmSet$message(String str) {
        this.message = str;
    }

    public void realmSet$timestamp(Date date) {
        this.timestamp = date;
    }

    public void realmSet$unread(Integer num) {
        this.unread = num;
    }
}
