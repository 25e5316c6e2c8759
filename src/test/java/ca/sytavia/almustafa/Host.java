/*
 * Gives the tests one way to start MainActivity, call its page bridge by reflection, pin the local
 * clock and find armed alarms. clockAt changes the default time zone, and date and today read that
 * zone, so they agree with it only when called after clockAt. alarmFor reads Robolectric's shadow
 * AlarmManager, so it sees only alarms armed in the current test's application.
 */
package ca.sytavia.almustafa;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

/** Test helper: plays the launcher, the page and the clock for the app under Robolectric. */
final class Host {
    private Host() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the activity that the manifest's launcher intent names, as Android would. */
    @SuppressWarnings("unchecked")
    static ActivityController<MainActivity> launch() throws Exception {
        // The class comes from the launcher intent, so the unchecked cast below holds only while
        // that entry names MainActivity or a subclass of it.
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Class<?> activity = Class.forName(launch.getComponent().getClassName());
        // setup runs create, start and resume, so the WebView and the bridge exist when this
        // returns.
        return Robolectric.buildActivity((Class<MainActivity>) activity, launch).setup();
    }

    /** Calls a @JavascriptInterface method of the object the activity added as SYTAVIAApp. */
    static Object page(MainActivity activity, String method, Object... args) throws Exception {
        WebView web = activity.findViewById(R.id.web);
        Object bridge = shadowOf(web).getJavascriptInterface("SYTAVIAApp");
        // getDeclaredMethods sees only methods declared on the bridge's own class. The first
        // annotated method with the name wins, and args must match its parameters in count and
        // type or invoke throws.
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method) && m.isAnnotationPresent(JavascriptInterface.class)) {
                m.setAccessible(true);
                // Returns the bridge method's result, or null for a void method.
                return m.invoke(bridge, args);
            }
        }
        throw new AssertionError("the bridge has no " + method);
    }

    /**
     * Moves the default time zone so that the local clock reads hh:mm:ss now, on the date that
     * UTC has now, whatever time a test asks for.
     */
    static void clockAt(int hh, int mm, int ss) {
        // Example: if UTC now reads 10:00:00 and 13:00:00 is asked, the millis of the day are
        // 36,000,000 against 46,800,000, so the offset is +10,800,000, which is +3 h. Asking for
        // 01:00 at 22:00 UTC gives -21 h. The offset always stays within one day, so it fits the
        // int cast.
        long offset = ((hh * 60 + mm) * 60 + ss) * 1000L - System.currentTimeMillis() % (24 * 3600_000L);
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "Test"));
    }

    /** The local date's "yyyy-MM-dd" key, that many days from today. */
    static String date(int fromToday) {
        // Formats in the default zone, so after clockAt it gives the local date. The days are
        // added as whole 24-hour steps.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                .format(new Date(System.currentTimeMillis() + fromToday * 24 * 3600_000L));
    }

    /** Today's hh:mm on the local clock, in epoch millis. */
    static long today(int hh, int mm) {
        // Calendar.getInstance uses the default zone, so the result follows the last clockAt.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hh);
        c.set(Calendar.MINUTE, mm);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** The armed alarm whose broadcast goes to the given receiver, or null. */
    static ShadowAlarmManager.ScheduledAlarm alarmFor(Class<?> receiver) {
        ShadowAlarmManager am = shadowOf(app().getSystemService(AlarmManager.class));
        for (ShadowAlarmManager.ScheduledAlarm a : am.getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            // Matches on the saved intent's component class name, so only explicit intents are
            // found. The first match is returned.
            if (i.getComponent().getClassName().equals(receiver.getName())) return a;
        }
        return null;
    }
}
