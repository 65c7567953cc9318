/*
 * Date helpers for display formatting, a one-week recency check, and two Gson adapters that turn
 * server timestamp strings into Date. Each adapter first tries a space-separated pattern and falls
 * back to a pattern with a 'T' separator when Joda rejects the first.
 */
package com.vr.deer.utils;

import android.util.Log;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DateUtils {
    public static final String WEEKDAY_FORMAT = "EEEE";

    /**
     * Uses the locale's LONG date style, so the wording and field order come from the locale.
     */
    public static String formatToLongDate(Date billDate, Locale locale) {
        DateFormat df = DateFormat.getDateInstance(DateFormat.LONG, locale);

        return df.format(billDate);
    }

    public static String formatToLongChineseDate(Date billDate) {
        return formatToLongDate(billDate, Locale.CHINESE);
    }

    public static String formatToShortChineseDate(Date date) {
        // Gives the abbreviated month followed by the day of month, in the Chinese locale.
        SimpleDateFormat format = new SimpleDateFormat("MMM d", Locale.CHINESE);
        return format.format(date);
    }

    public static String formatToWeekDay(Date date, Locale locale) {
        return new SimpleDateFormat(WEEKDAY_FORMAT, locale).format(date);
    }

    /**
     * Compares against the instant exactly seven days ago, time of day included. A date seven days
     * and one minute old returns false, a date six days and 23 hours old returns true, and future
     * dates also return true. Subtracting from DAY_OF_YEAR carries over into the previous year
     * when needed.
     */
    public static Boolean isWithinOneWeek(Date dateToCompare) {
        Calendar calendar;

        calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, -7);

        Log.d("7days", ""+calendar.getTime());

        // Above will give you minus 7 days calendar, now you can compare with the date you want to check

        Calendar thatDay = Calendar.getInstance();
        thatDay.setTime(dateToCompare);

        Log.d("0days", ""+thatDay.getTime());

        return calendar.compareTo(thatDay) < 0;
    }

    public static class ServerDateFCMGsonHandler implements JsonDeserializer<Date> {
        @Override
        public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // Joda treats non-letters in a pattern as literal text, so the trailing ' 00:00' must
            // appear verbatim and no zone is parsed; the time is read in the formatter's default
            // zone.
            DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSSSSS 00:00");

            DateTime dateTime;
            try {
                dateTime = dtf.parseDateTime(json.getAsString());
            } catch (IllegalArgumentException e) {
                // Reached only when the first pattern rejects the string; if this one also fails,
                // its IllegalArgumentException leaves deserialize.
                dtf = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ");
                dateTime = dtf.parseDateTime(json.getAsString());
            }

            return dateTime.toDate();
        }
    }

    public static class ServerDateGsonHandler implements JsonDeserializer<Date> {
        @Override
        public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // Like the FCM handler, except that the first pattern reads a numeric zone offset
            // after the fractional seconds.
            DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSSSSSZ");

            DateTime dateTime;
            try {
                dateTime = dtf.parseDateTime(json.getAsString());
            } catch (IllegalArgumentException e) {
                dtf = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ");
                dateTime = dtf.parseDateTime(json.getAsString());
            }

            if (dateTime != null)
                return dateTime.toDate();

            Log.e(DateUtils.class.getName(), "Unable to Convert Date value: " + json.getAsString());

            return new Date();
        }
    }
}
