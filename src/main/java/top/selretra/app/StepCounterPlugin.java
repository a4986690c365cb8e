/*
 * Exposes step counting to the web layer as Capacitor plugin calls, with StepCounterStore holding
 * the persisted daily totals and StepCounterService doing ongoing collection. Reading today's
 * steps goes through readSensorWithPermission. If activity permission is missing, it requests it
 * and resumes in activityPermissionCallback. Otherwise startCollector marks collection enabled,
 * schedules background sync and starts the foreground service, and readCurrentCounter then answers
 * the call. readCurrentCounter prefers the cumulative counter sensor over the per-step detector.
 * In counter mode it answers from whichever comes first, the first sensor event or a timeout. Most
 * responses are a Snapshot's fields plus availability and permission flags.
 */
package top.selretra.app;

import android.Manifest;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.activity.result.ActivityResult;
import androidx.core.content.ContextCompat;
import androidx.health.connect.client.contracts.HealthPermissionsRequestContract;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The aliases "activity" and "notifications" are the keys used by getPermissionState and
 * requestPermissionForAlias below, so renaming one means changing those calls too.
 */
@CapacitorPlugin(
    name = "StepCounter",
    permissions = {
        @Permission(
            alias = "activity",
            strings = Manifest.permission.ACTIVITY_RECOGNITION
        ),
        @Permission(
            alias = "notifications",
            strings = Manifest.permission.POST_NOTIFICATIONS
        )
    }
)
public class StepCounterPlugin extends Plugin {
    // Checked against the set of granted permissions parsed from the health permission activity
    // result.
    private static final String HEALTH_STEPS_PERMISSION = "android.permission.health.READ_STEPS";
    // How long readCurrentCounter waits for a first counter event before answering from stored
    // values instead.
    private static final long SENSOR_TIMEOUT_MS = 3500L;

    // Reports capabilities without requesting anything. sensorMode prefers "counter" over
    // "detector": a device with only a detector gets available true and "detector". Permissions
    // report "prompt" whenever not granted, and healthData is always "unavailable".
    @PluginMethod
    public void getStatus(final PluginCall call) {
        final SensorManager manager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        final Sensor counter = manager == null ? null : manager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        final Sensor detector = manager == null ? null : manager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
        final JSObject response = new JSObject();
        response.put("available", counter != null || detector != null);
        response.put("sensorMode", counter != null ? "counter" : detector != null ? "detector" : "none");
        response.put("permission", hasActivityPermission() ? "granted" : "prompt");
        response.put("healthData", "unavailable");
        response.put("notifications", hasNotificationPermission() ? "granted" : "prompt");
        response.put("backgroundEnabled", StepCounterStore.isEnabled(getContext()));
        call.resolve(response);
    }

    // A missing enabled argument counts as true. Enabling also starts collection, while disabling
    // only stores the flag.
    @PluginMethod
    public void setSharingEnabled(final PluginCall call) {
        final boolean enabled = call.getBoolean("enabled", true);
        StepCounterStore.setSharingEnabled(getContext(), enabled);
        if (enabled) {
            startCollector();
        }
        final JSObject response = new JSObject();
        response.put("enabled", enabled);
        call.resolve(response);
    }

    // Sync is scheduled before the permission check, so it happens even if the notification prompt
    // is declined. When the prompt is needed, the answer comes later from
    // notificationPermissionCallback.
    @PluginMethod
    public void enableBackgroundCare(final PluginCall call) {
        BackgroundSyncScheduler.captureSessionAndSchedule(getContext());
        if (!hasNotificationPermission()) {
            requestPermissionForAlias("notifications", call, "notificationPermissionCallback");
            return;
        }
        resolveBackgroundCare(call);
    }

    @PluginMethod
    public void getTodaySteps(final PluginCall call) {
        readSensorWithPermission(call);
    }

    private void requestHealthStepsPermission(final PluginCall call) {
        readSensorWithPermission(call);
    }

