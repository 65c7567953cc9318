/*
 * Chat participant with an id, a display name and an online flag; it supplies no avatar, so
 * getAvatar returns null.
 */
package com.vr.deer.controller.conversation;

import com.stfalcon.chatkit.commons.models.IUser;

public class ConversationAuthor implements IUser {

    private String id;
    private String name;
    private boolean online;

    @Override
    public boolean equals(Object obj) {
        // Two authors are equal when their ids match, whatever their names; any other object falls
        // back to identity comparison.
        if (obj instanceof ConversationAuthor) {
            return this.id.equals(((ConversationAuthor) obj).getId());
        }
        return super.equals(obj);
    }

    public ConversationAuthor(String id, String name, boolean online) {
        this.id = id;
        this.name = name;
        this.online = online;
    }

    @Override
    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    @Override
    public String getAvatar() {
        return null;
    }
}
