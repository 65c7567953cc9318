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

/**
 * Version steps run in order: oldVersion is incremented after each, so migrating from 1 applies
 * every later step in one call.
 */
public class RealmMigration110 implements RealmMigration {
    private Context context;

    public RealmMigration110(Context context) {
        this.context = context;
    }

    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long targetVersion) {
        RealmSchema schema = realm.m();
        long newVersion = 2;
        if (oldVersion == 1) {
            RealmObjectSchema realmMessageSchema = schema.a("RealmMessage");
            RealmObjectSchema realmConversationUser = realm.m().a("ConversationUser");
            // With no ConversationUser class, one is built with an integer primary key id.
            if (realmConversationUser == null) {
                realmConversationUser = schema.b("ConversationUser").a("id", Integer.class, FieldAttribute.PRIMARY_KEY).a("cid", Integer.class).a("uid", Integer.class).a("message", String.class).a("timestamp", Date.class);
            } else if (!realmConversationUser.c("id")) {
                try {
                    realmConversationUser.a();
                } catch (Exception e) {
                    Log.e(getClass().getName(), e.getMessage(), e);
                }
                realmConversationUser.a("id", Integer.class, FieldAttribute.PRIMARY_KEY);
            }
            RealmObjectSchema realmConversationSchema = realm.m().a("Conversation");

            if (realmConversationSchema == null) {
                realmConversationSchema = schema.b("Conversation").a("id", Integer.class, FieldAttribute.PRIMARY_KEY).a("message", String.class).a("isClosed", Boolean.class).a("timestamp", Date.class).a("unread", Integer.class).a("invitor", realmConversationUser).a("chosen", realmConversationUser);
            }
            if (realmMessageSchema != null) {
                if (!realmMessageSchema.c("conversation")) {
                    realmMessageSchema.a("conversation", realmConversationSchema);
                }

                // Move the conversation stored in shared preferences into Realm
                SharedPreferences sharedPreferences = this.context.getSharedPreferences("heymandi", 0);
                String string = sharedPreferences.getString("conversation", "");
                com.google.gson.GsonBuilder gBuilder = new com.google.gson.GsonBuilder();
                gBuilder.registerTypeAdapter(Conversation.class, new Conversation.ConversationGsonHandler());
                com.google.gson.Gson gson = gBuilder.create();
                Conversation conversation = gson.fromJson(string, Conversation.class);
                // When no conversation is parsed, nothing is moved and the preference stays.
                if (conversation != null) {
                    Number maxId = realm.a("ConversationUser").max("id");
                    Integer unreadCount = 0;
                    // Example: highest existing id 7 gives the invitor 8 and the chosen user 9; an
                    // empty table gives 1 and 2.
                    Integer nextId = maxId == null ? 1 : Integer.valueOf(maxId.intValue() + 1);
                    ConversationUser invitor = conversation.getInvitor();
                    DynamicRealmObject invitorObject = realm.a("ConversationUser", nextId);
                    invitorObject.a("uid", invitor.getUid());
                    invitorObject.a("cid", invitor.getCid());
                    invitorObject.a("message", (Object) invitor.getMessage());
                    ConversationUser chosen = conversation.getChosen();
                    DynamicRealmObject chosenObject = realm.a("ConversationUser", Integer.valueOf(nextId.intValue() + 1));
                    chosenObject.a("uid", chosen.getUid());
                    chosenObject.a("cid", chosen.getCid());
                    chosenObject.a("message", (Object) chosen.getMessage());
                    DynamicRealmObject conversationObject = realm.a("Conversation", conversation.getId());
                    conversationObject.a("message", (Object) "");
                    conversationObject.a("unread", Integer.valueOf(unreadCount.intValue()));
                    conversationObject.a("timestamp", (Object) conversation.getTimestamp());
                    conversationObject.a("isClosed", conversation.getClosed());
                    conversationObject.a("invitor", invitorObject);
                    conversationObject.a("chosen", chosenObject);
                    // Every stored message is linked to this single migrated conversation.
                    Stream.of(realm.a("RealmMessage").findAll()).forEach(messageObject -> {
                        messageObject.a("conversation", conversationObject);
                    });

                    // The preference is removed only after the Realm objects are written, so it is
                    // not dropped when parsing yields nothing.
                    SharedPreferences.Editor edit = sharedPreferences.edit();
                    edit.remove("conversation");
                    edit.apply();
                }
            }
            oldVersion++;
        }
        if (oldVersion == newVersion) {
            RealmObjectSchema realmConversationSchema2 = realm.m().a("Conversation");
            if (realmConversationSchema2 != null) {
                realmConversationSchema2.a("chosenMessage", String.class);
                realmConversationSchema2.a("invitorMessage", String.class);
                Stream.of(realm.a("Conversation").findAll()).forEach(conversationObject -> {
                    try {
                        // A conversation whose links fail with IllegalArgumentException is logged
                        // and skipped; the rest are still copied.
                        conversationObject.a("chosenMessage", (Object) conversationObject.b("chosen").a("message"));
                        conversationObject.a("invitorMessage", (Object) conversationObject.b("invitor").a("message"));
                    } catch (IllegalArgumentException e2) {
                        e2.printStackTrace();
                    }
                });

            }
            RealmObjectSchema realmInvitationSchema = realm.m().a("Invitation");
            if (realmInvitationSchema != null) {
                realmInvitationSchema.a("gender", String.class);
                realmInvitationSchema.a("interest", String.class);
            }
            oldVersion++;
        }
        if (oldVersion == 3) {
            RealmObjectSchema realmInvitationSchema2 = realm.m().a("Invitation");
            if (realmInvitationSchema2 != null) {
                realmInvitationSchema2.a("location", String.class);
            }
            oldVersion++;
        }
        // Last step, so oldVersion is not incremented.
        if (oldVersion == 4) {
            RealmObjectSchema realmMessageSchema2 = realm.m().a("RealmMessage");
            if (realmMessageSchema2 != null) {
                realmMessageSchema2.a("sendMessageState", Integer.class);
                realmMessageSchema2.a("receiver", Integer.class);
            }
        }
    }
}
