/*
 * Draws the home screen prayer widget from a JSON day list kept in SharedPreferences, and keeps it
 * current with an alarm that re-arms itself. save checks and stores the page's JSON, then redraws.
 * onUpdate, the refresh broadcast and outside callers all lead to refreshAll. refreshAll parses
 * the stored string, asks WidgetModel.compute for one snapshot, draws every placed widget with
 * build and schedules the next wake-up at snap.refreshAt. The alarm sends ACTION_REFRESH back to
 * onReceive, which closes the loop. The shared state is the "data" string in the "widget"
 * preferences file and the single broadcast PendingIntent with request code 4.
 */
package ca.sytavia.almustafa;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class PrayerWidget extends AppWidgetProvider {

    private static final String PREFS = "widget";

    static final String ACTION_REFRESH = "ca.sytavia.almustafa.WIDGET_REFRESH";

    /**
     * CELL, NAME, TIME and ICON are parallel arrays of view ids, indexed by display column c in
     * build. Column c shows the prayer at index WidgetModel.SHOWN[c].
     */
    private static final int[] CELL = {R.id.w_c0, R.id.w_c1, R.id.w_c2, R.id.w_c3};
    private static final int[] NAME = {R.id.w_n0, R.id.w_n1, R.id.w_n2, R.id.w_n3};
    private static final int[] TIME = {R.id.w_t0, R.id.w_t1, R.id.w_t2, R.id.w_t3};

    private static final int[] ICON = {R.id.w_i0, R.id.w_i1, R.id.w_i2, R.id.w_i3};

    // Indexed 0..5, same order as WidgetModel.NAMES.
    private static final int[] ICON_RES = {
            R.drawable.ic_w_fajr,
            R.drawable.ic_w_sunrise,
            R.drawable.ic_w_dhuhr,
            R.drawable.ic_w_asr,
            R.drawable.ic_w_maghrib,
            R.drawable.ic_w_isha,
    };

    // ---- Data in -----------------------------------------------------------
    //
    // Called by MainActivity's JS bridge; the data is kept as a plain
    // SharedPreferences string.

    static void save(Context ctx, String json) throws Exception {
        // Validate before storing, so bad data never reaches the widget.
        JSONObject root = new JSONObject(json);
        // getJSONArray throws if "days" is missing or is not an array. The exception propagates to
        // the caller and nothing is stored.
        JSONArray days = root.getJSONArray("days");
        // Accepts 1 to 400 days inclusive, so an empty array is rejected. Only this top-level
        // shape is checked here; the fields of each day are parsed later in refreshAll, which
        // swallows any failure.
        if (days.length() == 0 || days.length() > 400) {
            throw new Exception("days");
        }
        // apply writes to disk asynchronously, but the in-memory preferences change at once, so
        // refreshAll on the next line already reads the new string.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString("data", json).apply();
        refreshAll(ctx);
    }

    // ---- Lifecycle ---------------------------------------------------------

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        refreshAll(ctx);
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // The superclass routes the standard widget broadcasts to onUpdate and onDisabled. The
        // custom refresh action is not one of them, so it is matched here.
        super.onReceive(ctx, intent);
        if (intent != null && ACTION_REFRESH.equals(intent.getAction())) {
            refreshAll(ctx);
        }
    }

    @Override
    public void onDisabled(Context ctx) {
        // Last widget removed: cancel the refresh alarm.  FLAG_NO_CREATE only
        // returns an existing intent, so this is safe even if none was set.
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = alarmIntent(ctx, PendingIntent.FLAG_NO_CREATE);
        if (am != null && pi != null) am.cancel(pi);
    }

    // ---- Draw --------------------------------------------------------------

    static void refreshAll(Context ctx) {
        // Any parse or manager failure leaves the widgets as they were last drawn and skips
        // scheduling the next alarm.
        try {
            AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
            int[] ids = mgr.getAppWidgetIds(new ComponentName(ctx, PrayerWidget.class));
            // With no widgets placed, this returns before parsing and before scheduling, so no
            // alarm is set.
            if (ids == null || ids.length == 0) return;

            List<WidgetModel.Day> month = new ArrayList<>();
            // Stays empty when nothing is stored, so compute then receives zero dark windows.
            long[][] dark = new long[0][];

            String raw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString("data", null);
            if (raw != null) {
                JSONObject root = new JSONObject(raw);
                JSONArray days = root.getJSONArray("days");
                for (int i = 0; i < days.length(); i++) {
                    JSONObject d = days.getJSONObject(i);
                    JSONArray t = d.getJSONArray("t");
                    String[] ts = new String[WidgetModel.NAMES.length];
                    for (int k = 0; k < WidgetModel.NAMES.length; k++) {
                        // Pads short arrays so every Day has NAMES.length times. If t holds two
                        // fewer entries than NAMES, the last two slots become empty strings.
                        ts[k] = k < t.length() ? t.optString(k) : "";
                    }
                    // optString yields "" for a missing "d" or "h" instead of throwing.
                    month.add(new WidgetModel.Day(d.optString("d"), d.optString("h"), ts));
                }
                JSONArray dk = root.optJSONArray("dark");
                if (dk != null) {
                    dark = new long[dk.length()][];
                    for (int i = 0; i < dk.length(); i++) {
                        JSONArray w = dk.getJSONArray(i);
                        // Each dark entry must hold at least two longs. A shorter entry throws and
                        // aborts the whole refresh through the catch below.
                        dark[i] = new long[]{w.getLong(0), w.getLong(1)};
                    }
                }
            }

            // The clock is read once, so every widget and the alarm come from the same snapshot.
            long now = System.currentTimeMillis();
            WidgetModel.Snapshot snap = WidgetModel.compute(
                    month, dark, now, TimeZone.getDefault(), Locale.CANADA);

            for (int id : ids) {
                mgr.updateAppWidget(id, build(ctx, snap));
            }
            // The next wake-up time comes from the snapshot. schedule replaces any earlier alarm.
            schedule(ctx, snap.refreshAt);
        } catch (Exception ignored) {
            // A widget that throws is a widget the user deletes.
        }
    }

    private static RemoteViews build(Context ctx, WidgetModel.Snapshot snap) {
        RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_prayer);

        // ---- Theme ----
        v.setInt(R.id.w_root, "setBackgroundResource",
                snap.dark ? R.drawable.widget_bg_dark : R.drawable.widget_bg_green);

        int ink, soft, gold;
        if (snap.dark) {
            ink = Color.parseColor("#ECE7DE");
            soft = Color.parseColor("#BCB6AC");
            gold = Color.parseColor("#E2C483");
        } else {
            ink = Color.parseColor("#FFFFFF");
            soft = Color.parseColor("#CCFFFFFF");
            gold = Color.parseColor("#E2C483");
        }

        // ---- Dates ----
        v.setTextViewText(R.id.w_hijri, snap.hasData && !snap.hijri.isEmpty()
                ? snap.hijri : ctx.getString(R.string.widget_empty));
        v.setTextViewText(R.id.w_greg, snap.greg);
        v.setTextColor(R.id.w_hijri, ink);
        v.setTextColor(R.id.w_greg, soft);

        // ---- Prayers ----
        for (int c = 0; c < WidgetModel.SHOWN.length; c++) {
            int idx = WidgetModel.SHOWN[c];
            // snap.next is a prayer index, so it is compared with idx, not with the column c.
            boolean next = snap.hasData && idx == snap.next;

            CharSequence time;
            if (snap.hasData) {
                // For hm "5:12" and ap "AM" the text is "5:12 AM". The span starts at offset 4,
                // the length of hm, so " AM" is shrunk, space included.
                SpannableString s = new SpannableString(snap.hm[idx] + " " + snap.ap[idx]);
                // The meridiem is drawn at half size.
                s.setSpan(new RelativeSizeSpan(0.5f), snap.hm[idx].length(),
                        s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                time = s;
            } else {
                // Without data, each cell shows an en dash in place of a time.
                time = new SpannableString("\u2013");
            }

            v.setTextViewText(NAME[c], WidgetModel.NAMES[idx]);
            v.setTextViewText(TIME[c], time);
            v.setTextColor(NAME[c], next ? ink : soft);
            v.setTextColor(TIME[c], next ? gold : ink);
            // Icon tint follows the cell's text colour.
            v.setImageViewResource(ICON[c], ICON_RES[idx]);
            // Calls ImageView.setColorFilter(int) through RemoteViews to tint the icon.
            v.setInt(ICON[c], "setColorFilter", next ? gold : ink);

            // The next prayer gets a highlighted cell.
            int bg;
            if (next) {
                bg = snap.dark ? R.drawable.widget_next_dark : R.drawable.widget_next_green;
            } else {
                bg = R.drawable.widget_cell_plain;
            }
            v.setInt(CELL[c], "setBackgroundResource", bg);
        }

        // Tapping the widget opens the app.
        Intent open = new Intent(ctx, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 3 keeps this PendingIntent apart from the alarm's code 4. FLAG_IMMUTABLE is
        // required from Android 12 onward.
        PendingIntent oc = PendingIntent.getActivity(ctx, 3, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        v.setOnClickPendingIntent(R.id.w_root, oc);

        return v;
    }

    // ---- Refresh alarm -----------------------------------------------------

    private static PendingIntent alarmIntent(Context ctx, int flags) {
        Intent i = new Intent(ctx, PrayerWidget.class).setAction(ACTION_REFRESH);
        // The fixed request code, target class and action make the FLAG_NO_CREATE lookup and the
        // FLAG_UPDATE_CURRENT call refer to the same PendingIntent, so cancel reaches the alarm
        // that is actually armed.
        return PendingIntent.getBroadcast(ctx, 4, i,
                flags | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Wake the device when the highlight has to move on, exactly where
     * exact alarms are allowed.
     */
    private static void schedule(Context ctx, long when) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;

        // Re-arm from scratch.
        PendingIntent old = alarmIntent(ctx, PendingIntent.FLAG_NO_CREATE);
        // Cancelling first ensures only one refresh alarm is ever pending.
        if (old != null) am.cancel(old);

        PendingIntent pi = alarmIntent(ctx, PendingIntent.FLAG_UPDATE_CURRENT);

        // Below Android 12 no exact-alarm permission exists, so exact alarms are always used
        // there. From Android 12 on, it depends on canScheduleExactAlarms.
        boolean exact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms();
        try {
            if (exact) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi);
            } else {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi);
            }
        } catch (SecurityException e) {
            // Exact alarm access may have been revoked: fall back to inexact.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi);
        }
    }
}