    // Parses the granted health permissions from the activity result. Without step read access it
    // drops to the device sensor path; with it, it reads today's total from Health Connect.
    @ActivityCallback
    private void healthPermissionsResult(final PluginCall call, final ActivityResult result) {
        final java.util.Set<String> granted = new HealthPermissionsRequestContract()
            .parseResult(result.getResultCode(), result.getData());
        // healthConnectCanReadSteps returns false, so only the parsed grant set decides here.
        if (!granted.contains(HEALTH_STEPS_PERMISSION) && !healthConnectCanReadSteps()) {
            readSensorWithPermission(call);
            return;
        }
        readHealthConnectSteps(call);
    }

    // Asks for one recent day and keeps the entry whose date equals today. If several match, the
    // last one wins. No match, a null step count or an error all send the call to the sensor path
    // instead.
    private void readHealthConnectSteps(final PluginCall call) {
        HealthConnectRuntime.readRecentDays(getContext(), 1, new HealthConnectRuntime.Callback<List<HealthConnectData.Day>>() {
            @Override
            public void onSuccess(final List<HealthConnectData.Day> days) {
                // LocalDate.toString gives yyyy-MM-dd, compared as text with each day.date.
                final String today = LocalDate.now().toString();
                HealthConnectData.Day match = null;
                if (days != null) {
                    for (HealthConnectData.Day day : days) {
                        if (today.equals(day.date)) match = day;
                    }
                }
                if (match == null || match.steps == null) {
                    readSensorWithPermission(call);
                    return;
                }
                // Stored as the whole day's total, replacing counter-based progress.
                // startCollector then keeps the service running for later readings.
                final StepCounterStore.Snapshot snapshot = StepCounterStore.recordDailyTotal(getContext(), match.steps);
                startCollector();
                final JSObject response = snapshot.toJsObject();
                response.put("available", true);
                response.put("permission", "granted");
                response.put("source", "health_connect");
                response.put("backgroundEnabled", true);
                call.resolve(response);
            }

            @Override
            public void onError(final String code, final String message) {
                readSensorWithPermission(call);
            }
        });
    }

    // A refusal resolves rather than rejects, with permission "denied" and a message the web layer
    // can show. A grant continues the same way as readSensorWithPermission.
    @PermissionCallback
    private void activityPermissionCallback(final PluginCall call) {
        if (!hasActivityPermission()) {
            final JSObject response = new JSObject();
            response.put("available", true);
            response.put("permission", "denied");
            response.put("message", "未获得身体活动权限");
            call.resolve(response);
            return;
        }
        startCollector();
        readCurrentCounter(call);
    }

    @PermissionCallback
    private void notificationPermissionCallback(final PluginCall call) {
        resolveBackgroundCare(call);
    }

    // Runs after the prompt has been shown or was not needed, so a missing grant is reported as
    // "denied" rather than "prompt".
    private void resolveBackgroundCare(final PluginCall call) {
        BackgroundSyncScheduler.captureSessionAndSchedule(getContext());
        final JSObject response = new JSObject();
        response.put("enabled", true);
        response.put("notifications", hasNotificationPermission() ? "granted" : "denied");
        call.resolve(response);
    }

