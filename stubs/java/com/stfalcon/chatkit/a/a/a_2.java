// Stand-in for ChatKit 0.3.x commons.models.IDialog (com.stfalcon.chatkit, not served here):
// one row of the dialogs list.
package com.stfalcon.chatkit.a.a;

import java.util.List;

public interface a_2<MESSAGE extends Message> {
    String getId();

    String getDialogPhoto();

    String getDialogName();

    List<? extends User> getUsers();

    MESSAGE getLastMessage();

    void setLastMessage(MESSAGE message);

    int getUnreadCount();
}
