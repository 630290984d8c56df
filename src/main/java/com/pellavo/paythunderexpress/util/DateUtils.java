/*
 * Static helpers that parse and format dates and measure spans against the current time.
 * Formatting goes through SimpleDateFormat instances held in static fields, so formatNow and
 * parseDate share one pattern and can read each other's output. diffUnits splits a millisecond
 * span into per-unit counts, and formatRemaining reads those counts.
 */
package com.pellavo.paythunderexpress.util;

import android.annotation.SuppressLint;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Helper class for date functionality.
 */
@SuppressLint("SimpleDateFormat")
public class DateUtils {

    public static final String TAG = DateUtils.class.getName();

    /**
     * Captured once at class load, so later changes to the default locale don't reach the formats
     * built from it.
     */
    private static final Locale DEFAULT_LOCALE = Locale.getDefault();

    private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("", DEFAULT_LOCALE);
    private static SimpleDateFormat parseFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static final SimpleDateFormat shortDateFormat = new SimpleDateFormat("d MMM HH:mm", DEFAULT_LOCALE);

    public static String formatNow(){
        Date now = new Date();
        return parseFormat.format(now);
    }

    /**
     * Returns null when the text doesn't match the pattern, after logging the parse error.
     */
    public static Date parseDate(final String date) {
        Date d= new Date();
        Date datePars= null;
        try {
            datePars= parseFormat.parse(date);
        } catch (ParseException e) {
            Log.e(TAG, e.getMessage());
        }
        return datePars;
    }

    /**
     * Reorders yyyy-MM-dd HH:mm:ss input into dd/MM/yyyy HH:mm:ss. Input already in the second
     * pattern is parsed and reformatted. An empty string comes back when neither pattern parses.
     */
    public static String normalizeDate(final String date) {
        String normalizeString= "";
        Date d= new Date();
        try{
            Date datePars= parseFormat.parse(date);
            normalizeString= new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(datePars);
        }catch (ParseException ex1) {

            // Parsing is lenient, so this round trip also rolls out-of-range values over. For
            // example, day 31 of month 02 becomes a day in month 03.
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                normalizeString= sdf.format(sdf.parse(date));
            } catch (ParseException e2) {
                Log.e(TAG, e2.getMessage());
            }
        }
        return normalizeString;
    }

    /**
     * Unlike parseDate, a failed parse returns the current time instead of null.
     */
    public static Date parseDateWithPattern(final String dateWithoutPattern, String pattern) {
        Date date = new Date();
        try {
            date = new SimpleDateFormat(pattern).parse(dateWithoutPattern);
        } catch (ParseException e) {
            Log.e(TAG, e.getMessage());
        }
        return date;
    }

    /**
     * Subtracts one from the year difference while date1's month and day haven't come round yet
     * this year. For example, a difference of 24 with date1's day 15 still ahead of today's day 10
     * in the same month gives 23.
     */
    public static int yearsSince(final Date date1) {
        int years;
        Calendar calendar = Calendar.getInstance();
        int NowMonth, NowYear, NowDay;
        NowYear = calendar.get(Calendar.YEAR);
        NowMonth = calendar.get(Calendar.MONTH);
        NowDay = calendar.get(Calendar.DAY_OF_MONTH);

        calendar.setTime(date1);
        years = NowYear - calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        if (month == NowMonth) {
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            // if we are before the day of the month
            if (day > NowDay) {
                years--;
            }
        } else if (month > NowMonth) {
            // if our birth month/day has not come up yet
            years--;
        }

        return years;
    }

    /**
     * Returns only the number for the largest non-zero unit among days, hours, minutes and
     * seconds, without the unit name, so 90 minutes ahead gives "1". A time less than a second
     * ahead, or already past, gives null.
     */
    public static String formatRemaining(Date time) {
        Date diff = new Date();
        Map<TimeUnit, Long> remainingMap = diffUnits(diff, time);

        String remaining = null;
        Long daysL = remainingMap.get(TimeUnit.DAYS);
        Long hoursL = remainingMap.get(TimeUnit.HOURS);
        Long minutesL = remainingMap.get(TimeUnit.MINUTES);
        Long secondsL = remainingMap.get(TimeUnit.SECONDS);
        if(daysL > 0) {
            remaining = daysL + "";
        } else if(hoursL > 0) {
            remaining = hoursL + "";
        } else if(minutesL > 0) {
            remaining = minutesL + "";
        } else if(secondsL > 0) {
            remaining = secondsL + "";
        }

        return remaining;
    }

    /**
     * Truncates toward zero, so 119 seconds gives 1, and future dates give negative counts.
     */
    public static Long minutesSince(final Date date1){
        Date date2 = new Date();
        return TimeUnit.MILLISECONDS.toMinutes(date2.getTime() - date1.getTime());
    }

    /**
     * Reversed, the TimeUnit constants run from DAYS down, so each unit takes its whole count from
     * what the larger units left. For example, 90061001 ms gives 1 day, 1 hour, 1 minute, 1 second
     * and 1 millisecond, with micro- and nanoseconds left at 0. Negative spans give negative
     * counts.
     */
    public static Map<TimeUnit, Long> diffUnits(Date startDate, Date endDate) {
        Long diffInMillies = endDate.getTime() - startDate.getTime();

        List<TimeUnit> units = new ArrayList<>(EnumSet.allOf(TimeUnit.class));

        Collections.reverse(units);

        Map<TimeUnit,Long> result = new LinkedHashMap<>();
        long millisRest = diffInMillies;

        for ( TimeUnit unit : units ) {

            long diff = unit.convert(millisRest,TimeUnit.MILLISECONDS);
            long diffInMillisForUnit = unit.toMillis(diff);
            millisRest = millisRest - diffInMillisForUnit;


            result.put(unit,diff);
        }
        return result;
    }

    public static String formatShortDate(final Date date) {
        return shortDateFormat.format(date);
    }

    public static String formatTimestamp(final Date date) {
        return timestampFormat.format(date);
    }

}
