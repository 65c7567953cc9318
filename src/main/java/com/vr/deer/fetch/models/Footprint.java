/*
 * Response of getFootprint, with Gson mapping the snake_case keys onto these fields. An int count
 * reads 0 when its key is absent.
 */
package com.vr.deer.fetch.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Footprint {
    @SerializedName(value = "user_flag")
    private int userFlag;
    @SerializedName(value = "system_flag")
    private int systemFlag;
    @SerializedName(value = "invite_success_count")
    private int inviteSuccessCount;
    @SerializedName(value = "chosen_count")
    private int chosenCount;
    @SerializedName(value = "conversation_count")
    private int conversationCount;
    /**
     * Each element is parsed by FootprintFlag's own handler when read with Fetch's Gson, and the
     * list is null if the key is missing.
     */
    @SerializedName(value = "recent_flags")
    private List<FootprintFlag> recentFlags;

    public int getUserFlag() {
        return userFlag;
    }

    public int getSystemFlag() {
        return systemFlag;
    }

    public int getInviteSuccessCount() {
        return inviteSuccessCount;
    }

    public int getChosenCount() {
        return chosenCount;
    }

    public int getConversationCount() {
        return conversationCount;
    }

    public List<FootprintFlag> getRecentFlags() {
        return recentFlags;
    }
}
