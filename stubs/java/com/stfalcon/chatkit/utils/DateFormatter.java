// Stand-in for ChatKit 0.3.x utils.DateFormatter (com.stfalcon.chatkit, not served here): day
// checks and date formatting for the lists.
package com.stfalcon.chatkit.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class DateFormatter {

    private DateFormatter() {
    }

    /** Whether the date is today. */
    public static boolean isToday(Date date) {
        return isSameDay(date, new Date());
    }

    /** Whether the date is yesterday. */
    public static boolean isYesterday(Date date) {
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        return isSameDay(date, yesterday.getTime());
    }

    /** Whether the date is in the current year. */
    public static boolean isCurrentYear(Date date) {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR) == year;
    }

    public static boolean isSameDay(Date one, Date two) {
        Calendar first = Calendar.getInstance();
        first.setTime(one);
        Calendar second = Calendar.getInstance();
        second.setTime(two);
        return first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
                && first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR);
    }

    public static String format(Date date, Template template) {
        return format(date, template.template);
    }

    public static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    public enum Template {
        TIME("HH:mm");

        private final String template;

        Template(String template) {
            this.template = template;
        }
    }

    /** Turns a date into the text of a date header or a dialog's date. */
    public interface Formatter {
        String format(Date date);
    }
}
