/*
 * Upgrades the app's Realm schema one step at a time from version 1, with each block advancing
 * oldVersion so that a single call runs every later step in order. The first step adds
 * conversation and conversation-user types, links messages to a conversation and moves a
 * conversation saved as JSON in shared preferences into Realm. The later steps copy participant
 * messages onto conversations, add profile fields to invitations and add send-state and receiver
 * fields to messages. Each step skips a type that is absent from the schema, except that the first
 * step creates the two conversation types.
 */
package com.vr.deer.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.annimon.stream.Stream;
import com.vr.deer.fetch.models.Conversation;
import com.vr.deer.fetch.models.ConversationUser;

import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.FieldAttribute;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

import java.util.Date;

public class RealmMigration110 implements RealmMigration {
    private Context context;

    public RealmMigration110(Context context) {
        this.context = context;
    }

    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long targetVersion) {
        RealmSchema schema = realm.getSchema();
        // Target of the first step; the later steps compare against the literals 3 and 4. Example:
        // a file at version 2 skips the first block and runs the steps for 2, 3 and 4.
        long newVersion = 2;
        if (oldVersion == 1) {
            RealmObjectSchema realmMessageSchema = schema.get("RealmMessage");
            RealmObjectSchema realmConversationUser = realm.getSchema().get("ConversationUser");
            if (realmConversationUser == null) {
                realmConversationUser = schema.create("ConversationUser").addField("id", Integer.class, FieldAttribute.PRIMARY_KEY).addField("cid", Integer.class).addField("uid", Integer.class).addField("message", String.class).addField("timestamp", Date.class);
            } else if (!realmConversationUser.hasField("id")) {
                try {
                    realmConversationUser.removePrimaryKey();
                } catch (Exception e) {
                    Log.e(getClass().getName(), e.getMessage(), e);
                }
                realmConversationUser.addField("id", Integer.class, FieldAttribute.PRIMARY_KEY);
            }
            RealmObjectSchema realmConversationSchema = realm.getSchema().get("Conversation");

            if (realmConversationSchema == null) {
                realmConversationSchema = schema.create("Conversation").addField("id", Integer.class, FieldAttribute.PRIMARY_KEY).addField("message", String.class).addField("isClosed", Boolean.class).addField("timestamp", Date.class).addField("unread", Integer.class).addRealmObjectField("invitor", realmConversationUser).addRealmObjectField("chosen", realmConversationUser);
            }
            if (realmMessageSchema != null) {
                if (!realmMessageSchema.hasField("conversation")) {
                    // Added only when absent, so a schema that already has the link is left as it
                    // is.
                    realmMessageSchema.addRealmObjectField("conversation", realmConversationSchema);
                }

                // Move the conversation stored in shared preferences into Realm
                SharedPreferences sharedPreferences = this.context.getSharedPreferences("heymandi", 0);
                String string = sharedPreferences.getString("conversation", "");
                com.google.gson.GsonBuilder gBuilder = new com.google.gson.GsonBuilder();
                gBuilder.registerTypeAdapter(Conversation.class, new Conversation.ConversationGsonHandler());
                com.google.gson.Gson gson = gBuilder.create();
                // Only a conversation that parses to a non-null object is moved; otherwise the new
                // link on messages stays empty.
                Conversation conversation = gson.fromJson(string, Conversation.class);
                if (conversation != null) {
                    Number maxId = realm.where("ConversationUser").max("id");
                    Integer unreadCount = 0;
                    // New user ids continue after the largest stored one. With a maximum of 7, the
                    // invitor gets 8 and the chosen user 9; with no users they get 1 and 2.
                    Integer nextId = maxId == null ? 1 : maxId.intValue() + 1;
                    ConversationUser invitor = conversation.getInvitor();
                    DynamicRealmObject invitorObject = realm.createObject("ConversationUser", nextId);
                    invitorObject.set("uid", invitor.getUid());
                    invitorObject.set("cid", invitor.getCid());
                    invitorObject.set("message", invitor.getMessage());
                    ConversationUser chosen = conversation.getChosen();
                    DynamicRealmObject chosenObject = realm.createObject("ConversationUser", nextId + 1);
                    chosenObject.set("uid", chosen.getUid());
                    chosenObject.set("cid", chosen.getCid());
                    chosenObject.set("message", chosen.getMessage());
                    // The conversation keeps its parsed id as primary key and starts with an empty
                    // message and zero unread.
                    DynamicRealmObject conversationObject = realm.createObject("Conversation", conversation.getId());
                    conversationObject.set("message", "");
                    conversationObject.set("unread", unreadCount);
                    conversationObject.set("timestamp", conversation.getTimestamp());
                    conversationObject.set("isClosed", conversation.getClosed());
                    conversationObject.set("invitor", invitorObject);
                    conversationObject.set("chosen", chosenObject);
                    // Every stored message is linked to this one conversation, because preferences
                    // hold only a single conversation entry.
                    Stream.of(realm.where("RealmMessage").findAll()).forEach(messageObject -> {
                        messageObject.set("conversation", conversationObject);
                    });

                    // The preference key is deleted only after the Realm objects have been
                    // created.
                    SharedPreferences.Editor edit = sharedPreferences.edit();
                    edit.remove("conversation");
                    edit.apply();
                }
            }
            oldVersion++;
        }
        // This holds only when the first step ran or the file started at version 2.
        if (oldVersion == newVersion) {
            RealmObjectSchema realmConversationSchema = realm.getSchema().get("Conversation");
            if (realmConversationSchema != null) {
                realmConversationSchema.addField("chosenMessage", String.class);
                realmConversationSchema.addField("invitorMessage", String.class);
                Stream.of(realm.where("Conversation").findAll()).forEach(conversationObject -> {
                    try {
                        // Copies each participant's message text onto the conversation. An
                        // IllegalArgumentException is printed, and that conversation keeps null
                        // values.
                        conversationObject.set("chosenMessage", conversationObject.getObject("chosen").get("message"));
                        conversationObject.set("invitorMessage", conversationObject.getObject("invitor").get("message"));
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                });

            }
            RealmObjectSchema realmInvitationSchema = realm.getSchema().get("Invitation");
            if (realmInvitationSchema != null) {
                realmInvitationSchema.addField("gender", String.class);
                realmInvitationSchema.addField("interest", String.class);
            }
            oldVersion++;
        }
        if (oldVersion == 3) {
            RealmObjectSchema realmInvitationSchema = realm.getSchema().get("Invitation");
            if (realmInvitationSchema != null) {
                realmInvitationSchema.addField("location", String.class);
            }
            oldVersion++;
        }
        // The last step does not advance oldVersion because no step follows it.
        if (oldVersion == 4) {
            RealmObjectSchema realmMessageSchema = realm.getSchema().get("RealmMessage");
            if (realmMessageSchema != null) {
                realmMessageSchema.addField("sendMessageState", Integer.class);
                realmMessageSchema.addField("receiver", Integer.class);
            }
        }
    }
}
