/*
 * Static date helpers held in an interface and built on two shared SimpleDateFormat patterns: date
 * only, and date with time. They format the current time and parse strings to get day counts,
 * hour-and-minute gaps and month lengths, using the default time zone. A parse failure is printed,
 * after which getDayCount and getHoursAndTime throw NullPointerException at getTime.
 */
package com.example.study4dome2.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public interface MyDateTimeHelper {
    public static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    public static SimpleDateFormat timesdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static String getToday(){
        return simpleDateFormat.format(new Date());
    }
    /**
     * date is milliseconds since the epoch.
     */
    public static String getFormatDate(long date){
        return simpleDateFormat.format(new Date(date));
    }
    public static long getDayCount(String start_date,String end_date){
        Date start = null;
        Date end = null;
        try {
            start=simpleDateFormat.parse(start_date);
            end=simpleDateFormat.parse(end_date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // If either parse failed, its variable is still null here.
        long time1=start.getTime();
        long time2=end.getTime();
        long interval=time2-time1;
        // Whole days, rounded: 2024-01-01 to 2024-01-03 gives 172800000 ms, that is 2; a day of
        // 23 or 25 hours at a DST change still counts as one.
        return Math.round(interval/(24*60*60*1000.0));
    }
    public static String getHoursAndTime(String start_date,String end_date){
        Date start=null;
        Date end =null;
        try {
            start=timesdf.parse(start_date);
            end=timesdf.parse(end_date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        long time1=start.getTime();
        long time2=end.getTime();
        // Example: from 2024-01-01 08:00:00 to 10:45:30 is 9930000 ms. That gives 2 hours, then
        // (9930000 - 7200000) / 60000 = 45 minutes, so the result is "2小时45分钟"; the leftover
        // seconds are dropped.
        long hours=(time2-time1)/(60*60*1000);
        long min=((time2-time1)-hours*60*60*1000)/(60*1000);
        return hours+"小时"+min+"分钟";
    }
    public static int getDaysOfMonth(String year_month){
        Calendar calendar = Calendar.getInstance();
        try {
            // Appending "-01" turns "2024-02" into the 1st of the month, so the method returns 29.
            // If parsing fails, the calendar keeps the current date and the current month's length
            // is returned.
            calendar.setTime(simpleDateFormat.parse(year_month+"-01"));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }
    public static String getNow(){
        return timesdf.format(new Date());
    }
}
