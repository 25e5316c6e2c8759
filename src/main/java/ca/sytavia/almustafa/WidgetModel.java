package ca.sytavia.almustafa;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The widget's logic, with no Android in it so that it can be tested on a plain JVM.
 */
final class WidgetModel {

    /** Row names, in display order. */
    static final String[] NAMES = {"Fajr", "Sunrise", "Dhuhr", "Asr", "Maghrib", "Isha"};

    /** Indexes into NAMES that can be reported as the next time. */
    static final int[] SHOWN = {0, 1, 2, 4};

    /** One cached day: its "yyyy-MM-dd" key, Hijri date and six times. */
    static final class Day {
        final String date;
        final String hijri;
        /**
         * Indexed like NAMES, and must hold at least NAMES.length entries, because compute() reads
         * every index.
         */
        final String[] times;

        Day(String date, String hijri, String[] times) {
            this.date = date;
            this.hijri = hijri;
            this.times = times;
        }
    }

    /** Everything a host needs to paint the widget and arm its next refresh. */
    static final class Snapshot {
        /** Today was found in the cached days. */
        boolean hasData;
        /** Now falls inside one of the dark windows. */
        boolean dark;
        /** Hijri then Gregorian date of the visitor's day. */
        String hijri = "";
        String greg = "";
        /** Per display row: "H:MM" and "a.m."/"p.m.", or "–"/"" where there is no time. */
        final String[] hm = new String[NAMES.length];
        final String[] ap = new String[NAMES.length];
        int next = -1;          // index of the next shown time, or -1 without data
        boolean tomorrow;       // next is tomorrow's Fajr
        long refreshAt;         // latest moment to look again
    }

    /**
     * @param days     cached days, in date order.
     * @param dark     [startMs,endMs) windows during which the widget is dark.
     * @param now      current epoch millis.
     * @param tz       the timezone whose calendar day is shown.
     */
    static Snapshot compute(List<Day> days, long[][] dark, long now, TimeZone tz, Locale loc) {
        Snapshot s = new Snapshot();
        Calendar cal = Calendar.getInstance(tz, loc);
        cal.setTimeInMillis(now);

        SimpleDateFormat key = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        key.setTimeZone(tz);
        // Locale.US keeps the digits matching the cached ASCII keys.
        String today = key.format(cal.getTime());
        SimpleDateFormat g = new SimpleDateFormat("EEE, MMM d", loc);
        g.setTimeZone(tz);
        s.greg = g.format(cal.getTime());

        Calendar mid = (Calendar) cal.clone();
        mid.set(Calendar.HOUR_OF_DAY, 0); mid.set(Calendar.MINUTE, 0);
        mid.set(Calendar.SECOND, 0); mid.set(Calendar.MILLISECOND, 0);
        mid.add(Calendar.DATE, 1);
        // Next local midnight plus 5 s. Calendar arithmetic absorbs DST days: at 22:10 the refresh
        // is 00:00:05.
        long refreshAt = mid.getTimeInMillis() + 5000;

        if (dark != null) {
            for (long[] w : dark) {
                if (now >= w[0] && now < w[1]) s.dark = true;
                // One second past a window edge, so the repaint lands on the other side of it.
                if (w[0] > now && w[0] < refreshAt) refreshAt = w[0] + 1000;
                if (w[1] > now && w[1] < refreshAt) refreshAt = w[1] + 1000;
            }
        }

        Day today_ = null, tomorrow_ = null;
        for (int i = 0; days != null && i < days.size(); i++) {
            if (days.get(i).date.equals(today)) {
                today_ = days.get(i);
                // Tomorrow is simply the next entry, which relies on days being in date order.
                if (i + 1 < days.size()) tomorrow_ = days.get(i + 1);
                break;
            }
        }
        // Without today's entry, hm and ap stay null and next stays -1.
        if (today_ == null) { s.refreshAt = refreshAt; return s; }
        s.hasData = true;
        s.hijri = today_.hijri == null ? "" : today_.hijri;

        // The seconds are included, so a time counts as passed from the first second of its
        // minute. At 13:04:30, 13:05 is still next.
        double mins = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
                + cal.get(Calendar.SECOND) / 60.0;
        for (int k = 0; k < NAMES.length; k++) {
            int[] hm = parse(today_.times[k]);
            String[] f = format(hm);
            s.hm[k] = f[0]; s.ap[k] = f[1];
        }
        // Asr and Isha are never reported as next. Once Maghrib has passed, the day counts as
        // over.
        for (int i : SHOWN) {
            int[] hm = parse(today_.times[i]);
            if (hm != null && hm[0] * 60 + hm[1] > mins) { s.next = i; break; }
        }
        if (s.next >= 0) {
            int[] hm = parse(today_.times[s.next]);
            Calendar t = (Calendar) cal.clone();
            t.set(Calendar.HOUR_OF_DAY, hm[0]); t.set(Calendar.MINUTE, hm[1]);
            t.set(Calendar.SECOND, 0); t.set(Calendar.MILLISECOND, 0);
            // Wake one second after the next time so that it shows as passed.
            if (t.getTimeInMillis() + 1000 < refreshAt) refreshAt = t.getTimeInMillis() + 1000;
        } else {
            // Day over: the next time is tomorrow's Fajr.
            s.next = 0;
            s.tomorrow = true;
            // Without a cached tomorrow, row 0 keeps today's Fajr while tomorrow is set.
            if (tomorrow_ != null) {
                String[] f = format(parse(tomorrow_.times[0]));
                s.hm[0] = f[0]; s.ap[0] = f[1];
            }
        }
        s.refreshAt = refreshAt;
        return s;
    }

    /** A leading "H:MM" or "HH:MM" as {hour, minute}; null if there is none. */
    static int[] parse(String t) {
        if (t == null || !t.matches("\\d{1,2}:\\d{2}.*")) return null;
        // Cuts at two digits after the colon, so "5:07 pm" gives {5, 7}. Ranges are not checked:
        // "25:99" gives {25, 99}.
        String[] p = t.substring(0, t.indexOf(':') + 3).split(":");
        return new int[]{Integer.parseInt(p[0]), Integer.parseInt(p[1])};
    }

    /** 24h {h,m} to {"H:MM","a.m."/"p.m."}; {"–",""} for no time. */
    static String[] format(int[] hm) {
        if (hm == null) return new String[]{"–", ""};
        int h = hm[0];
        // {0, 5} gives "12:05" a.m., and {13, 0} gives "1:00" p.m.
        return new String[]{(h % 12 == 0 ? 12 : h % 12) + ":"
                + (hm[1] < 10 ? "0" : "") + hm[1], h >= 12 ? "p.m." : "a.m."};
    }
}
