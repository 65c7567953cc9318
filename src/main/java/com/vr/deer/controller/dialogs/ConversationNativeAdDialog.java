/*
 * A list item marking where the list adapter draws a native banner ad, carrying the delegate whose
 * activity loads the ad. Unlike the count row, its id is supplied and can be changed, so separate
 * ad rows can be found by getItemPosition. The remaining IDialog getters return null or 0.
 */
package com.vr.deer.controller.dialogs;

import com.stfalcon.chatkit.commons.models.IDialog;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.IUser;

import java.util.List;

public class ConversationNativeAdDialog implements IDialog {
    private String id;
    private ConversationDialogDelegate delegate;

    ConversationNativeAdDialog(String id, ConversationDialogDelegate delegate) {
        this.id = id;
        this.delegate = delegate;
    }

    public ConversationDialogDelegate getDelegate() {
        return delegate;
    }

    @Override
    public String getId() {
        return this.id;
    }

    /**
     * Changing the id of an item already in the list changes which position getItemPosition finds
     * for it.
     */
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getDialogPhoto() {
        return null;
    }

    @Override
    public String getDialogName() {
        return null;
    }

    @Override
    public List<? extends IUser> getUsers() {
        return null;
    }

    @Override
    public IMessage getLastMessage() {
        return null;
    }

    @Override
    public void setLastMessage(IMessage lastMessage) {

    }

    @Override
    public int getUnreadCount() {
        return 0;
    }
}
