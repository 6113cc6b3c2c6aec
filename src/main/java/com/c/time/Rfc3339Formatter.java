/*
 * Formats a Date as a UTC timestamp of the form yyyy-MM-ddTHH:mm:ss.SSSZ. Each field is read from
 * a Gregorian calendar fixed to GMT, and appendPadded left-pads it with zeros to a fixed width.
 */
package com.c.time;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

final class Rfc3339Formatter {
  static final TimeZone GMT = TimeZone.getTimeZone("GMT");
  
  public static String format(Date date) {
    Calendar calendar = new GregorianCalendar(GMT, Locale.US);
    calendar.setTime(date);
    // The capacity of 24 is the exact output length when the year has four digits: 4 + 2 + 2 + 2 +
    // 2 + 2 + 3 digits plus 7 separators.
    StringBuilder stringBuilder = new StringBuilder(24);
    appendPadded(stringBuilder, calendar.get(Calendar.YEAR), 4);
    stringBuilder.append('-');
    // Calendar.MONTH counts from 0, so January comes back as 0 and is written as 01.
    appendPadded(stringBuilder, calendar.get(Calendar.MONTH) + 1, 2);
    stringBuilder.append('-');
    appendPadded(stringBuilder, calendar.get(Calendar.DAY_OF_MONTH), 2);
    stringBuilder.append('T');
    appendPadded(stringBuilder, calendar.get(Calendar.HOUR_OF_DAY), 2);
    stringBuilder.append(':');
    appendPadded(stringBuilder, calendar.get(Calendar.MINUTE), 2);
    stringBuilder.append(':');
    appendPadded(stringBuilder, calendar.get(Calendar.SECOND), 2);
    stringBuilder.append('.');
    appendPadded(stringBuilder, calendar.get(Calendar.MILLISECOND), 3);
    stringBuilder.append('Z');
    return stringBuilder.toString();
  }
  
  /**
   * Pads only on the left; a value already wider than width is appended whole, so year 12345
   * yields five digits.
   */
  private static void appendPadded(StringBuilder builder, int value, int width) {
    String digits = Integer.toString(value);
    for (int padding = width - digits.length(); padding > 0; padding--)
      builder.append('0'); 
    builder.append(digits);
  }
}
