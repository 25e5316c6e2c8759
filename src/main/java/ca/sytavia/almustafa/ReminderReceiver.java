package ca.sytavia.almustafa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Fires a prayer reminder when its alarm arrives; for any other broadcast it
 * re-arms the reminders and refreshes the widget.
 */
public class ReminderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (intent == null) return;
        // Only this action fires a reminder. Every other broadcast reaching this receiver re-arms
        // the reminders and redraws the widget.
        if (Reminders.ACTION_FIRE.equals(intent.getAction())) {
            Reminders.fire(ctx, intent);
        } else {
            Reminders.schedule(ctx);
            PrayerWidget.refreshAll(ctx);
        }
    }
}
