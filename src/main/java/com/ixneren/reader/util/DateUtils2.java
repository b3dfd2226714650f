/*
 * Date helpers for formatting epoch times, parsing strings, comparing dates with the current day
 * or week, and computing ages and day differences. Two shared formatters hold the fixed patterns.
 * The other methods build a SimpleDateFormat or Calendar per call. Most methods return an empty
 * string, null or false on bad input instead of throwing; getAge and daysBetween are the
 * exceptions.
 */
package com.ixneren.reader.util;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateUtils2 {
    private final static SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm");
    /**
     * DATE_FORMAT serves isToday, todayString and daysBetween. Formatting a date with it and
     * parsing the text back drops the time of day.
     */
    private final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");


    /**
     * Takes seconds, not milliseconds, and scales them by 1000, so an input of 1 formats the
     * instant 1000 ms after the epoch. Zero or a negative value formats the current time instead.
     * Any formatting exception yields an empty string.
     */
    public static String formatShortTime(long dateTime) {
        String result = "";
        long date = dateTime * 1000;
        try {
            if (date <= 0) {
                date = System.currentTimeMillis();
            }
            result = DATE_TIME_FORMAT.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Unlike formatShortTime, the input is already in milliseconds. A null pattern falls back to
     * minute precision. A pattern the formatter rejects throws inside the try block, so the caller
     * gets an empty string.
     */
    public static String formatTimestamp(long dateTime, String format) {
        String result = "";
        try {
            long date = dateTime;
            if (date <= 0) {
                date = System.currentTimeMillis();
            }
            String timeFormat = format;
            if (null == timeFormat) {
                timeFormat = "yyyy-MM-dd HH:mm";
            }
            SimpleDateFormat formatter = new SimpleDateFormat(timeFormat);
            result = formatter.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String currentDateTimeWithSeconds() {
        return formatTimestamp(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
    }

    public static String currentDateTime() {
        return formatTimestamp(System.currentTimeMillis(), null);
    }

    /**
     * Compares year, month and day-of-month in the default calendar and time zone. The +1 on the
     * month only matters for display and does not change the equality test.
     */
    private static boolean isSameDay(Date d) {
        boolean result = false;
        if (d != null) {
            Calendar pre = Calendar.getInstance();
            pre.setTime(d);
            int preY = pre.get(Calendar.YEAR);
            int preM = pre.get(Calendar.MONTH) + 1;
            int preD = pre.get(Calendar.DAY_OF_MONTH);

            Calendar cur = Calendar.getInstance();
            cur.setTime(new Date());
            int curY = cur.get(Calendar.YEAR);
            int curM = cur.get(Calendar.MONTH) + 1;
            int curD = cur.get(Calendar.DAY_OF_MONTH);

            if (preY == curY && preM == curM && preD == curD) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Week numbers alone would match the same week of a different year. The additional limit of
     * less than 8 days between the two instants rules that out.
     */
    public static boolean isSameWeek(Date d) {
        boolean result = false;
        if (d != null) {
            Calendar cd = Calendar.getInstance();
            Calendar od = Calendar.getInstance();
            cd.setTime(new Date());
            od.setTime(d);
            if (cd.get(Calendar.WEEK_OF_YEAR) == od.get(Calendar.WEEK_OF_YEAR)
                    && Math.abs(cd.getTimeInMillis() - od.getTimeInMillis()) < 8L * 24 * 3600 * 1000) {
                result = true;
            }
        }
        return result;
    }

    /**
     * True only when cur is at or after exactly one calendar day past pre, measured to the
     * millisecond rather than to midnight. With pre at 10:00, cur at 09:59 the next day gives
     * false and cur at 10:00 gives true.
     */
    public static boolean isAtLeastNextDay(Date pre, Date cur) {
        boolean result = false;
        if (pre != null) {
            Calendar cal = new GregorianCalendar();
            cal.setTime(pre);
            cal.add(Calendar.DATE, 1);
            Date nextDay = cal.getTime();
            if (null != nextDay && null != cur) {
                if (cur.equals(nextDay) || cur.after(nextDay)) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Note the argument order: the result is true when d2 is strictly later than d1. Either date
     * being null gives false.
     */
    public static boolean isAfter(Date d1, Date d2) {
        if (null != d1 && null != d2) {
            return d2.after(d1);
        }
        return false;
    }

    /**
     * An empty or null string returns null without parsing. An unparsable string logs and also
     * returns null.
     */
    public static Date parseDate(String dateStr, String format) {
        Date result = null;
        if (!TextUtils.isEmpty(dateStr)) {
            SimpleDateFormat sdf = null;
            try {
                sdf = new SimpleDateFormat(format);
                result = sdf.parse(dateStr);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 判断日期，同一天是今天
     */
    public static boolean isToday(String dayStr) {
        if (TextUtils.isEmpty(dayStr)) {
            return false;
        }
        Date date = null;
        try {
            // On a parse failure, date stays null and isSameDay then returns false.
            date = DATE_FORMAT.parse(dayStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return isSameDay(date);
    }

    /**
     * 返回当前时间，格式到天
     */
    public static String todayString() {
        Calendar c = Calendar.getInstance();
        return DATE_FORMAT.format(c.getTime());
    }

    /**
     * 返回年龄，参数是一个日期型变量
     */
    public static int getAge(Date birthDay) throws Exception {
        // Throws when birthDay is later than now. It then counts whole years, comparing month and
        // day so that an unreached birthday this year subtracts one.
        Calendar cal = Calendar.getInstance();

        if (cal.getTime().before(birthDay)) {
            throw new IllegalArgumentException(
                    "The birthDay is before Now.It's unbelievable!");
        }

        int yearNow = cal.get(Calendar.YEAR);
        int monthNow = cal.get(Calendar.MONTH);
        int dayOfMonthNow = cal.get(Calendar.DAY_OF_MONTH);

        cal.setTime(birthDay);
        int yearBirth = cal.get(Calendar.YEAR);
        int monthBirth = cal.get(Calendar.MONTH);
        int dayOfMonthBirth = cal.get(Calendar.DAY_OF_MONTH);

        int age = yearNow - yearBirth;

        // For example, with the birth month equal to the current month, a birth day of 20 and
        // today's day of 19, the year difference drops by one. A later birth month always drops
        // it.
        if (monthNow <= monthBirth) {
            if (monthNow == monthBirth) {
                // monthNow==monthBirth
                if (dayOfMonthNow < dayOfMonthBirth)
                    age--;
            } else {
                // monthNow<monthBirth
                age--;
            }
        }
        return age;
    }

    /**
     * 计算两个日期之间相差的天数
     *
     * @param smdate 较小的时间
     * @param bdate  较大的时间
     * @return 相差天数
     * @throws ParseException
     */
    public static int daysBetween(Date smdate, Date bdate) throws ParseException {
        // Round-tripping through the date-only pattern moves both dates to local midnight. So
        // 23:00 on one day and 01:00 on the next count as 1 day apart, not 0.
        smdate = DATE_FORMAT.parse(DATE_FORMAT.format(smdate));
        bdate = DATE_FORMAT.parse(DATE_FORMAT.format(bdate));
        Calendar cal = Calendar.getInstance();
        cal.setTime(smdate);
        long time1 = cal.getTimeInMillis();
        cal.setTime(bdate);
        long time2 = cal.getTimeInMillis();
        // Rounding absorbs days that are 23 or 25 hours long: 23/24 is about 0.96 and rounds to 1.
        // The result is negative when bdate is earlier than smdate.
        long between_days = Math.round((time2 - time1) / (1000d * 3600 * 24));

        return Integer.parseInt(String.valueOf(between_days));
    }


}
