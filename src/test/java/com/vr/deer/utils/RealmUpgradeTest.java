/*
 * Recreates what an old install left behind: a schema version 1 Realm holding one message, and a
 * chat kept as JSON in the "heymandi" preferences. It then calls the application's onCreate and
 * checks the Realm that opens. The chat must now be a Conversation row with both sides and their
 * quotes, and the message must point to it. The preference key must also be gone.
 */
package com.vr.deer.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.SharedPreferences;


import com.vr.deer.DeerApplication;
import com.vr.deer.controller.conversation.RealmMessage;
import com.vr.deer.fetch.models.Conversation;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A store left at schema version 1 is upgraded when the app opens its Realm. */
@RunWith(RobolectricTestRunner.class)
public class RealmUpgradeTest {

    @Test
    public void appUpgradesVersion1StoreAndMovesTheStoredChatIntoRealm() {
        DeerApplication app = (DeerApplication) RuntimeEnvironment.getApplication();
        // The data an old install left: a message in a version 1 store, its chat in preferences.
        RealmConfiguration v1 = new RealmConfiguration.Builder().schemaVersion(1).build();
        // Deletes leftovers first so the version 1 store holds only this test's message.
        Realm.deleteRealm(v1);
        // Made the default so getDefaultInstance opens the old store, until onCreate sets the
        // app's own configuration.
        Realm.setDefaultConfiguration(v1);
        Realm old = Realm.getDefaultInstance();
        RealmMessage message = new RealmMessage();
        message.realmSet$id(1);
        message.realmSet$body("hello");
        old.executeTransaction(r -> r.insert(message));
        // Closed before onCreate reopens the same file.
        old.close();
        SharedPreferences sp = app.getSharedPreferences("heymandi", Context.MODE_PRIVATE);
        sp.edit().putString("conversation", "{\"id\":7,"
                + "\"invitor\":{\"uid\":11,\"cid\":21,\"message\":\"quote A\"},"
                + "\"chosen\":{\"uid\":12,\"cid\":22,\"message\":\"quote B\"},"
                + "\"timestamp\":\"2018-01-02T03:04:05.000000\"}").commit();

        app.onCreate();
        Realm realm = Realm.getDefaultInstance();

        Conversation chat = realm.where(Conversation.class).equalTo("id", 7).findFirst();
        assertNotNull(chat);
        assertEquals(Integer.valueOf(11), chat.getInvitor().getUid());
        assertEquals(Integer.valueOf(22), chat.getChosen().getCid());
        assertEquals("quote A", chat.getInvitorMessage());
        assertEquals("quote B", chat.getChosenMessage());
        RealmMessage moved = realm.where(RealmMessage.class).equalTo("id", 1).findFirst();
        assertEquals("hello", moved.getBody());
        // The moved message links to conversation 7 from preferences, though it was inserted with
        // no conversation.
        assertEquals(Integer.valueOf(7), moved.getConversation().getId());
        assertFalse(sp.contains("conversation"));
        realm.close();
        // realm is closed first because Realm deletes a file only when no instance of it is open.
        Realm.deleteRealm(v1);
    }
}
