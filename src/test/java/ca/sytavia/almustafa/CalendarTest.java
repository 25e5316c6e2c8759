/*
 * Drives the page bridge's saveIcs call through four cases and checks the file left in the cache's
 * calendar folder and the activity started. A null name falls back to event.ics and an unsafe name
 * is rewritten. Empty text writes nothing, and a folder that cannot be written ends in a toast.
 * Each case reads the started-activity queue, so the order of calls matters.
 */
package ca.sytavia.almustafa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 14: the page's calendar export. */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest {
    @Test
    public void saveIcsWritesTheFileAndOffersItToACalendarApp() throws Exception {
        MainActivity page = Host.launch().get();
        File dir = new File(page.getCacheDir(), "calendar");
        Host.page(page, "saveIcs", "BEGIN:VCALENDAR\r\nEND:VCALENDAR\r\n", null);
        assertEquals("BEGIN:VCALENDAR\r\nEND:VCALENDAR\r\n",
                new String(Files.readAllBytes(new File(dir, "event.ics").toPath()), "UTF-8"));
        // Pops the first save's chooser off the queue, so the next read sees only the second
        // save's.
        shadowOf(page).getNextStartedActivity();

        // The space and the slash both become underscores, so the file stays inside the calendar
        // folder.
        Host.page(page, "saveIcs", "BEGIN:VCALENDAR", "Eid prayer/2.ics");
        assertEquals("BEGIN:VCALENDAR",
                new String(Files.readAllBytes(new File(dir, "Eid_prayer_2.ics").toPath()), "UTF-8"));
        Intent chooser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(page.getString(R.string.add_to_calendar),
                chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://ca.sytavia.almustafa.fileprovider/calendar/Eid_prayer_2.ics",
                view.getDataString());
        assertEquals("text/calendar", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // An empty calendar writes no file and starts nothing, even with a valid name.
        Host.page(page, "saveIcs", "", "empty.ics");
        assertFalse(new File(dir, "empty.ics").exists());
        assertNull(shadowOf(page).getNextStartedActivity());

        // Swaps the folder for a plain file of the same name, so the next save cannot write there
        // and must report calendar_failed.
        for (File f : dir.listFiles()) f.delete();
        dir.delete();
        assertTrue(dir.createNewFile());
        Host.page(page, "saveIcs", "BEGIN:VCALENDAR", "x.ics");
        assertEquals(page.getString(R.string.calendar_failed), ShadowToast.getTextOfLatestToast());
    }
}
