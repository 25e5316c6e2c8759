/*
 * Tests WidgetModel.compute, parse and format as plain JUnit without Robolectric, passing a fixed
 * now, UTC and the Canadian locale instead of the device clock. Each of the two days lists six
 * times, and the expected next values are indices into that list. The at helpers build instants on
 * the first day; the second day matters only after Maghrib.
 */
package ca.sytavia.almustafa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;

/** The widget's rules: the next time, when to look again, and the time format. */
public class WidgetModelTest {
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
    private static final Locale CA = Locale.CANADA;
    /** 2026-03-14 00:00 UTC. */
    private static final long MIDNIGHT = 1773446400000L;
    private static final List<WidgetModel.Day> DAYS = Arrays.asList(
            new WidgetModel.Day("2026-03-14", "25 Ramadan 1447",
                    new String[]{"05:40", "07:10", "12:05", "15:20", "18:10", "19:30"}),
            new WidgetModel.Day("2026-03-15", "26 Ramadan 1447",
                    new String[]{"05:38", "07:08", "12:05", "15:21", "18:11", "19:31"}));

    private static long at(int h, int m, int s) {
        // Offsets from the first day's UTC midnight in millis; the long arithmetic keeps the
        // multiply from overflowing int.
        return MIDNIGHT + ((h * 60L + m) * 60 + s) * 1000;
    }

    /**
     * Varargs: with no windows given, dark is an empty array, not null.
     */
    private static WidgetModel.Snapshot at(long now, long[]... dark) {
        return WidgetModel.compute(DAYS, dark, now, UTC, CA);
    }

    @Test
    public void nextSkipsAsrAndIshaAndTurnsToTomorrowsFajrAfterMaghrib() {
        WidgetModel.Snapshot s = at(at(4, 0, 0));
        assertEquals(0, s.next);
        assertEquals("25 Ramadan 1447", s.hijri);
        // A time counts as passed from its own minute. 12:04:30 still points at Dhuhr, index 2,
        // but 12:05:00 already points at Maghrib, index 4, skipping Asr at index 3.
        assertEquals(2, at(at(12, 4, 30)).next);
        assertEquals(4, at(at(12, 5, 0)).next);
        assertEquals(4, at(at(16, 0, 0)).next);

        // At Maghrib, 18:10, next turns to the second day's Fajr, 5:38.
        s = at(at(18, 10, 0));
        assertEquals(0, s.next);
        assertTrue(s.tomorrow);
        assertEquals("5:38", s.hm[0]);
        assertEquals("a.m.", s.ap[0]);

        // With no second day, the first day's Fajr, 5:40, stands in for tomorrow's.
        s = WidgetModel.compute(DAYS.subList(0, 1), null, at(20, 0, 0), UTC, CA);
        assertTrue(s.tomorrow);
        assertEquals("5:40", s.hm[0]);
    }

    @Test
    public void refreshComesAfterTheNextTimeAtMidnightOrAtADarkEdge() {
        // One second after the next time: Dhuhr at 12:05 gives 12:05:01.
        assertEquals(at(12, 5, 1), at(at(8, 0, 0)).refreshAt);
        // After Maghrib the refresh waits for the next midnight plus 5 seconds.
        assertEquals(MIDNIGHT + 24 * 3600_000L + 5000, at(at(19, 0, 0)).refreshAt);

        WidgetModel.Snapshot s = at(at(8, 0, 0), new long[]{at(9, 0, 0), at(10, 0, 0)});
        assertFalse(s.dark);
        // The dark window's start, 9:00, comes before 12:05, so the refresh is 9:00:01.
        assertEquals(at(9, 0, 1), s.refreshAt);
        s = at(at(9, 0, 0), new long[]{at(9, 0, 0), at(10, 0, 0)});
        assertTrue(s.dark);
        assertEquals(at(10, 0, 1), s.refreshAt);
        // The window includes its start and excludes its end.
        assertFalse(at(at(10, 0, 0), new long[]{at(9, 0, 0), at(10, 0, 0)}).dark);

        // Two days past the data no day matches, so next is -1 and the refresh falls at the
        // following midnight plus 5 seconds.
        s = WidgetModel.compute(DAYS, null, at(8, 0, 0) + 2 * 24 * 3600_000L, UTC, CA);
        assertFalse(s.hasData);
        assertEquals(-1, s.next);
        assertEquals(MIDNIGHT + 3 * 24 * 3600_000L + 5000, s.refreshAt);
    }

    @Test
    public void parseAndFormatTwelveHourTimes() {
        // The am/pm suffix is ignored and no 12-hour shift is made, and 25:99 is not
        // range-checked.
        assertArrayEquals(new int[]{5, 7}, WidgetModel.parse("5:07 pm"));
        assertArrayEquals(new int[]{25, 99}, WidgetModel.parse("25:99"));
        assertNull(WidgetModel.parse("5.07"));
        assertNull(WidgetModel.parse(null));
        // Hour 0 shows as 12 a.m., 12 as 12 p.m. and 13 as 1 p.m.; null gives an en dash and an
        // empty suffix.
        assertArrayEquals(new String[]{"12:05", "a.m."}, WidgetModel.format(new int[]{0, 5}));
        assertArrayEquals(new String[]{"12:30", "p.m."}, WidgetModel.format(new int[]{12, 30}));
        assertArrayEquals(new String[]{"1:00", "p.m."}, WidgetModel.format(new int[]{13, 0}));
        assertArrayEquals(new String[]{"\u2013", ""}, WidgetModel.format(null));
    }
}
