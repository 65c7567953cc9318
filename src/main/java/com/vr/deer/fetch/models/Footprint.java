package com.vr.deer.fetch.models;

import com.google.gson.a.c_2;

import java.util.List;

/**
 * The counters are primitives, so a missing key reads as 0 rather than null. recentFlags stays
 * null when absent, so check it before iterating.
 */
public class Footprint {
    @c_2(a = "user_flag")
    private int userFlag;
    @c_2(a = "system_flag")
    private int systemFlag;
    @c_2(a = "invite_success_count")
    private int inviteSuccessCount;
    @c_2(a = "chosen_count")
    private int chosenCount;
    @c_2(a = "conversation_count")
    private int conversationCount;
    @c_2(a = "recent_flags")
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
