/*
 * Plain JUnit tests, without Robolectric, of TimeFormatter and DateParser. Positions are given in
 * ms and durations in seconds, and both read as m:ss or h:mm:ss, with negatives shown as 0:00.
 * toProgressValue turns a long into a progress int within int range. DateParser reads RFC 822
 * style and ISO 8601 dates and returns null for text it refuses.
 */
package com.garvalix.oromigna.translation.mp3.islamic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import org.junit.Test;

/** The time labels of the episode screen and the feed dates it reads. */
public class TimeFormatterTest {

	@Test
	public void timesReadAsMinutesOrHours() {
		assertEquals("0:00", TimeFormatter.formatPosition(0));
		// 65000 ms reads 1:05, and 3723000 ms, which is 1 h 2 min 3 s, reads 1:02:03.
		assertEquals("1:05", TimeFormatter.formatPosition(65000));
		assertEquals("1:02:03", TimeFormatter.formatPosition(3723000));
		assertEquals("0:00", TimeFormatter.formatPosition(-1));
		// formatDuration takes seconds, so 90 reads 1:30.
		assertEquals("1:30", TimeFormatter.formatDuration(90));
		assertEquals("0:00", TimeFormatter.formatDuration(-5));

		assertEquals(0, TimeFormatter.toProgressValue(-1));
		// -1 gives 0, 2048 gives 2 and Long.MAX_VALUE is clamped to Integer.MAX_VALUE.
		assertEquals(2, TimeFormatter.toProgressValue(2048));
		assertEquals(Integer.MAX_VALUE, TimeFormatter.toProgressValue(Long.MAX_VALUE));
	}

	private static long utc(String iso) {
		return Instant.parse(iso).toEpochMilli();
	}

	/**
	 * Local midnight in the system zone, which is the expected value for date-only inputs.
	 */
	private static long local(int year, int month, int day) {
		return LocalDate.of(year, month, day).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	private static long parsed(String text) {
		Date date = DateParser.parse(text);
		assertNotNull(text, date);
		return date.getTime();
	}

	@Test
	public void feedDatesAreRead() {
		assertEquals(utc("2014-06-10T04:00:00Z"), parsed("Tue, 10 Jun 2014 04:00:00 GMT"));
		assertEquals(utc("2014-06-10T09:00:00Z"), parsed("10 Jun 2014 04:00:00 -0500"));
		// EDT is UTC-4, so 04:00 reads 08:00Z; the two-digit year 14 reads 2014 and 99 reads 1999,
		// and both "+02:00" and "-0500" offsets are accepted.
		assertEquals(utc("2014-06-10T08:00:00Z"), parsed("Tue, 10 Jun 2014 04:00 EDT"));
		assertEquals(utc("2014-06-10T02:00:00Z"), parsed("Tue 10 June 14 04:00:00 +02:00"));
		assertEquals(utc("1999-06-10T00:00:00Z"), parsed("10 Jun 99"));

		// Surrounding spaces are ignored; the .250 fraction is dropped, because the expected
		// instant has no milliseconds; and +0530 moves 04:00 back to 22:30 on the previous day.
		assertEquals(utc("2014-06-10T04:00:00Z"), parsed("  2014-06-10T04:00:00Z "));
		assertEquals(utc("2014-06-10T02:00:00Z"), parsed("2014-06-10T04:00:00.250+02:00"));
		assertEquals(utc("2014-06-09T22:30:00Z"), parsed("2014-06-10T04:00+0530"));
		assertEquals(local(2014, 6, 10), parsed("2014-06-10"));
		assertEquals(local(2014, 1, 1), parsed("2014"));
	}

	@Test
	public void unreadableDatesAreRefused() {
		// Refused inputs are null, blank text, a word, a bare two-digit number, an unknown month,
		// 31 June and month 13.
		String[] refused = { null, "   ", "yesterday", "14", "10 Foo 2014", "31 Jun 2014", "2014-13-01" };
		for (String text : refused) {
			assertNull(text, DateParser.parse(text));
		}
	}
}
