package com.vr.deer;

import androidx.fragment.app.FragmentActivity;

import com.vr.deer.socket.models.ServerMessage;

import io.realm.Realm;

/**
 * What MainActivity tells each of its pager fragments.
 */
public interface MainActivityDelegate {
    void onReceiveRemoteChat(Integer conversationId);

    void onReceiveRemoteNotification(ServerMessage serverMessage, Realm realm, FragmentActivity activity);

    void onReceiveBroadcastInviteReply(Integer conversationId);

    void onClickToolbarButton();

    void onFragmentVisible();

    void onFragmentInvisible();
}
