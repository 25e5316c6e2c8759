package ca.sytavia.almustafa;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Prayer reminders, scheduled natively from the last schedule the web layer saved, so the OS
 * fires them even with the app closed. Only the next reminder is armed at any time.
 */
final class Reminders {

    static final String ACTION_FIRE = "ca.sytavia.almustafa.PRAYER_REMINDER";
    private static final String PREFS = "reminders";
    private static final String CHANNEL = "prayer";
    /** A reminder arriving this long after its prayer is dropped rather than shown. */
    private static final long TOO_LATE_MS = 20 * 60 * 1000L;
    /** Most days of schedule kept. */
    private static final int MAX_DAYS = 400;
    /** The prayers a reminder can be set for, in order. */
    private static final String[] PRAYERS = {"Fajr", "Dhuhr", "Asr", "Maghrib", "Isha"};

    private Reminders() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Persist a new selection and re-arm. Malformed input leaves the last good schedule untouched. */
    static void save(Context c, String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        SharedPreferences.Editor e = prefs(c).edit();
        e.putBoolean("enabled", o.optBoolean("enabled", false));
        // Lead is clamped to 0..60 minutes: 90 is stored as 60 and -5 as 0.
        e.putInt("lead", Math.max(0, Math.min(60, o.optInt("lead", 0))));

        // Keep only known prayers, each at most once.
        Set<String> allowed = new HashSet<>(Arrays.asList(PRAYERS));
        StringBuilder csv = new StringBuilder();
        // A well-formed object without "prayers" stores an empty list, which turns every prayer
        // off.
        JSONArray p = o.optJSONArray("prayers");
        for (int i = 0; p != null && i < p.length(); i++) {
            String name = p.optString(i);
            // remove() succeeds only the first time, so repeats and unknown names are dropped. The
            // page's order is kept.
            if (allowed.remove(name)) csv.append(csv.length() > 0 ? "," : "").append(name);
        }
        e.putString("prayers", csv.toString());

        JSONArray days = o.optJSONArray("days");
        // A missing or empty "days" keeps the stored schedule. Only a new schedule re-enables the
        // run-out warning.
        if (days != null && days.length() > 0) {
            // Keep only the fields we read, so a hostile page cannot grow this file.
            JSONArray clean = new JSONArray();
            // The cap counts kept rows; skipped rows do not use up any of the 400.
            for (int i = 0; i < days.length() && clean.length() < MAX_DAYS; i++) {
                JSONObject d = days.optJSONObject(i);
                // This checks only the shape. The non-lenient parse in next() rejects impossible
                // dates.
                if (d == null || !d.optString("d").matches("\\d{4}-\\d{2}-\\d{2}")) continue;
                JSONObject row = new JSONObject();
                row.put("d", d.optString("d"));
                for (String n : PRAYERS) {
                    String t = d.optString(n);
                    if (t.matches("[0-2]\\d:[0-5]\\d")) row.put(n, t);
                }
                clean.put(row);
            }
            e.putString("days", clean.toString());
            e.putBoolean("warned", false);
        }
        e.apply();
        // apply() updates the in-memory prefs at once, so schedule() reads the new values.
        schedule(c);
    }

    /** Current settings and permissions as JSON. */
    static String state(Context c) {
        SharedPreferences sp = prefs(c);
        JSONObject o = new JSONObject();
        try {
            o.put("enabled", sp.getBoolean("enabled", false));
            o.put("lead", sp.getInt("lead", 0));
            JSONArray p = new JSONArray();
            for (String n : chosen(sp)) p.put(n);
            o.put("prayers", p);
            o.put("notifications", NotificationManagerCompat.from(c).areNotificationsEnabled());
            o.put("exact", canBeExact((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)));
            JSONArray days = new JSONArray(sp.getString("days", "[]"));
            // "until" is the last stored day's date, assuming the page sent days in order; it is
            // empty when none are stored.
            o.put("until", days.length() > 0 ? days.getJSONObject(days.length() - 1).optString("d") : "");
        } catch (JSONException ignored) {}
        return o.toString();
    }

