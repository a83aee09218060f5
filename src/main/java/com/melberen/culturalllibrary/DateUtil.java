/*
 * Parses and compares date strings of the form day.month.year hour:minute, checks calendar order
 * down to the minute, and reformats pass timestamps of the form year-month-dayThour:minute:second
 * into a day.month.year date and an hour:minute time. The two compare methods cut each string at
 * its delimiters, build cleared Calendars and return Calendar.compareTo. On any parse failure they
 * return 0, the same value as for equal dates. The pass converters return an empty string on
 * failure and log it through CultLogger. All methods are static and keep no state.
 */
package com.melberen.culturalllibrary;

import android.content.Context;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DateUtil {

    /**
     * Each string is cut at the first dot (day), the next dot (month), the space (year) and the
     * colon (hour and minute), so one- and two-digit fields both work. The result is negative,
     * zero or positive as date1 is before, equal to or after date2. A missing delimiter makes
     * indexOf return -1 and substring throw, and non-numeric text makes parseInt throw. Both
     * cases, and null input, end in the catch and return 0, which cannot be told apart from equal
     * dates.
     */
    public static int compareDateStr(String date1,String date2)
    {
        int end=0;
        try {

            String delim = ".";
            end = date1.indexOf(delim);
            int end2 = date2.indexOf(delim);
            String dd1=date1.substring(0, end);
            String dd2=date2.substring(0, end2);
            date1 = date1.substring(end+1);
            date2 = date2.substring(end2 + 1);
            end = date1.indexOf(delim);
            end2 = date2.indexOf(delim);
            String mm1 = date1.substring(0, end);
            String mm2 = date2.substring(0, end2);
            date1 = date1.substring(end+1);
            date2 = date2.substring(end2+1);
            delim = " ";
            end = date1.indexOf(delim);
            end2 = date2.indexOf(delim);
            String yy1 = date1.substring(0, end);
            String yy2 = date2.substring(0, end2);
            date1 = date1.substring(end+1);
            date2 = date2.substring(end2+1);
            delim = ":";
            end = date1.indexOf(delim);
            end2 = date2.indexOf(delim);
            String hh1 = date1.substring(0, end);
            String hh2 = date2.substring(0, end2);
            // The minute is all text after the colon, so a trailing seconds field such as
            // "9:05:00" makes parseInt fail and the method return 0.
            String mi1 = date1.substring(end+1);
            String mi2 = date2.substring(end2+1);
            Calendar c1 = Calendar.getInstance();
            Calendar c2 = Calendar.getInstance();
            // cleared, so no seconds or milliseconds of the current time are compared
            c1.clear();
            c2.clear();
            // Calendar months are zero-based, so month text "3" becomes 2. The default calendar is
            // lenient, so out-of-range fields roll over instead of failing: day 32 of month "1"
            // becomes day 1 of month "2".
            c1.set(Integer.parseInt(yy1), Integer.parseInt(mm1)-1, Integer.parseInt(dd1), Integer.parseInt(hh1), Integer.parseInt(mi1));
            c2.set(Integer.parseInt(yy2), Integer.parseInt(mm2)-1, Integer.parseInt(dd2), Integer.parseInt(hh2), Integer.parseInt(mi2));
            return c1.compareTo(c2);

        }
        catch (Exception e)
        {
            return 0;
        }

    }

    /**
     * Uses the same parsing as compareDateStr but reads the year as all text after the second dot.
     * A string that still carries " hour:minute" therefore fails parseInt and yields 0. Both
     * calendars hold only a date at midnight, so two strings for the same day compare as 0.
     */
    public static int compareDateStrWithoutTime(String date1,String date2)
    {
        int end=0;
        try {

            String delim = ".";
            end = date1.indexOf(delim);
            int end2 = date2.indexOf(delim);
            String dd1=date1.substring(0, end);
            String dd2=date2.substring(0, end2);
            date1 = date1.substring(end+1);
            date2 = date2.substring(end2 + 1);
            end = date1.indexOf(delim);
            end2 = date2.indexOf(delim);
            String mm1 = date1.substring(0, end);
            String mm2 = date2.substring(0, end2);
            date1 = date1.substring(end+1);
            date2 = date2.substring(end2+1);

            String yy1 = date1;
            String yy2 = date2;

            Calendar c1 = Calendar.getInstance();
            Calendar c2 = Calendar.getInstance();
            // cleared, so no seconds or milliseconds of the current time are compared
            c1.clear();
            c2.clear();
            c1.set(Integer.parseInt(yy1), Integer.parseInt(mm1)-1, Integer.parseInt(dd1));
            c2.set(Integer.parseInt(yy2), Integer.parseInt(mm2)-1, Integer.parseInt(dd2));
            return c1.compareTo(c2);

        }
        catch (Exception e)
        {
            return 0;
        }

    }

    /**
     * Walks the fields from year down to minute. At each level c1 must not be later, and the next
     * level is checked only when the two values are equal. With equal years, month 2 against month
     * 5 gives true at once; with everything equal down to the hour, minute 30 against 29 gives
     * false. Seconds and milliseconds are ignored, so equal calendars give true. Each calendar's
     * fields are read in its own time zone.
     */
    public static boolean isBefore(GregorianCalendar c1,GregorianCalendar c2)
    {
        // true if c1 is at or before c2, compared down to the minute
        return (    (c1.get(c1.YEAR) <= c2.get(c2.YEAR)) && (  (c1.get(c1.YEAR)!=c2.get(c2.YEAR)) ||
                ( (c1.get(c1.MONTH) <= c2.get(c2.MONTH))    && ((c1.get(c1.MONTH)!=c2.get(c2.MONTH))   || (
                        (c1.get(c1.DAY_OF_MONTH) <= c2.get(c2.DAY_OF_MONTH)) && ( (c1.get(c1.DAY_OF_MONTH)!= c2.get(c2.DAY_OF_MONTH)) ||
                                (
                                        (c1.get(c1.HOUR_OF_DAY) <= c2.get(c2.HOUR_OF_DAY))    && ((c1.get(c1.HOUR_OF_DAY)!=c2.get(c2.HOUR_OF_DAY))    || (c1.get(c1.MINUTE) <= c2.get(c2.MINUTE)) )
                                )
                        )   )   )   )   )

        );
    }
    /**
     * Cuts the text at the first dash (year), the second dash (month) and the "T" (day), and joins
     * them as day.month.year. Month "07" and day "04" give "04.07." followed by the year, so
     * leading zeros are kept; the result has the shape compareDateStrWithoutTime parses. Anything
     * after the "T" is ignored. A missing separator or null input throws inside the try, is
     * logged, and "" is returned.
     */
    public static String convertPkPassDatum(String rawDate, Context ctx)
    {
        String result="";
        try {
            int start = 0;

            start = rawDate.indexOf("-");
            String yearStr = rawDate.substring(0, start);
            rawDate = rawDate.substring(start+1);

            start = rawDate.indexOf("-");
            String monthStr = rawDate.substring(0, start);
            rawDate = rawDate.substring(start+1);

            start = rawDate.indexOf("T");
            String dayStr = rawDate.substring(0, start);

            result = dayStr+ "." + monthStr+ "." + yearStr;
        }
        catch (Exception e)
        {
            // The log entry's class, method and line come from element 2 of the current thread's
            // stack trace, and the class name is cut to the part after its last dot.
            String methodName = Thread.currentThread().getStackTrace()[2].getMethodName();
            String superClass = Thread.currentThread().getStackTrace()[2].getClassName();
            int lineNumber = Thread.currentThread().getStackTrace()[2].getLineNumber();
            String shortClass=superClass.substring(superClass.lastIndexOf(".") + 1);

            CultLogger.addRecordToLog("TICKETLISTE Exception:"+e,"INFO",shortClass,methodName,lineNumber,ctx);

        }
        return result;
    }
    /**
     * Skips past the two date dashes and the "T", then takes the hour up to the next colon and the
     * minute up to the colon after that. The input therefore needs a seconds part: "T10:05:00"
     * gives "10:05", but "T10:05" finds no second colon and returns "". The hour is returned as
     * written; only the minute is padded.
     */
    public static String convertPkPassUhrzeit(String rawDate, Context ctx)
    {
        String result="";
        try {
            int start = 0;

            start = rawDate.indexOf("-");
            rawDate = rawDate.substring(start+1);

            start = rawDate.indexOf("-");
            rawDate = rawDate.substring(start+1);

            start = rawDate.indexOf("T");
            rawDate = rawDate.substring(start+1);

            start = rawDate.indexOf(":");
            String hourStr = rawDate.substring(0, start);
            rawDate = rawDate.substring(start+1);

            start = rawDate.indexOf(":");
            String minuteStr = rawDate.substring(0, start);


            // Pads a one-digit minute, so "5" becomes "05"; "05" already has two characters and is
            // left as it is.
            if (Integer.parseInt(minuteStr)<10 && minuteStr.length()<2 ) {
                minuteStr = "0" + minuteStr;
            }

            result = hourStr+ ":" + minuteStr;
        }
        catch (Exception e)
        {
            String methodName = Thread.currentThread().getStackTrace()[2].getMethodName();
            String superClass = Thread.currentThread().getStackTrace()[2].getClassName();
            int lineNumber = Thread.currentThread().getStackTrace()[2].getLineNumber();
            String shortClass=superClass.substring(superClass.lastIndexOf(".") + 1);

            CultLogger.addRecordToLog("TICKETLISTE Exception:"+e,"INFO",shortClass,methodName,lineNumber,ctx);

        }
        return result;
    }
}
