/*
 * Request body for closeConversation; Gson writes the single conversation_id field.
 */
package com.vr.deer.fetch.models;

public class CloseConversation {
    private Integer conversation_id;

    public CloseConversation(Integer conversation_id) {
        this.conversation_id = conversation_id;
    }
}