    private static String[] chosen(SharedPreferences sp) {
        String csv = sp.getString("prayers", null);
        // Fresh install, nothing saved yet: start with them all rather than silence.
        if (csv == null) return PRAYERS;
        return csv.isEmpty() ? new String[0] : csv.split(",");
    }

    /**
     * An exact alarm is granted by the user on API 31+; without it the alarm still fires but the
     * OS may hold it for a few minutes to batch with other device work.
     */
    private static boolean canBeExact(AlarmManager am) {
        // Below API 31, exact alarms need no grant.
        return am != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms());
    }

    private static final class Next {
        long fireAt;       // when to ring (prayer time minus lead)
        long prayerAt;     // the prayer itself, for the body text
        String prayer;
        String time;
    }

    /** The soonest enabled prayer strictly after "after", walking the cached days in order. */
    private static Next next(Context c, long after) {
        SharedPreferences sp = prefs(c);
        long lead = sp.getInt("lead", 0) * 60000L;
        String[] names = chosen(sp);
        // SimpleDateFormat uses the device's default time zone, so cached times are read as local
        // wall-clock times. Locale.US keeps the digits ASCII.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        f.setLenient(false); // else "2025-13-01 06:00" quietly becomes January of year+1

        Next best = null;
        try {
            JSONArray days = new JSONArray(sp.getString("days", "[]"));
            for (int i = 0; i < days.length(); i++) {
                JSONObject d = days.getJSONObject(i);
                for (String name : names) {
                    String t = d.optString(name);
                    if (t.isEmpty()) continue;
                    Date when;
                    // An unparsable date or time, such as 29:00 that passed the shape check in
                    // save(), skips only that entry.
                    try { when = f.parse(d.optString("d") + " " + t); } catch (Exception ignored) { continue; }
                    if (when == null) continue;
                    // For example, a 13:05 prayer with a 10-minute lead rings at 12:55.
                    long fire = when.getTime() - lead;
                    // Strictly after: when fire() re-arms with the current time, the alarm that
                    // just rang is never picked again.
                    if (fire <= after) continue;
                    if (best == null || fire < best.fireAt) {
                        best = new Next();
                        best.fireAt = fire;
                        best.prayerAt = when.getTime();
                        best.prayer = name;
                        best.time = t;
                    }
                }
                // This day holds a prayer strictly after "after"; stop at the first such day.
                if (best != null) break;
            }
        } catch (JSONException ignored) {}
        return best;
    }

    private static PendingIntent alarmIntent(Context c, Next n, int flags) {
        Intent i = new Intent(c, ReminderReceiver.class).setAction(ACTION_FIRE);
        if (n != null) {
            i.putExtra("prayer", n.prayer)
             .putExtra("time", n.time)
             .putExtra("at", n.prayerAt);
        }
        // Every call uses request code 1 and the same action and receiver. Extras are not part of
        // PendingIntent matching, so the lookup in schedule() with no extras finds the armed
        // alarm, and at most one reminder alarm ever exists.
        return PendingIntent.getBroadcast(c, 1, i,
                PendingIntent.FLAG_IMMUTABLE | flags);
    }

    /** Drop any armed alarm and arm the next one that wants ringing, or warn if we are running out. */
    static void schedule(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;

        // Always clear what is there: we are about to replace it, or there is nothing to ring ever.
        PendingIntent old = alarmIntent(c, null, PendingIntent.FLAG_NO_CREATE);
        if (old != null) am.cancel(old);

        SharedPreferences sp = prefs(c);
        // Off or nothing chosen: stay disarmed, and do not warn about running out.
        if (!sp.getBoolean("enabled", false) || chosen(sp).length == 0) return;

        Next n = next(c, System.currentTimeMillis());
        // Null means every cached time has already passed.
        if (n == null) { warnRunOut(c); return; }

        // FLAG_UPDATE_CURRENT replaces the extras of the existing PendingIntent, so the receiver
        // sees this prayer rather than the previous one.
        PendingIntent pi = alarmIntent(c, n, PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            if (canBeExact(am)) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, n.fireAt, pi);
            else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, n.fireAt, pi);
        } catch (SecurityException e) {
            // Permission revoked mid-call: an alarm that may be inexact still beats no alarm.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, n.fireAt, pi);
        }
    }

    /** The alarm went off: work out what, show it unless it is hopelessly late, then arm the next. */
    static void fire(Context c, Intent i) {
        String prayer = i.getStringExtra("prayer");
        String time = i.getStringExtra("time");
        long at = i.getLongExtra("at", 0);
        SharedPreferences sp = prefs(c);

        // Lateness is measured from the prayer time, not the ring time. A missing "at" extra reads
        // as 0, so the reminder is always too late and is dropped.
        if (prayer != null && time != null && sp.getBoolean("enabled", false)
                && System.currentTimeMillis() - at < TOO_LATE_MS) {
            // Whole minutes left until the prayer, rounded. At 12:55:20 for a 13:05 prayer, 9.67
            // becomes 10. After the prayer it is clamped to 0, and anything under 2 uses the "now"
            // wording.
            int lead = (int) Math.max(0, Math.round((at - System.currentTimeMillis()) / 60000.0));
            String clock = clock(time);

            String title = lead >= 2
                    ? c.getString(R.string.reminder_title_before, prayer, lead)
                    : c.getString(R.string.reminder_title_now, prayer, clock);
            String text = lead >= 2
                    ? c.getString(R.string.reminder_text_before, prayer, clock)
                    : c.getString(R.string.reminder_text_now, prayer);
            // Maghrib gets an extra line of its own.
            if ("Maghrib".equals(prayer)) {
                text = text + " " + c.getString(R.string.reminder_maghrib);
            }

            // One slot per prayer: the new one replaces an unread old one instead of stacking.
            show(c, 10 + Arrays.asList(PRAYERS).indexOf(prayer), title, text);
        }

        // However this one ended, the rest of the day still needs alarms behind it.
        schedule(c);
    }

    /** No cached prayer is left to schedule; tell the user once. */
    private static void warnRunOut(Context c) {
        SharedPreferences sp = prefs(c);
        if (sp.getBoolean("warned", false)) return; // once per run-out, not on every rebuild
        // Set before showing, so the warning is not repeated even when notifications are off.
        // save() clears it when new days arrive.
        sp.edit().putBoolean("warned", true).apply();
        show(c, 2, c.getString(R.string.reminder_runout_title),
             c.getString(R.string.reminder_runout_text));
    }

    /** "14:05" into the visitor's "2:05 p.m.". */
    private static String clock(String hhmm) {
        // Expects two-digit "HH:MM" as save() enforces: "00:30" becomes 12:30 a.m.
        int h = Integer.parseInt(hhmm.substring(0, 2));
        String m = hhmm.substring(3, 5);
        return (h % 12 == 0 ? 12 : h % 12) + ":" + m + (h >= 12 ? " p.m." : " a.m.");
    }

    /** Posts and returns; failure to notify must never crash the receiver process. */
    private static void show(Context c, int id, String title, String text) {
        NotificationManagerCompat nm = NotificationManagerCompat.from(c);
        // A missing permission must be a quiet skip, not a SecurityException.
        if (!nm.areNotificationsEnabled()) return;

        // Re-creating an existing channel updates only its name and description, so this can run
        // before every post.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(CHANNEL,
                    c.getString(R.string.reminder_channel), NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription(c.getString(R.string.reminder_channel_about));
            NotificationManager sys = c.getSystemService(NotificationManager.class);
            if (sys != null) sys.createNotificationChannel(ch);
        }

        // Tapping opens the app where it was left.
        Intent open = new Intent(c, MainActivity.class).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 is separate from the alarm's broadcast PendingIntent.
        PendingIntent tap = PendingIntent.getActivity(c, 0, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder b = new NotificationCompat.Builder(c, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_prayer)
                .setColor(ContextCompat.getColor(c, R.color.green))
                .setContentTitle(title)
                .setContentText(text)
                // The full text, not just the first line.
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(true)
                .setContentIntent(tap);
        try { nm.notify(id, b.build()); } catch (SecurityException ignored) {}
    }
}
