package com.garvalix.oromigna.translation.mp3.islamic;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the dates of podcast feeds: RFC-822 dates ("Tue, 10 Jun 2014 04:00:00 GMT"), ISO-8601
 * dates ("2014-06-10T04:00:00Z", "2014-06-10") and plain years ("2014").
 */
public final class DateParser {

    private static final String[] MONTHS = {
        "jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec"
    };

    /** Optional day name, day, month name, 2- or 4-digit year, optional time and zone. */
    private static final Pattern RFC_822 = Pattern.compile(
        "(?:[A-Za-z]+\\s*,?\\s*)?(\\d{1,2})\\s+([A-Za-z]{3})[A-Za-z]*\\.?\\s+(\\d{4}|\\d{2})" +
        "(?:\\s+(\\d{1,2}):(\\d{2})(?::(\\d{2}))?)?" +
        "(?:\\s*([A-Za-z]{1,5}|[+-]\\d{2}:?\\d{2}))?");

    /** Date, optional time with optional seconds and fraction, optional zone. */
    private static final Pattern ISO_8601 = Pattern.compile(
        "(\\d{4})-(\\d{2})-(\\d{2})" +
        "(?:[Tt ](\\d{2}):(\\d{2})(?::(\\d{2})(?:[.,]\\d+)?)?\\s*([Zz]|[+-]\\d{2}(?::?\\d{2})?)?)?");

    private static final Pattern YEAR = Pattern.compile("\\d{4}");

    private DateParser() {
    }

    /**
     * @param text  The date text.
     * @return  The date, or <b>null</b> if the text is empty or can't be read.
     */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        String s = text.trim();
        if (s.length() == 0) {
            return null;
        }

        Matcher m = YEAR.matcher(s);
        // matches() needs the whole trimmed text to fit, so trailing words make a date unreadable.
        if (m.matches()) {
            // the 1st of January of that year, local time
            return build(TimeZone.getDefault(), Integer.parseInt(s), 0, 1, 0, 0, 0);
        }

        m = ISO_8601.matcher(s);
        if (m.matches()) {
            // An ISO date without a zone counts as local time: "2014-06-10" is midnight in the
            // device zone.
            TimeZone zone = m.group(7) == null ? TimeZone.getDefault() : offsetZone(m.group(7));
            // Calendar months run 0 to 11, hence the -1: "06" becomes 5. Missing time parts count
            // as 0.
            return build(zone,
                Integer.parseInt(m.group(1)),
                Integer.parseInt(m.group(2)) - 1,
                Integer.parseInt(m.group(3)),
                toInt(m.group(4)), toInt(m.group(5)), toInt(m.group(6)));
        }

        m = RFC_822.matcher(s);
        if (m.matches()) {
            // Only the first three letters count, so "June" and "Jun." both give 5; an unknown
            // name rejects the date.
            int month = monthIndex(m.group(2));
            if (month < 0) {
                return null;
            }
            int year = Integer.parseInt(m.group(3));
            // "14" becomes 2014 and "99" becomes 1999.
            if (m.group(3).length() == 2) {
                // two-digit years as RFC 2822 reads them
                year += year < 50 ? 2000 : 1900;
            }
            // Without a zone an RFC-822 date counts as GMT, unlike an ISO date.
            TimeZone zone = m.group(7) == null ? TimeZone.getTimeZone("GMT") : rfcZone(m.group(7));
            return build(zone, year, month, Integer.parseInt(m.group(1)),
                toInt(m.group(4)), toInt(m.group(5)), toInt(m.group(6)));
        }

        return null;
    }

    private static Date build(TimeZone zone, int year, int month, int day, int hour, int minute, int second) {
        // Locale.US fixes the Gregorian calendar whatever the device locale.
        Calendar calendar = Calendar.getInstance(zone, Locale.US);
        // Clearing drops the current time's fields and milliseconds, so the result rests only on
        // the arguments.
        calendar.clear();
        // Strict, so getTime throws instead of rolling day 31 of month 5 over into 1 July.
        calendar.setLenient(false);
        calendar.set(year, month, day, hour, minute, second);
        try {
            return calendar.getTime();
        } catch (IllegalArgumentException e) {
            // a field out of range, such as 31 June or 25:00
            return null;
        }
    }

    private static int toInt(String digits) {
        return digits == null ? 0 : Integer.parseInt(digits);
    }

    private static int monthIndex(String name) {
        String lower = name.toLowerCase(Locale.US);
        for (int i = 0; i < MONTHS.length; i++) {
            if (MONTHS[i].equals(lower)) {
                return i;
            }
        }
        return -1;
    }

    /** "Z", "+02", "+0200" or "+02:00". */
    private static TimeZone offsetZone(String zone) {
        if (zone.equalsIgnoreCase("Z")) {
            return TimeZone.getTimeZone("GMT");
        }
        // For example "+05:30" gives digits "0530" and "GMT+05:30"; "+02" has no minutes and gets
        // 00.
        String digits = zone.substring(1).replace(":", "");
        int hours = Integer.parseInt(digits.substring(0, 2));
        int minutes = digits.length() >= 4 ? Integer.parseInt(digits.substring(2, 4)) : 0;
        return TimeZone.getTimeZone(String.format(Locale.US, "GMT%c%02d:%02d", zone.charAt(0), hours, minutes));
    }

    /** A numeric offset or one of the RFC-822 zone names; other names count as GMT. */
    private static TimeZone rfcZone(String zone) {
        // The pattern's zone group holds at least one character, so charAt(0) cannot throw.
        char first = zone.charAt(0);
        if (first == '+' || first == '-') {
            return offsetZone(zone);
        }
        String name = zone.toUpperCase(Locale.US);
        int hours;
        if (name.equals("EST")) {
            hours = -5;
        } else if (name.equals("EDT")) {
            hours = -4;
        } else if (name.equals("CST")) {
            hours = -6;
        } else if (name.equals("CDT")) {
            hours = -5;
        } else if (name.equals("MST")) {
            hours = -7;
        } else if (name.equals("MDT")) {
            hours = -6;
        } else if (name.equals("PST")) {
            hours = -8;
        } else if (name.equals("PDT")) {
            hours = -7;
        } else {
            // GMT, UT, UTC, Z and names RFC 822 leaves undefined
            hours = 0;
        }
        // For example EST: -5 is written "-0500" and becomes "GMT-05:00".
        return offsetZone(String.format(Locale.US, "%c%02d00", hours < 0 ? '-' : '+', Math.abs(hours)));
    }
}
