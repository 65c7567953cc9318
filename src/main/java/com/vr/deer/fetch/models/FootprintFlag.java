/*
 * Holds a timestamp and an integer flag type read from one JSON object. The nested deserializer,
 * once registered with Gson, builds each instance and fills it through the setters. A missing or
 * unparseable timestamp falls back to the current time instead of failing the whole parse.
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

public class FootprintFlag {

    private Date timestamp;
    private int flagType;

    public Date getTimestamp() {
        return timestamp;
    }

    public int getFlagType() {
        return flagType;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public void setFlagType(int flagType) {
        this.flagType = flagType;
    }

    public static class FootprintFlagGsonHandler implements JsonDeserializer<FootprintFlag> {
        // deserialize a Footprint flag
        @Override
        public FootprintFlag deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject flagRaw = json.getAsJsonObject();
            FootprintFlag flag = new FootprintFlag();

            // parsed flag's timestamp -- timestamp is in UTC
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ENGLISH);
            // A new formatter is built on each call because SimpleDateFormat keeps mutable state.
            // Forcing UTC makes the parsed Date the UTC instant rather than device-local time.
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            try {
                // replaceFirst keeps only the first three fraction digits, so ".123456" becomes
                // ".123"; otherwise lenient SSS would read 123456 as milliseconds and add about
                // two minutes. An absent key makes get return null, which ends up in the
                // NullPointerException branch. parse ignores any text after the milliseconds.
                flag.setTimestamp(dateFormat.parse(flagRaw.get("timestamp").getAsString().replaceFirst("(\\.\\d{3})\\d+", "$1")));
            } catch (NullPointerException npe) {
                // can't find the date string... use today's date
                flag.setTimestamp(new Date());
            } catch (ParseException parseExc) {
                // can't parse the date string... use today's date
                flag.setTimestamp(new Date());
                Log.e(Conversation.class.getName(), "Unable to parse footprint date", parseExc);
            }
            // flag type
            flag.setFlagType(flagRaw.get("flag_type").getAsInt());
            return flag;
        }
    }
}