    // Below Android 10, activity recognition needs no runtime grant, so it counts as granted.
    private boolean hasActivityPermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
            || getPermissionState("activity") == PermissionState.GRANTED;
    }

    // Below Android 13, posting notifications needs no runtime grant.
    private boolean hasNotificationPermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
            || getPermissionState("notifications") == PermissionState.GRANTED;
    }

    // Collection is started before the read, so the service and store are active whatever the read
    // returns.
    private void readSensorWithPermission(final PluginCall call) {
        if (!hasActivityPermission()) {
            requestPermissionForAlias("activity", call, "activityPermissionCallback");
            return;
        }
        startCollector();
        readCurrentCounter(call);
    }

    // Marks collection enabled in the store, schedules sync and starts StepCounterService in the
    // foreground.
    private void startCollector() {
        StepCounterStore.setEnabled(getContext(), true);
        BackgroundSyncScheduler.captureSessionAndSchedule(getContext());
        try {
            ContextCompat.startForegroundService(getContext(), StepCounterService.intent(getContext()));
        } catch (final RuntimeException ignored) {
            // The service may be refused to start; the call goes on without it.
        }
    }

    // Answers the call in one of four ways: no sensor, detector only, a counter event, or the
    // timeout.
    private void readCurrentCounter(final PluginCall call) {
        final SensorManager manager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        final Sensor counter = manager == null ? null : manager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        final Sensor detector = manager == null ? null : manager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
        // No step sensor at all resolves with available false, while permission is still reported
        // as granted.
        if (manager == null || (counter == null && detector == null)) {
            final JSObject response = new JSObject();
            response.put("available", false);
            response.put("permission", "granted");
            response.put("message", "这部手机没有提供系统计步传感器");
            call.resolve(response);
            return;
        }

        // A detector gives no running total to read. startDetector resets the stored day if the
        // date changed and returns the stored count, which the service then raises by one per
        // detected step.
        if (counter == null) {
            final StepCounterStore.Snapshot snapshot = StepCounterStore.startDetector(getContext());
            final JSObject response = snapshot.toJsObject();
            response.put("available", true);
            response.put("permission", "granted");
            response.put("backgroundEnabled", true);
            response.put("message", "此机型不提供累计计步器，已从本次授权开始真实记录");
            call.resolve(response);
            return;
        }

        // Shared by the listener and the timeout: compareAndSet lets only the first of them
        // unregister and resolve, and the other returns.
        final AtomicBoolean completed = new AtomicBoolean(false);
        final Handler handler = new Handler(Looper.getMainLooper());
        final SensorEventListener listener = new SensorEventListener() {
            @Override
            public void onSensorChanged(final SensorEvent event) {
                if (!completed.compareAndSet(false, true)) return;
                manager.unregisterListener(this);
                // The counter value is a float total of steps since boot. It is rounded and
                // clamped at 0 before record turns it into today's steps; for example, 1234.6
                // becomes 1235.
                final StepCounterStore.Snapshot snapshot = StepCounterStore.record(
                    getContext(),
                    Math.max(0, Math.round(event.values[0]))
                );
                final JSObject response = snapshot.toJsObject();
                response.put("available", true);
                response.put("permission", "granted");
                response.put("backgroundEnabled", true);
                // fullDay tells whether the stored total covers the whole day or only the steps
                // since the first reading.
                response.put("message", snapshot.fullDay
                    ? "已读取手机当天完整步数"
                    : "系统不提供授权前历史步数，当前为授权后真实步数");
                call.resolve(response);
            }

            @Override
            public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
            }
        };

        // If registration fails, no event or timeout will arrive, so the call is answered here and
        // the timeout is never posted.
        if (!manager.registerListener(listener, counter, SensorManager.SENSOR_DELAY_NORMAL)) {
            final JSObject response = new JSObject();
            response.put("available", false);
            response.put("permission", "granted");
            response.put("message", "暂时无法读取系统计步器");
            call.resolve(response);
            return;
        }

        // After 3500 ms without an event, answers from the last stored snapshot. Unlike the event
        // path, it adds no backgroundEnabled field.
        handler.postDelayed(() -> {
            if (!completed.compareAndSet(false, true)) return;
            manager.unregisterListener(listener);
            final JSObject response = StepCounterStore.current(getContext()).toJsObject();
            response.put("available", true);
            response.put("permission", "granted");
            response.put("message", "计步器暂未返回新数据，请稍后重试");
            call.resolve(response);
        }, SENSOR_TIMEOUT_MS);
    }

    private boolean healthConnectCanReadSteps() {
        return false;
    }
}
