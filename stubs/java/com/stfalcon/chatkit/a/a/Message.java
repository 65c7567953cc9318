// Stand-in for ChatKit 0.3.x commons.models.IMessage (com.stfalcon.chatkit, not served here;
// the build named it a.a.b_2 and a.a.Message): one chat message.
package com.stfalcon.chatkit.a.a;

import java.util.Date;

public interface Message {
    String getId();

    String getText();

    User getUser();

    Date getCreatedAt();
}
