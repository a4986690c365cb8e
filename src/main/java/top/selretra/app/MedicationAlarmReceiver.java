/*
 * Posts a maximum-priority alarm notification when the broadcast arrives. It makes sure the alarm
 * channel exists, fills in default texts, and derives a stable non-negative id from the reminder
 * id, or from the title when there is none. Tapping the notification and its full-screen intent
 * both open MedicationAlarmActivity with that same id, so the page can cancel the notification.
 */
package top.selretra.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/** Posts a high-priority full-screen notification for a medication alarm. */
public class MedicationAlarmReceiver extends BroadcastReceiver {
    static final String CHANNEL = "selretra_medication_alarm";

    @Override
    public void onReceive(Context context, Intent source) {
        createChannel(context);
        String title = source.getStringExtra("title");
        String body = source.getStringExtra("body");
        String reminderId = source.getStringExtra("reminderId");
        if (title == null || title.isEmpty()) title = "用药提醒";
        if (body == null || body.isEmpty()) body = "请按已确认的药单服药";
        // Masking clears the sign bit: a hash of -5 (0xFFFFFFFB) becomes 2147483643. The same
        // reminderId always gives the same id, so a repeated alarm replaces its earlier
        // notification.
        int id = (reminderId == null ? title : reminderId).hashCode() & 0x7fffffff;

        Intent open = new Intent(context, MedicationAlarmActivity.class)
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
            .putExtra("notificationId", id)
            .putExtra("title", title)
            .putExtra("body", body);
        // Using the id as the request code keeps the pending intents of different reminders
        // separate. FLAG_UPDATE_CURRENT refreshes the extras when the same id is posted again.
        PendingIntent page = PendingIntent.getActivity(
            context,
            id,
            open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        NotificationCompat.Builder builder =
            new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(page)
                .setFullScreenIntent(page, true)
                .setAutoCancel(true);
        try {
            // When the SecurityException is caught, nothing is posted and no error is reported to
            // anyone.
            NotificationManagerCompat.from(context).notify(id, builder.build());
        } catch (SecurityException ignored) {
            // Notification permission is missing; nothing is posted.
        }
    }

    private void createChannel(Context context) {
        // Creating a channel with an id that already exists is allowed. Later calls do not change
        // the importance or sound of a channel that already exists.
        NotificationChannel channel = new NotificationChannel(
            CHANNEL,
            "准时服药提醒",
            NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("按照已确认的家庭药单准时响铃和弹窗");
        channel.enableVibration(true);
        channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        // Alarm usage makes the default alarm sound play on the alarm volume stream rather than
        // the notification stream.
        channel.setSound(
            Settings.System.DEFAULT_ALARM_ALERT_URI,
            new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .build()
        );
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }
}
