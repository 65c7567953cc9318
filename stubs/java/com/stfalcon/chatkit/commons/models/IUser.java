// Stand-in for ChatKit 0.3.x commons.models.IUser (com.stfalcon.chatkit, not served here):
// the author of a message.
package com.stfalcon.chatkit.commons.models;

public interface IUser {
    String getId();

    String getAvatar();
}
