/*
 * Foreground service that keeps one step sensor registered while it runs and passes each event to
 * StepCounterStore. onCreate posts the ongoing notification first, then prefers the cumulative
 * counter and falls back to the per-step detector. If neither exists or registration fails, the
 * service stops itself. Counter events hand the running total to record, and detector events add
 * one step each through recordDetectedStep.
 */
package top.selretra.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

public class StepCounterService extends Service implements SensorEventListener {
    private static final String CHANNEL_ID = "selretra_step_tracking";
    private static final int NOTIFICATION_ID = 2101;

    private SensorManager sensorManager;

    /**
     * StepCounterPlugin.startCollector starts the service with this intent.
     */
    static Intent intent(final Context context) {
        return new Intent(context, StepCounterService.class);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        createChannel();
        // Called before any sensor work, including the path that then calls stopSelf, because a
        // service started with startForegroundService must enter the foreground.
        startForeground(NOTIFICATION_ID, buildNotification());
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        Sensor sensor = sensorManager == null
            ? null
            : sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        if (sensor == null && sensorManager != null) {
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
        }
        // sensor is null whenever sensorManager is null, so registerListener is never reached with
        // a null manager.
        if (sensor == null || !sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL)) {
            stopSelf();
            return;
        }
        // Detector mode first resets the stored day if needed and marks the source as
        // step_detector, without a full day.
        if (sensor.getType() == Sensor.TYPE_STEP_DETECTOR) {
            StepCounterStore.startDetector(this);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; onCreate then
        // registers the sensor again.
        return Service.START_STICKY;
    }

    @Override
    public void onSensorChanged(final SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_STEP_COUNTER) {
            // Same rounding and clamping as the plugin's one-shot read, so both paths feed record
            // comparable raw totals.
            StepCounterStore.record(this, Math.max(0, Math.round(event.values[0])));
        } else if (event.sensor.getType() == Sensor.TYPE_STEP_DETECTOR) {
            StepCounterStore.recordDetectedStep(this);
        }
    }

    @Override
    public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
    }

    @Override
    public void onDestroy() {
        if (sensorManager != null) sensorManager.unregisterListener(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    /**
     * Runs on every onCreate; re-creating a channel with an existing id is allowed.
     */
    private void createChannel() {
        final NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            "活动记录",
            NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("在获得授权后记录当天步数");
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
    }

    /**
     * Tapping opens MainActivity. Ongoing keeps the notification from being swiped away, and
     * alerting only once keeps re-posts quiet.
     */
    private Notification buildNotification() {
        final PendingIntent intent = PendingIntent.getActivity(
            this,
            0,
            new Intent(this, MainActivity.class),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        return new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("爸妈好正在记录活动")
            .setContentText("步数会定时同步给已授权的家人")
            .setContentIntent(intent)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build();
    }
}
