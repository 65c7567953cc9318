/*
 * Parses server timestamps through the same Gson type adapters the REST models register, using one
 * zone-less value with six fraction digits. The first test reads that value from Conversation
 * under both "timestamp" and "created_at", and from PastInvitation and FootprintFlag. The second
 * writes a Conversation out and reads it back in.
 */
package com.vr.deer.fetch.models;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The server's dates, with six fraction digits in UTC, as the app's REST models read them. */
@RunWith(RobolectricTestRunner.class)
public class ServerDatesTest {
    /**
     * The fraction .789123 must come back as 789 ms, with the 123 µs dropped; read as
     * milliseconds, 789123 would add 789.123 seconds, about 13 minutes.
     */
    private static final String SERVER_DATE = "2026-03-04T14:05:06.789123";

    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(Conversation.class, new Conversation.ConversationGsonHandler())
            .registerTypeAdapter(PastInvitation.class, new PastInvitation.PastInvitationGsonHandler())
            .registerTypeAdapter(FootprintFlag.class, new FootprintFlag.FootprintFlagGsonHandler())
            .create();

    @Test
    public void sixFractionDigitsAreMicroseconds() throws Exception {
        Date expected = utc("2026-03-04 14:05:06.789");
        String timestamp = "\"timestamp\":\"" + SERVER_DATE + "\"";
        assertEquals(expected, gson.fromJson("{\"id\":1," + timestamp + "}", Conversation.class).getTimestamp());
        assertEquals(expected, gson.fromJson("{\"id\":1,\"created_at\":\"" + SERVER_DATE + "\"}", Conversation.class).getTimestamp());
        assertEquals(expected, gson.fromJson("{\"cid_from_id\":7," + timestamp + "}", PastInvitation.class).getTimestamp());
        assertEquals(expected, gson.fromJson("{\"flag_type\":1," + timestamp + "}", FootprintFlag.class).getTimestamp());
    }

    @Test
    public void anAfternoonConversationReadsBackAtTheSameTime() throws Exception {
        // Hour 14 exposes a 12-hour writer, which would write 02, so the value read back would be
        // twelve hours earlier.
        Conversation conversation = gson.fromJson("{\"id\":1,\"timestamp\":\"" + SERVER_DATE + "\"}", Conversation.class);
        String json = gson.toJson(conversation, Conversation.class);
        assertEquals(conversation.getTimestamp(), gson.fromJson(json, Conversation.class).getTimestamp());
    }

    private static Date utc(String date) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
        // Parsed in UTC so the expected value does not shift with the machine's time zone.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(date);
    }
}
