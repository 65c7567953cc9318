/*
 * Saves an invitation built from a server message into the default Realm when the invitation
 * reports itself valid; otherwise it only logs the invitation as JSON.
 */
package com.vr.deer.utils;

import android.util.Log;

import com.google.gson.Gson;
import com.vr.deer.controller.candidate.Invitation;
import com.vr.deer.socket.models.ServerMessage;

import io.realm.Realm;

public class RealmUtils {
    public static void createInvitationToRealm(ServerMessage serverMessage) {
        // Opened per call and closed below on every path.
        final Realm instance = Realm.getDefaultInstance();
        try {
            Invitation invitation = new Invitation();
            invitation.load(serverMessage);
            Log.d("Beta", "Invitation timeRemaining(): " + invitation.getTimeRemaining());
            if (invitation.isValidInvitation()) {
                // copyToRealmOrUpdate inserts the invitation or overwrites the stored object with
                // the same primary key, inside an asynchronous transaction.
                instance.executeTransactionAsync(realm -> {
                    realm.copyToRealmOrUpdate(invitation);
                    Log.d("insert invite", "copied to realm");
                });
            } else {
                Log.d("Beta", "The pending invitation is invalid: " + new Gson().toJson(invitation));
            }
        } finally {
            instance.close();
        }
        Log.d("insert invite", "done");
    }
}
