/*
 * Tests PrayerWidget under Robolectric. The page's setWidgetData, or PrayerWidget.save, stores
 * days and dark windows and redraws every placed widget, then arms a refresh alarm for the next
 * change. The drawn views are read back from the shadow AppWidgetManager. Each test pins the local
 * clock with Host.clockAt before building day keys, so dates and highlights line up. Names, times,
 * icons and cells are read by adding the cell index to the first id, which relies on those ids
 * being consecutive.
 */
package ca.sytavia.almustafa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Jobs 7-9: the home screen widget, fed by the page and placed through the launcher. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private static final long DAY = 24 * 3600_000L;

    private final ShadowAppWidgetManager launcher =
            shadowOf(AppWidgetManager.getInstance(Host.app()));

    /** A day of widget data, {@code from} days after today, its Fajr at 05:4x. */
    private static JSONObject day(int from, String hijri) throws Exception {
        // Times run in the order Fajr, Sunrise, Dhuhr, Asr, Maghrib, Isha. The Fajr minute carries
        // the day offset, so today's is 05:40 and tomorrow's 05:41.
        return new JSONObject().put("d", Host.date(from))
                .put("h", hijri).put("t", new JSONArray(new String[]{
                        "05:4" + from, "07:10", "12:05", "14:20", "16:40", "18:10"}));
    }

    private static String data(String hijri, long[]... dark) throws Exception {
        // Today and tomorrow, with dark as an array of [start, end] millis pairs; tomorrow's Hijri
        // label is empty.
        return new JSONObject().put("days", new JSONArray().put(day(0, hijri)).put(day(1, "")))
                .put("dark", new JSONArray(dark)).toString();
    }

    private String text(int widget, int id) {
        return ((TextView) launcher.getViewFor(widget).findViewById(id)).getText().toString();
    }

    private int background(int widget, int id) {
        // Compares the resource id that the background drawable was created from.
        return shadowOf(launcher.getViewFor(widget).findViewById(id).getBackground())
                .getCreatedFromResId();
    }

    @Test
    public void setWidgetDataStoresGoodDataAndRedrawsEveryWidget() throws Exception {
        Host.clockAt(13, 0, 0);
        // Two widgets, so the test can check that each one is redrawn.
        int[] ids = launcher.createWidgets(PrayerWidget.class, R.layout.widget_prayer, 2);
        MainActivity page = Host.launch().get();
        Host.page(page, "setWidgetData", data("5 Rajab 1448"));
        for (int id : ids) assertEquals("5 Rajab 1448", text(id, R.id.w_hijri));

        JSONArray tooMany = new JSONArray();
        // 401 days, which the bridge rejects like the malformed inputs beside it.
        for (int i = 0; i < 401; i++) tooMany.put(day(0, "X"));
        String[] bad = {"not json", "{\"days\":[]}", "{\"days\":{}}",
                new JSONObject().put("days", tooMany).toString()};
        for (String json : bad) {
            Host.page(page, "setWidgetData", json);
            // Each rejected input leaves the earlier data on screen.
            assertEquals(json, "5 Rajab 1448", text(ids[1], R.id.w_hijri));
        }
    }

    @Test
    public void widgetDrawsTheDayHighlightsTheNextTimeAndArmsItsRefresh() throws Exception {
        Host.clockAt(13, 0, 0);
        int id = launcher.createWidget(PrayerWidget.class, R.layout.widget_prayer);
        // Before any data, the widget shows widget_empty and a dash for the time.
        assertEquals(Host.app().getString(R.string.widget_empty), text(id, R.id.w_hijri));
        assertEquals("\u2013", text(id, R.id.w_t0));

        PrayerWidget.save(Host.app(), data("5 Rajab 1448"));
        // The Gregorian line uses the default zone and the Canadian format.
        assertEquals(new SimpleDateFormat("EEE, MMM d", Locale.CANADA).format(new Date()),
                text(id, R.id.w_greg));
        String[] names = {"Fajr", "Sunrise", "Dhuhr", "Maghrib"};
        String[] times = {"5:40 a.m.", "7:10 a.m.", "12:05 p.m.", "4:40 p.m."};
        int[] icons = {R.drawable.ic_w_fajr, R.drawable.ic_w_sunrise, R.drawable.ic_w_dhuhr,
                R.drawable.ic_w_maghrib};
        View view = launcher.getViewFor(id);
        // Only four cells: Asr and Isha have none. At 13:00 Asr at 14:20 is passed over, so
        // Maghrib at 16:40, cell 3, is highlighted.
        for (int c = 0; c < 4; c++) {
            assertEquals(names[c], text(id, R.id.w_n0 + c));
            assertEquals(times[c], text(id, R.id.w_t0 + c));
            ImageView icon = view.findViewById(R.id.w_i0 + c);
            assertEquals(icons[c], shadowOf(icon.getDrawable()).getCreatedFromResId());
            assertEquals(c == 3 ? R.drawable.widget_next_green : R.drawable.widget_cell_plain,
                    background(id, R.id.w_c0 + c));
        }
        assertEquals(R.drawable.widget_bg_green, background(id, R.id.w_root));
        ShadowAlarmManager.ScheduledAlarm refresh = Host.alarmFor(PrayerWidget.class);
        // One second after Maghrib at 16:40.
        assertEquals(Host.today(16, 40) + 1000, refresh.triggerAtTime);

        // Past Maghrib the alarm's refresh moves the highlight to tomorrow's Fajr.
        Host.clockAt(18, 0, 0);
        // Trace: 18:00 is past 16:40 and Isha has no cell, so cell 0 shows tomorrow's 05:41.
        shadowOf(Host.app().getSystemService(AlarmManager.class)).fireAlarm(refresh);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("5:41 a.m.", text(id, R.id.w_t0));
        assertEquals(R.drawable.widget_next_green, background(id, R.id.w_c0));

        // Inside a dark window the widget turns dark.
        long now = System.currentTimeMillis();
        // A window from half a day ago to half a day ahead covers now.
        PrayerWidget.save(Host.app(), data("5 Rajab 1448", new long[]{now - DAY / 2, now + DAY / 2}));
        assertEquals(R.drawable.widget_bg_dark, background(id, R.id.w_root));
        assertEquals(R.drawable.widget_next_dark, background(id, R.id.w_c0));

        // Tapping the widget starts MainActivity.
        launcher.getViewFor(id).performClick();
        Intent open = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());

        // Disabling the widget cancels the refresh alarm.
        Host.app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED)
                .setClass(Host.app(), PrayerWidget.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Host.alarmFor(PrayerWidget.class));
    }

    @Test
    public void pinWidgetAsksTheLauncherOrAnswersManual() throws Exception {
        MainActivity page = Host.launch().get();
        launcher.setRequestPinAppWidgetSupported(true);
        // The bridge returns requested when the launcher supports pinning, and manual otherwise.
        assertEquals("requested", Host.page(page, "pinWidget"));
        launcher.setRequestPinAppWidgetSupported(false);
        assertEquals("manual", Host.page(page, "pinWidget"));
    }
}
