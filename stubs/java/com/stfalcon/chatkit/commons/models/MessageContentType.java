// Stand-in for ChatKit 0.3.x commons.models.MessageContentType (com.stfalcon.chatkit, not served
// here): marks a message that MessageHolders' content checkers may give a custom holder.
package com.stfalcon.chatkit.commons.models;

public interface MessageContentType extends IMessage {
}
