/*
 * Checks the reminder scheduler end to end under a pinned local clock. The page's setReminders
 * cleans and stores settings, and Reminders.save arms one AlarmManager alarm for the next due
 * reminder. ring fires that alarm into ReminderReceiver, and system broadcasts re-arm it together
 * with the widget's refresh. Trigger times are compared with Host.today, so each test first calls
 * Host.clockAt and builds its day keys with Host.date. Saved settings persist between calls within
 * a test, so a later save builds on an earlier one.
 */
package ca.sytavia.almustafa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

/** Jobs 10-13: reminders set by the page, rung by the alarm, re-armed by the system. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    /**
     * The script the activity runs so the page can re-check notification permission. Each && ends
     * it quietly when the page lacks the object or the hook.
     */
    private static final String ASK_PAGE = "window.SYTAVIAReminders&&"
            + "window.SYTAVIAReminders.onPermission&&window.SYTAVIAReminders.onPermission()";

    private final ShadowAlarmManager alarms =
            shadowOf(Host.app().getSystemService(AlarmManager.class));
    private final NotificationManager manager =
            Host.app().getSystemService(NotificationManager.class);
    private final ShadowNotificationManager notifications = shadowOf(manager);

    /**
     * Builds enabled settings JSON, where days is an array of objects, each holding a "d" date key
     * plus prayer times.
     */
    private static String settings(int lead, String prayers, JSONObject... days) {
        return "{\"enabled\":true,\"lead\":" + lead + ",\"prayers\":" + prayers + ",\"days\":"
                + new JSONArray(Arrays.asList(days)) + "}";
    }

    /** Rings the armed reminder as AlarmManager would. */
    private void ring() {
        // The alarm's PendingIntent goes out as a broadcast, and idling the main looper lets
        // ReminderReceiver run before the assertions.
        alarms.fireAlarm(Host.alarmFor(ReminderReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String shown(int id, String field) {
        // Reads a text extra of the notification posted under that id, and throws if none was
        // posted.
        return notifications.getNotification(id).extras.getCharSequence(field).toString();
    }

    @Test
    public void setRemindersCleansStoresArmsAndAsksForPermission() throws Exception {
        Host.clockAt(13, 0, 0);
        ActivityController<MainActivity> run = Host.launch();
        MainActivity page = run.get();
        ShadowActivity screen = shadowOf(page);
        // Turning reminders off must not ask for any permission.
        Host.page(page, "setReminders", "{\"enabled\":false}");
        assertNull(screen.getLastRequestedPermission());

        // Mixed input: lead 90, a duplicate Asr, Sunrise, a day whose d is not a date, a bare
        // number, an unparseable Isha and an unknown key x.
        String json = "{\"enabled\":true,\"lead\":90,\"prayers\":[\"Asr\",\"Sunrise\",\"Asr\",\"Fajr\"],"
                + "\"days\":[{\"d\":\"" + Host.date(0) + "\",\"Fajr\":\"05:10\",\"Asr\":\"15:00\","
                + "\"Isha\":\"9 pm\",\"x\":\"1\"},{\"d\":\"tomorrow\"},7,{\"d\":\"" + Host.date(1)
                + "\",\"Fajr\":\"05:11\"}]}";
        Host.page(page, "setReminders", json);
        JSONObject state = new JSONObject((String) Host.page(page, "getReminders"));
        assertTrue(state.getBoolean("enabled"));
        // The lead is capped, so 90 is stored as 60.
        assertEquals(60, state.getInt("lead"));
        // The duplicate and Sunrise are dropped, and first-seen order stays.
        assertEquals("[\"Asr\",\"Fajr\"]", state.getJSONArray("prayers").toString());
        assertTrue(state.getBoolean("notifications"));
        assertTrue(state.has("exact"));
        // until is the last stored day.
        assertEquals(Host.date(1), state.getString("until"));
        // Only the two dated objects survive, and Isha and x are removed from the first.
        assertEquals("[{\"d\":\"" + Host.date(0) + "\",\"Fajr\":\"05:10\",\"Asr\":\"15:00\"},{\"d\":\""
                + Host.date(1) + "\",\"Fajr\":\"05:11\"}]", Host.app()
                .getSharedPreferences("reminders", 0).getString("days", null));

        ShadowAlarmManager.ScheduledAlarm armed = Host.alarmFor(ReminderReceiver.class);
        // Trace: at 13:00 today's Fajr has passed, so Asr at 15:00 less the 60-minute lead gives
        // 14:00.
        assertEquals(Host.today(14, 0), armed.triggerAtTime);
        assertEquals("Asr", shadowOf(armed.operation).getSavedIntent().getStringExtra("prayer"));

        ShadowActivity.PermissionsRequest ask = screen.getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, ask.requestedPermissions[0]);
        WebView web = page.findViewById(R.id.web);
        // Clears the last evaluated script, so the next check sees only what the permission result
        // runs.
        web.evaluateJavascript("", null);
        page.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(ASK_PAGE, shadowOf(web).getLastEvaluatedJavascript());
        web.evaluateJavascript("", null);
        // A pause and resume also runs the same script, not only the permission result.
        run.pause().resume();
        assertEquals(ASK_PAGE, shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void reminderRingsBeforeAndAtThePrayerThenArmsTheNext() throws Exception {
        // One second before the alarm: Asr at 14:00 less the 10-minute lead is 13:50.
        Host.clockAt(13, 49, 59);
        Reminders.save(Host.app(), settings(10, "[\"Asr\",\"Maghrib\"]",
                new JSONObject().put("d", Host.date(0)).put("Asr", "14:00").put("Maghrib", "18:10")));
        assertEquals(Host.today(13, 50), Host.alarmFor(ReminderReceiver.class).triggerAtTime);
        // clockAt moves only the zone, not the clock, so real time must pass 13:50:00 before the
        // receiver treats the reminder as due.
        Thread.sleep(1100);
        ring();
        assertEquals("Asr in 10 minutes", shown(12, Notification.EXTRA_TITLE));
        assertEquals("Asr is at 2:00 p.m.", shown(12, Notification.EXTRA_TEXT));
        // With a 10-minute lead, the next alarm is Maghrib 18:10 less 10, which is 18:00. No
        // separate alarm is armed at Asr's own time.
        assertEquals(Host.today(18, 0), Host.alarmFor(ReminderReceiver.class).triggerAtTime);

        Host.clockAt(18, 9, 59);
        // Lead 0 makes the alarm ring at the prayer time itself, with the at-time wording.
        Reminders.save(Host.app(), settings(0, "[\"Maghrib\"]",
                new JSONObject().put("d", Host.date(0)).put("Maghrib", "18:10")));
        Thread.sleep(1100);
        ring();
        assertEquals("Time for Maghrib \u00b7 6:10 p.m.", shown(13, Notification.EXTRA_TITLE));
        assertEquals("It is time for Maghrib. Maghrib's time is short.",
                shown(13, Notification.EXTRA_TEXT));
        // Every stored time has passed: the run-out notice, once.
        assertEquals(Host.app().getString(R.string.reminder_runout_title),
                shown(2, Notification.EXTRA_TITLE));
        // A fresh schedule call with nothing left must not post the run-out notice a second time.
        manager.cancelAll();
        Reminders.schedule(Host.app());
        assertEquals(0, notifications.size());
    }

    @Test
    public void bootUpdateAndClockChangesReArmRemindersAndWidget() throws Exception {
        Host.clockAt(13, 0, 0);
        // Placing a widget arms PrayerWidget's refresh alarm, so the loop has both alarms to
        // cancel.
        shadowOf(AppWidgetManager.getInstance(Host.app()))
                .createWidget(PrayerWidget.class, R.layout.widget_prayer);
        Reminders.save(Host.app(), settings(10, "[\"Asr\"]",
                new JSONObject().put("d", Host.date(0)).put("Asr", "15:00")));
        String[] actions = {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED,
                Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED};
        for (String action : actions) {
            AlarmManager am = Host.app().getSystemService(AlarmManager.class);
            // Both alarms are cancelled first, so an alarm found afterwards can only come from the
            // broadcast's handler.
            am.cancel(Host.alarmFor(ReminderReceiver.class).operation);
            am.cancel(Host.alarmFor(PrayerWidget.class).operation);
            Host.app().sendBroadcast(new Intent(action));
            shadowOf(Looper.getMainLooper()).idle();
            // Asr at 15:00 less the 10-minute lead is 14:50, for every one of the actions.
            assertEquals(action, Host.today(14, 50),
                    Host.alarmFor(ReminderReceiver.class).triggerAtTime);
            assertTrue(action, Host.alarmFor(PrayerWidget.class) != null);
        }
    }

    @Test
    public void openNotificationSettingsOpensTheAppsPageOrToasts() throws Exception {
        MainActivity page = Host.launch().get();
        Host.page(page, "openNotificationSettings");
        Intent opened = shadowOf(page).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, opened.getAction());
        assertEquals(page.getPackageName(), opened.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        // With checkActivities on, starting an intent that no activity resolves throws, and the
        // bridge answers with the cannot_open toast.
        shadowOf(Host.app()).checkActivities(true);
        Host.page(page, "openNotificationSettings");
        assertEquals(page.getString(R.string.cannot_open), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveKeepsTheScheduleWithoutDaysAndDisarmsWhenOffOrEmpty() throws Exception {
        Host.clockAt(13, 0, 0);
        Reminders.save(Host.app(), settings(10, "[\"Asr\"]",
                new JSONObject().put("d", Host.date(0)).put("Asr", "15:00")));
        // An empty days array keeps the days already stored, so Asr still arms. Lead -5 is raised
        // to 0, which gives 15:00 rather than 14:50.
        Reminders.save(Host.app(), "{\"enabled\":true,\"lead\":-5,\"prayers\":[\"Asr\"],\"days\":[]}");
        JSONObject state = new JSONObject(Reminders.state(Host.app()));
        assertEquals(0, state.getInt("lead"));
        assertEquals(Host.date(0), state.getString("until"));
        assertEquals(Host.today(15, 0), Host.alarmFor(ReminderReceiver.class).triggerAtTime);

        // Settings without prayers disarm the alarm even while enabled.
        Reminders.save(Host.app(), "{\"enabled\":true}");
        assertNull(Host.alarmFor(ReminderReceiver.class));
        Reminders.save(Host.app(), "{\"enabled\":false,\"prayers\":[\"Asr\"]}");
        assertNull(Host.alarmFor(ReminderReceiver.class));
    }

    @Test
    public void nextSkipsPassedAndImpossibleTimesAcrossDays() throws Exception {
        Host.clockAt(16, 0, 0);
        Reminders.save(Host.app(), settings(10, "[\"Fajr\",\"Asr\"]",
                new JSONObject().put("d", Host.date(0)).put("Fajr", "05:10").put("Asr", "15:00"),
                new JSONObject().put("d", Host.date(1)).put("Fajr", "29:00").put("Asr", "15:01"),
                new JSONObject().put("d", Host.date(2)).put("Fajr", "05:12")));
        ShadowAlarmManager.ScheduledAlarm armed = Host.alarmFor(ReminderReceiver.class);
        // Trace: at 16:00 today's Fajr and Asr have passed, and tomorrow's Fajr at 29:00 is not a
        // real time, so it is skipped. Tomorrow's Asr at 15:01 less 10 minutes, 14:51 tomorrow,
        // comes before the third day's Fajr.
        assertEquals(Host.today(15, 1) + 24 * 3600_000L - 10 * 60_000L, armed.triggerAtTime);
    }

    @Test
    public void lateOrDisabledRemindersAreDroppedAndRunOutWarnsOncePerSchedule() throws Exception {
        Host.clockAt(13, 0, 0);
        // Asr at 12:39 has already passed at 13:00, so saving posts only the run-out notice.
        Reminders.save(Host.app(), settings(10, "[\"Asr\"]",
                new JSONObject().put("d", Host.date(0)).put("Asr", "12:39")));
        assertEquals(1, notifications.size());
        manager.cancelAll();
        Intent late = new Intent(Reminders.ACTION_FIRE).putExtra("prayer", "Asr")
                .putExtra("time", "12:39").putExtra("at", Host.today(12, 39));
        // Delivered 21 minutes after its at time, this reminder shows nothing.
        new ReminderReceiver().onReceive(Host.app(), late);
        assertEquals(0, notifications.size());

        // A new schedule posts the run-out notice again, once.
        Reminders.save(Host.app(), settings(10, "[\"Asr\"]",
                new JSONObject().put("d", Host.date(0)).put("Asr", "12:41")));
        assertEquals(1, notifications.size());
        manager.cancelAll();
        // putExtra changes the same intent, which is now 19 minutes late. It rings, and the title
        // takes its time from the intent's time extra, 12:39, not from the stored 12:41.
        new ReminderReceiver().onReceive(Host.app(), late.putExtra("at", Host.today(12, 41)));
        assertEquals("Time for Asr \u00b7 12:39 p.m.", shown(12, Notification.EXTRA_TITLE));

        manager.cancelAll();
        Reminders.save(Host.app(), "{\"enabled\":false,\"prayers\":[\"Asr\"]}");
        // late still carries at 12:41, so here only the disabled setting keeps it silent.
        new ReminderReceiver().onReceive(Host.app(), late);
        assertEquals(0, notifications.size());
    }
}
