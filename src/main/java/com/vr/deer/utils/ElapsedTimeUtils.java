package com.vr.deer.utils;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.format.PeriodFormatterBuilder;

public class ElapsedTimeUtils {
    /**
     * Only the days, hours and minutes fields of the period are read. The period counts whole days
     * with no weeks, months or years, so 8 days prints "8 日前". Under a minute, or a future date, gives
     * "剛剛".
     */
    public static String getElapsedTime(Date dateTime){
        DateTime start = new DateTime(dateTime);
        DateTime now = new DateTime();
        Period period = new Period(start, now, PeriodType.dayTime());

        String elapsedTime;

        if (period.getDays() > 0) {
            elapsedTime = new PeriodFormatterBuilder().appendDays().appendSuffix(" 日前").printZeroNever().toFormatter().print(period);
        }else if(period.getHours() > 0){
            elapsedTime = new PeriodFormatterBuilder().appendHours().appendSuffix(" 小時前").printZeroNever().toFormatter().print(period);
        }else if (period.getMinutes() > 0){
            elapsedTime = new PeriodFormatterBuilder().appendMinutes().appendSuffix(" 分鐘前").printZeroNever().toFormatter().print(period);
        }else{
            elapsedTime = "剛剛";
        }

        return elapsedTime;
    }
}
