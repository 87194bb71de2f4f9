/*
 * Turns server date strings of the form "yyyy-MM-dd HH:mm:ss", read as GMT, or Date objects into
 * US-locale display strings. Every format method funnels into getWithTimeZone, which picks between
 * a plain pattern and a variant ending in a zone name, renders in the requested zone, and drops
 * ":mm" on the hour. A string that fails to parse becomes a null Date and then an empty result.
 * The class keeps no state beyond its pattern strings.
 */
package com.garvivex.android.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateFormatter {
  private static String JSON_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

  public static String TIMESTAMP_DATE = "M/d/yyyy h:mm aa";
  private static String TIMESTAMP_DATE_TZ = "M/d/yyyy h:mm aa z";

  private static String FULL_DATE = "MMM d, yyyy, h:mm aa";
  private static String FULL_DATE_TZ = "MMM d, yyyy, h:mm aa z";

  private static String HTTP_DATE = "E, dd MMM yyyy kk:mm:ss zz";

  private static String SHORT_JUST_DATE = "E, MMM d, yyyy";
  private static String LONG_JUST_DATE = "EEEE, MMM d, yyyy";

  private static String JUST_TIME = "h:mm aa";
  private static String JUST_TIME_TZ = "h:mm aa z";

  /**
   * Parses in GMT with the US locale, so the result is the same instant on any device; a
   * ParseException is printed and yields null.
   */
  public static Date fromJSONDateString(String date) {
    Date d = null;

    SimpleDateFormat formatter = new SimpleDateFormat(JSON_DATE_FORMAT, Locale.US);
    formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
    try {
      d = formatter.parse(date);
    } catch (ParseException e) {
      e.printStackTrace();
    }

    return d;
  }

  public static String formatTimestamp(String date, String timezone) {
    return formatDateFromString(date, timezone, TIMESTAMP_DATE, TIMESTAMP_DATE_TZ);
  }

  public static String formatTimestampFromDate(Date date, String timezone) {
    return formatDateFromDate(date, timezone, TIMESTAMP_DATE, TIMESTAMP_DATE_TZ);
  }

  public static String formatFullDate(String date, String timezone) {
    return formatDateFromString(date, timezone, FULL_DATE, FULL_DATE_TZ);
  }

  public static String formatFullDateFromDate(Date date, String timezone) {
    return formatDateFromDate(date, timezone, FULL_DATE, FULL_DATE_TZ);
  }

  /**
   * Passes one pattern twice, so the zone is printed whether or not it matches the device's; the
   * trailing "zz" gives the short zone name.
   */
  public static String formatHttpDateFromDate(Date date, String timezone) {
    return formatDateFromDate(date, timezone, HTTP_DATE, HTTP_DATE);
  }

  public static String formatDateFromString(String date, String timezone, String format, String tzFormat) {
    Date d = fromJSONDateString(date);
    return getWithTimeZone(d, timezone, format, tzFormat);
  }

  public static String formatDateFromDate(Date date, String timezone, String format, String tzFormat) {
    return getWithTimeZone(date, timezone, format, tzFormat);
  }

  private static String getWithTimeZone(Date date, String timezone, String format, String tzFormat) {
    // A date string that did not parse shows as nothing, as a missing one does.
    if (date == null) return "";

    // The zone suffix appears only when a zone is given and its raw offset differs from the
    // device's. Raw offsets ignore daylight saving, so a zone sharing the device's standard offset
    // is never labelled. An unknown ID resolves to GMT in TimeZone.getTimeZone and is labelled
    // unless the device's raw offset is zero. Example: a device at UTC-5 with zone
    // "America/Los_Angeles" at UTC-8 picks the "z" pattern, giving "3:30 PM PST".
    boolean showZone = timezone != null && !timezone.isEmpty() && TimeZone.getDefault().getRawOffset() != TimeZone.getTimeZone(timezone).getRawOffset();
    
    // On the hour, ":mm" is stripped from both patterns, so "h:mm aa" prints as "3 PM" rather than
    // "3:00 PM"; minutes followed by ":ss" stay. The minutes are those of the zone the date is
    // shown in.
    Calendar shown = Calendar.getInstance(timezone != null && !timezone.isEmpty() ? TimeZone.getTimeZone(timezone) : TimeZone.getDefault());
    shown.setTime(date);
    if (shown.get(Calendar.MINUTE) == 0) {
      tzFormat = tzFormat.replaceAll(":mm(?!:)", "");
      format = format.replaceAll(":mm(?!:)", "");
    }
    
    SimpleDateFormat formatter;
    if (showZone) formatter = new SimpleDateFormat(tzFormat, Locale.US);
    else formatter = new SimpleDateFormat(format, Locale.US);

    // Without a zone the formatter keeps the device's default zone, matching the Calendar used for
    // the on-the-hour check.
    if (timezone != null && !timezone.isEmpty()) {
      formatter.setTimeZone(TimeZone.getTimeZone(timezone));
    }

    return formatter.format(date);
  }

  /**
   * Date-only patterns carry no "z" or ":mm", so the zone choice and the minute stripping leave
   * them unchanged; only the rendering zone can shift the day.
   */
  public static String formatShortJustDate(String date, String timezone) {
    return formatDateFromString(date, timezone, SHORT_JUST_DATE, SHORT_JUST_DATE);
  }

  public static String formatLongJustDate(String date, String timezone) {
    return formatDateFromString(date, timezone, LONG_JUST_DATE, LONG_JUST_DATE);
  }

  public static String formatJustTime(String date, String timezone) {
    Date d = fromJSONDateString(date);
    return getWithTimeZone(d, timezone, JUST_TIME, JUST_TIME_TZ);
  }
}
