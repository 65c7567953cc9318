// Stand-in for ChatKit 0.3.x commons.models.IMessage (com.stfalcon.chatkit, not served here):
// one chat message.
package com.stfalcon.chatkit.commons.models;

import java.util.Date;

public interface IMessage {
    String getId();

    String getText();

    IUser getUser();

    Date getCreatedAt();
}
