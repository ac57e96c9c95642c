/*
 * Checks DateUtil's parsing of date texts and of XML time stamps with zone suffixes. It also
 * covers conversion between GMT and local milliseconds, week starts, and the NanoTime and
 * PointInTime spans. Expected instants are written in UTC, so those assertions hold in any default
 * zone, while the results of toJavaDate are compared with calendars in the default zone.
 */
package ch.abacus.java;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * DateUtil parsing and formatting, XML date stamps and comparisons, NanoTime and PointInTime.
 */
class DateTimeTest {

    @Test
    void parseDateTexts() {
        GregorianCalendar cal = new GregorianCalendar(2023, Calendar.DECEMBER, 24);
        assertEquals(cal.getTime(), DateUtil.toJavaDate("24.12.2023"));
        assertEquals(cal.getTime(), DateUtil.toJavaDate("2023-12-24"));
        // The third pattern reads the day first.
        assertEquals(cal.getTime(), DateUtil.toJavaDate("24/12/2023"));
        // Text that no pattern accepts gives null instead of an exception.
        assertNull(DateUtil.toJavaDate("xyz"));

        assertTrue(DateUtil.isBefore("01.01.2999"));
        assertFalse(DateUtil.isBefore("01.01.2000"));
        // The date is compared with the current time, and unparseable text counts as not before.
        assertFalse(DateUtil.isBefore("xyz"));
    }

    @Test
    void xmlDateStamps() {
        assertEquals(Instant.parse("2023-12-24T10:15:30.250Z"), DateUtil.parseXMLDateStamp("2023-12-24T10:15:30.250Z").toInstant());
        // CET is UTC+1 in winter, so 10:15:30 becomes 09:15:30Z. PST is UTC-8, so 10:15 becomes
        // 18:15Z, and seconds may be left out.
        assertEquals(Instant.parse("2023-12-24T09:15:30Z"), DateUtil.parseXMLDateStamp("2023-12-24T10:15:30CET").toInstant());
        assertEquals(Instant.parse("2023-12-24T18:15:00Z"), DateUtil.parseXMLDateStamp("2023-12-24T10:15PST").toInstant());
        // The longest Id that ends the stamp wins over a military letter with the same ending.
        assertEquals(Instant.parse("2024-03-05T10:20:30Z"), DateUtil.parseXMLDateStamp("2024-03-05T10:20:30UTC").toInstant());
        // MSK is UTC+3, so 10:20:30 becomes 07:20:30Z.
        assertEquals(Instant.parse("2024-03-05T07:20:30Z"), DateUtil.parseXMLDateStamp("2024-03-05T10:20:30MSK").toInstant());
        // A date alone with Z gives midnight UTC.
        assertEquals(Instant.parse("2023-12-24T00:00:00Z"), DateUtil.parseXMLDateStamp("2023-12-24Z").toInstant());
        assertNull(DateUtil.parseXMLDateStamp("junkZ"));
        // A stamp without a zone suffix is rejected with null.
        assertNull(DateUtil.parseXMLDateStamp("2023-12-24T10:15:30"));
    }

    @Test
    void calendarHelpers() {
        long gmt = 1_700_000_000_000L;
        // toLocal and toGMT undo each other for this instant.
        assertEquals(gmt, DateUtil.toGMT(DateUtil.toLocal(gmt)));

        GregorianCalendar tuesday = new GregorianCalendar(2024, Calendar.JANUARY, 2, 13, 0);
        GregorianCalendar sunday = new GregorianCalendar(2024, Calendar.JANUARY, 7, 13, 0);
        // The week starts on Monday, and the time of day is kept. Tuesday goes back one day, and
        // Sunday goes back six days to the same Monday.
        DateUtil.setToWeekStart(tuesday);
        DateUtil.setToWeekStart(sunday);
        assertEquals(new GregorianCalendar(2024, Calendar.JANUARY, 1, 13, 0).getTime(), tuesday.getTime());
        assertEquals(tuesday.getTime(), sunday.getTime());
    }

    @Test
    void nanoTimeAndPointInTime() {
        // The second and third arguments count days and hours: 1 day + 2 h = 26 h = 93,600 s =
        // 93.6e12 ns. hoursToAge(9, 30) is 9.5 h = 34,200 s.
        assertEquals(93_600_000_000_000L, NanoTime.toAge(0, 1, 2, 0, 0, 0, 0));
        assertEquals(34_200_000_000_000L, NanoTime.hoursToAge(9, 30));
        NanoTime started2sAgo = new NanoTime(-NanoTime.toAge(0, 0, 0, 0, 2, 0, 0));
        // A NanoTime made from a negative age has been running that long. Its 2 s are less than 1
        // h, so the result is -1, and more than 1 s, so the result is 1.
        assertEquals(-1, started2sAgo.compareTo(NanoTime.hoursToAge(1)));
        assertEquals(1, started2sAgo.compareTo(NanoTime.toAge(0, 0, 0, 0, 1, 0, 0)));

        PointInTime now = PointInTime.nowNanos();
        assertTrue(now.reached());
        // An hour ahead is not reached yet. The unitless add counts milliseconds, as the age check
        // of at least 5 ms and the 60,000 (one minute) below show.
        assertFalse(now.add(1, TimeUnit.HOURS).reached());
        PointInTime earlier = now.add(-5);
        assertTrue(earlier.reached());
        assertTrue(earlier.age(TimeUnit.MILLISECONDS) >= 5);
        assertFalse(PointInTime.now().add(60_000).reached());
    }
}
