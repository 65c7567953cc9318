/*
 * Holds one past invitation read from JSON: a cid, a UTC timestamp, a message, and gender,
 * interest and location strings. The nested deserializer reads each field in its own try block
 * with its own fallback, so one malformed field does not discard the record. cid becomes -1, the
 * timestamp becomes the current time, the message becomes empty, and the last three strings become
 * "disabled".
 */
package com.vr.deer.fetch.models;

import android.util.Log;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class PastInvitation {
    private int cid;
    private Date timestamp;
    private String message;
    private String interest;
    private String gender;
    private String location;

    public int getCid() {
        return cid;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public String getMessage() {
        return message;
    }

    public String getInterest() {
        return interest;
    }

    public String getGender() {
        return gender;
    }

    public void setCid(int cid) {
        this.cid = cid;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setInterest(String interest) {
        this.interest = interest;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public static class PastInvitationGsonHandler implements JsonDeserializer<PastInvitation> {
        @Override
        public PastInvitation deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject pastInvitationRaw = json.getAsJsonObject();
            PastInvitation pastInvitation = new PastInvitation();

            // parsed candidate's cid
            try {
                // A cid that is present but not numeric makes getAsInt throw
                // NumberFormatException, a subclass of IllegalArgumentException, so -1 is stored.
                // Only that exception is caught here, unlike for the string fields below.
                pastInvitation.setCid(pastInvitationRaw.get("cid_from_id").getAsInt());
            } catch (IllegalArgumentException iae) {
                //can't read cid, created object with cid = -1
                pastInvitation.setCid(-1);
            }

            // parsed pastInvitation timestamp -- timestamp is in UTC
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ENGLISH);
            // Same UTC pattern as in FootprintFlag's deserializer, built per call because
            // SimpleDateFormat keeps mutable state.
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            try {
                // Fraction digits past three are cut before parsing, so ".987654" becomes ".987"
                // and SSS reads 987 ms rather than 987654 ms.
                pastInvitation.setTimestamp(dateFormat.parse(pastInvitationRaw.get("timestamp").getAsString().replaceFirst("(\\.\\d{3})\\d+", "$1")));
            } catch (NullPointerException npe) {
                // can't find the date string... use today's date
                pastInvitation.setTimestamp(new Date());
            } catch (ParseException parseExc) {
                // can't parse the date string... use today's date
                pastInvitation.setTimestamp(new Date());
                Log.e(PastInvitation.class.getName(), "Unable to parse PastInvitation date", parseExc);
            }

            // get cid_from_message (which holds the invitation message sent from the candidate in question)
            try {
                // A missing key makes get return null, raising NullPointerException. A JSON null
                // makes getAsString throw UnsupportedOperationException. Either case leaves an
                // empty message.
                pastInvitation.setMessage(pastInvitationRaw.get("cid_from_message").getAsString());
            } catch (IllegalArgumentException
                    | UnsupportedOperationException
                    | NullPointerException iae) {
                // can't read cid_from_message, set as ""
                pastInvitation.setMessage("");
            }

            // get gender
            try {
                pastInvitation.setGender(pastInvitationRaw.get("gender").getAsString());
            } catch (IllegalArgumentException
                    | UnsupportedOperationException
                    | NullPointerException iae) {
                // The same failures on gender store the literal "disabled" rather than null, so
                // after deserialization getGender never returns null. Interest and location below
                // follow the same rule.
                pastInvitation.setGender("disabled");
            }

            // get interest
            try {
                pastInvitation.setInterest(pastInvitationRaw.get("interest").getAsString());
            } catch (IllegalArgumentException
                    | UnsupportedOperationException
                    | NullPointerException iae) {
                pastInvitation.setInterest("disabled");
            }

            // get location
            try {
                pastInvitation.setLocation(pastInvitationRaw.get("location").getAsString());
            } catch (IllegalArgumentException
                    | UnsupportedOperationException
                    | NullPointerException iae) {
                pastInvitation.setLocation("disabled");
            }
            // When no exception escapes, every field has been set either from the JSON or to its
            // fallback.
            return pastInvitation;
        }
    }
}
