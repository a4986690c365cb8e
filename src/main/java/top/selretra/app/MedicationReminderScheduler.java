/*
 * Replaces the whole set of scheduled medication alarms on each sync call. Every alarm recorded in
 * shared preferences by the previous call is cancelled first. Then each valid, not-yet-past
 * reminder in the JSON array is scheduled as a broadcast to MedicationAlarmReceiver, and the ids
 * that were scheduled are saved for the next call. Earlier alarms are found by rebuilding a
 * PendingIntent with the same request code and action that pendingIntent uses, so cancel and
 * pendingIntent must build them identically.
 */
package top.selretra.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.time.Instant;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class MedicationReminderScheduler {
    private static final String PREFS = "selretra_medication_reminders";
    private static final String IDS = "scheduled_ids";

    private MedicationReminderScheduler() {}

    static JSONObject sync(Context context, JSONArray reminders) throws Exception {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        Set<String> previous = new HashSet<>(preferences.getStringSet(IDS, new HashSet<>()));
        Set<String> current = new HashSet<>();
        // Cancelling everything before rescheduling means a reminder left out of this array loses
        // its alarm, even if it was scheduled before.
        for (String id : previous) cancel(context, alarmManager, id);
        int scheduled = 0;
        long nowMillis = System.currentTimeMillis();
        for (int index = 0; index < reminders.length(); index += 1) {
            JSONObject reminder = reminders.optJSONObject(index);
            if (reminder == null) continue;
            String reminderId = reminder.optString("id");
            String triggerAt = reminder.optString("triggerAt");
            if (reminderId.isEmpty() || triggerAt.isEmpty()) continue;
            long triggerMillis;
            try {
                triggerMillis = Instant.parse(triggerAt).toEpochMilli();
            } catch (RuntimeException ignored) {
                continue;
            }
            // Reminders more than 30 seconds in the past are dropped. With now at 100,000 ms, a
            // trigger at 69,999 is skipped, while one at 70,000 is still scheduled.
            if (triggerMillis < nowMillis - 30_000L) continue;
            PendingIntent pending = pendingIntent(
                context,
                reminderId,
                reminder.optString("title", "用药提醒"),
                reminder.optString("body", "请按已确认方案服药")
            );
            // On Android 12 and later without exact-alarm permission, this falls back to an
            // inexact alarm that can still fire in idle mode, so the reminder may arrive late
            // rather than not at all.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerMillis, pending);
            } else {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerMillis, pending);
            }
            current.add(reminderId);
            scheduled += 1;
        }
        // Only ids that were actually scheduled are stored, so skipped entries are not looked up
        // for cancellation on the next sync.
        preferences.edit().putStringSet(IDS, current).apply();
        JSONObject result = new JSONObject();
        result.put("native", true);
        result.put("scheduled", scheduled);
        result.put(
            "exactAlarmAvailable",
            Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()
        );
        return result;
    }

    private static void cancel(Context context, AlarmManager manager, String reminderId) {
        PendingIntent pending = PendingIntent.getBroadcast(
            context,
            requestCode(reminderId),
            new Intent(context, MedicationAlarmReceiver.class)
                .setAction("top.selretra.app.MEDICATION_" + reminderId),
            PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE
        );
        // FLAG_NO_CREATE yields null when no matching PendingIntent exists, and such ids are
        // simply passed over.
        if (pending != null) manager.cancel(pending);
    }

    private static PendingIntent pendingIntent(
        Context context,
        String reminderId,
        String title,
        String body
    ) {
        // The action carries the reminder id, so intents for different reminders stay distinct
        // even if their request codes collide. FLAG_UPDATE_CURRENT refreshes the title and body
        // extras when the same id is scheduled again.
        Intent intent = new Intent(context, MedicationAlarmReceiver.class)
            .setAction("top.selretra.app.MEDICATION_" + reminderId)
            .putExtra("reminderId", reminderId)
            .putExtra("title", title)
            .putExtra("body", body);
        return PendingIntent.getBroadcast(
            context,
            requestCode(reminderId),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    /**
     * Masking off the sign bit keeps the code non-negative; for example, a hash of -1 becomes
     * 2147483647. Different ids can still share a code.
     */
    private static int requestCode(String reminderId) {
        return reminderId.hashCode() & 0x7fffffff;
    }
}
