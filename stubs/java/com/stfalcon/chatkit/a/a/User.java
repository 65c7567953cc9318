// Stand-in for ChatKit 0.3.x commons.models.IUser (com.stfalcon.chatkit, not served here;
// the build named it a.a.c_2 and a.a.User): the author of a message.
package com.stfalcon.chatkit.a.a;

public interface User {
    String getId();

    String getAvatar();
}
