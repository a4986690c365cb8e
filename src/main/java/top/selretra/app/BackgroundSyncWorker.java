/*
 * Runs one background sync pass as a WorkManager worker. It needs a stored access token. It moves
 * health readings to the server, posts the app's own step counts, turns family, safety and
 * medication data from the server into notifications or reminder schedules, and flushes queued
 * uploads before and after the pass. The activity upload POSTs never go out directly: request()
 * puts them in HealthUploadOutbox, and HealthUploadClient.drain sends them later. One
 * SharedPreferences file is shared by all steps; it holds the "seen_" flags that stop a
 * notification from repeating and the last previous-day step upload. Most failures are swallowed,
 * and each return path in doWork reports success.
 */
package top.selretra.app;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.time.Instant;
import java.time.LocalDate;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackgroundSyncWorker extends Worker {
    /**
     * The same channel id is used to create the channel and to build every notification, so both
     * places must keep it in step.
     */
    private static final String ALERT_CHANNEL = "selretra_family_alerts";

    public BackgroundSyncWorker(@NonNull Context context, @NonNull WorkerParameters parameters) {
        super(context, parameters);
    }

    @NonNull
    @Override
    public Result doWork() {
        // This is the same prefs file the scheduler names. Notification seen flags and
        // "uploaded_previous_date" live here across runs.
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(BackgroundSyncScheduler.PREFS, Context.MODE_PRIVATE);
        final String accessToken = BackgroundCredentialStore.validAccessToken(getApplicationContext());
        // With no usable token there is nothing to sync. Returning success rather than failure or
        // retry leaves it to the next scheduled run.
        if (accessToken.isEmpty()) return Result.success();

        // The first drain sends uploads queued by earlier runs before new ones are added.
        HealthUploadClient.drain(getApplicationContext(), 100);
        // The platform health stores are read only when HealthSourcePolicy switches them on.
        if (HealthSourcePolicy.HEALTH_CONNECT_ENABLED) syncHealthConnect(accessToken);
        if (HealthSourcePolicy.HUAWEI_HEALTH_ENABLED) syncHuaweiHealth(accessToken);
        // This comes after the health imports on purpose. Health Connect may have just written
        // today's total into StepCounterStore, and uploadSteps skips snapshots whose source is one
        // of the health stores.
        uploadSteps(accessToken, prefs);
        checkFamilyAlerts(accessToken, prefs);
        checkSafetyAlerts(accessToken, prefs);
        syncMedicationReminders(accessToken);
        // The second drain sends what the steps above queued during this run.
        HealthUploadClient.drain(getApplicationContext(), 100);
        return Result.success();
    }

    /**
     * Bridges the callback-based Health Connect read onto this worker thread with a one-shot
     * latch, waiting at most 15 seconds. After the wait only the value reference is checked. A
     * timeout with no callback leaves it null and leaves failure at "", so the sync is recorded as
     * failed with an empty reason.
     */
    private void syncHealthConnect(String accessToken) {
        int lookbackDays = HealthConnectRuntime.recommendedBackgroundDays(getApplicationContext());
        // Uses non-short-circuit &= so every day is still posted after one failure, while a single
        // false marks the whole sync "upload_failed".
        boolean accepted = true;
        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<List<HealthConnectData.Day>> value = new AtomicReference<>();
        AtomicReference<String> failure = new AtomicReference<>("");
        HealthConnectRuntime.readRecentDays(getApplicationContext(), lookbackDays, new HealthConnectRuntime.Callback<List<HealthConnectData.Day>>() {
            @Override public void onSuccess(List<HealthConnectData.Day> result) { value.set(result); latch.countDown(); }
            @Override public void onError(String code, String message) { failure.set(code + ":" + message); latch.countDown(); }
        });
        // Re-sets the interrupt flag so WorkManager can still see the cancellation after the read
        // is abandoned.
        try { latch.await(15, TimeUnit.SECONDS); } catch (InterruptedException error) { Thread.currentThread().interrupt(); failure.set("interrupted"); }
        List<HealthConnectData.Day> days = value.get();
        if (days == null) {
            HealthConnectRuntime.recordSync(getApplicationContext(), false, failure.get());
            return;
        }

        String todayString = LocalDate.now().toString();
        for (HealthConnectData.Day day : days) {
            // A missing or malformed collectedAt falls back to the current time, not to skipping
            // the day.
            long localCollectedAt = parseCollectedAt(day.collectedAt);
            if (day.steps != null) {
                accepted &= postHealthConnectActivity(accessToken, day, localCollectedAt);
                // Only the record whose date equals today's local ISO date (yyyy-MM-dd, device
                // time zone) feeds the local daily total; older days are only uploaded.
                if (todayString.equals(day.date)) StepCounterStore.recordDailyTotal(getApplicationContext(), day.steps);
            }
            // Vital-sign metrics are a second, separate upload to the health endpoint, and they
            // count toward accepted on their own.
            if (day.hasHealthMetrics()) accepted &= postHealthConnect(accessToken, day);
        }

        // Because request() queues these POSTs, accepted here means every payload reached the
        // outbox, not that the server took it.
        HealthConnectRuntime.recordSync(getApplicationContext(), accepted, accepted ? "" : "upload_failed", lookbackDays);
    }

    /**
     * Posts counts from the device step counter when sharing is on. Today's figure is posted on
     * every run. The finished previous day is posted until one post succeeds, and then it is
     * recorded so it is not sent again.
     */
    private void uploadSteps(String accessToken, SharedPreferences prefs) {
        if (!StepCounterStore.isSharingEnabled(getApplicationContext())) return;
        StepCounterStore.Snapshot snapshot = StepCounterStore.current(getApplicationContext());
        if (!snapshot.initialized || "health_connect".equals(snapshot.source) || "huawei_health".equals(snapshot.source)) return;
        // The result is ignored because today's count is sent again on the next run anyway.
        postActivity(accessToken, snapshot.date, snapshot.steps, snapshot.updatedAt, snapshot.source);
        // The stored date marks the previous day as done. When the snapshot moves to a new
        // previous day, the two no longer match and that day is uploaded once.
        if (!snapshot.previousDate.isEmpty() && !snapshot.previousDate.equals(prefs.getString("uploaded_previous_date", ""))) {
            if (postActivity(accessToken, snapshot.previousDate, snapshot.previousSteps, snapshot.updatedAt, snapshot.source)) {
                prefs.edit().putString("uploaded_previous_date", snapshot.previousDate).apply();
            }
        }
    }

    /**
     * Same latch bridge as the Health Connect path, but it waits up to 30 seconds. The days come
     * wrapped in a SyncResult, and the local step total is not updated.
     */
    private void syncHuaweiHealth(String accessToken) {
        int lookbackDays = HuaweiHealthRuntime.recommendedBackgroundDays(getApplicationContext());
        boolean accepted = true;
        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<HuaweiHealthData.SyncResult> value = new AtomicReference<>();
        AtomicReference<String> failure = new AtomicReference<>("");
        HuaweiHealthRuntime.readRecentDays(getApplicationContext(), lookbackDays, new HuaweiHealthAdapter.Callback<HuaweiHealthData.SyncResult>() {
            @Override public void onSuccess(HuaweiHealthData.SyncResult result) { value.set(result); latch.countDown(); }
            @Override public void onError(String code, String message) { failure.set(code + ":" + message); latch.countDown(); }
        });
        try { latch.await(30, TimeUnit.SECONDS); } catch (InterruptedException error) { Thread.currentThread().interrupt(); failure.set("interrupted"); }
        HuaweiHealthData.SyncResult result = value.get();
        if (result == null) { HuaweiHealthRuntime.recordSync(getApplicationContext(), false, failure.get()); return; }
        for (HuaweiHealthData.Day day : result.days) {
            if (day.steps != null) accepted &= postHuaweiActivity(accessToken, day);
            if (day.hasHealthMetrics()) accepted &= postHuaweiHealth(accessToken, day);
        }
        HuaweiHealthRuntime.recordSync(getApplicationContext(), accepted, accepted ? "" : "upload_failed");
    }

    /**
     * Builds a daily activity payload from a Huawei Health day. Steps are clamped at zero, and
     * calories and distance are added only when present. Any JSON or enqueue exception returns
     * false, which fails the caller's accepted flag.
     */
    private boolean postHuaweiActivity(String accessToken, HuaweiHealthData.Day day) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("date", day.date);
            payload.put("steps", Math.max(0, day.steps == null ? 0 : day.steps.intValue()));
            if (day.calories != null) payload.put("calories", day.calories);
            if (day.distanceMeters != null) payload.put("distanceMeters", day.distanceMeters);
            payload.put("source", "huawei_health");
            payload.put("deviceId", "huawei-health");
            payload.put("collectedAt", day.collectedAt);
            payload.put("importedAt", day.importedAt);
            if (!day.sourcePackages.isEmpty()) payload.put("sourcePackages", new JSONArray(day.sourcePackages));
            if (!day.sourceApps.isEmpty()) payload.put("sourceApps", new JSONArray(day.sourceApps));
            // get() gives null when no "steps" entry exists, and first() turns that into "", so
            // the single-source fields are left out.
            String pkg = first(day.metricSourcePackages.get("steps")), app = first(day.metricSourceApps.get("steps"));
            if (!pkg.isEmpty()) payload.put("sourcePackage", pkg);
            if (!app.isEmpty()) payload.put("sourceApp", app);
            return request("POST", "/api/activity/daily", accessToken, payload.toString()) != null;
        } catch (Exception ignored) { return false; }
    }

    /**
     * Payload for counts from the app's own step counter. Any source other than the two health
     * stores is reported as "device_sensor".
     */
    private boolean postActivity(String accessToken, String date, int steps, long collectedAtMillis, String source) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("date", date);
            payload.put("steps", Math.max(0, steps));
            payload.put("source", "huawei_health".equals(source) ? "huawei_health" : "health_connect".equals(source) ? "health_connect" : "device_sensor");
            // Instant.toString gives ISO-8601 in UTC with a trailing "Z", the same form
            // parseCollectedAt accepts.
            payload.put("collectedAt", new Date(collectedAtMillis).toInstant().toString());
            return request("POST", "/api/activity/daily", accessToken, payload.toString()) != null;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Unlike the Huawei builder, collectedAt is re-rendered from already parsed millis, so bad
     * input turns into the read time. Calories and distance are not sent.
     */
    private boolean postHealthConnectActivity(String accessToken, HealthConnectData.Day day, long collectedAtMillis) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("date", day.date);
            payload.put("steps", Math.max(0, day.steps == null ? 0 : day.steps.intValue()));
            payload.put("source", "health_connect");
            payload.put("deviceId", "health-connect");
            payload.put("collectedAt", new Date(collectedAtMillis).toInstant().toString());
            payload.put("importedAt", day.importedAt);
            if (!day.sourcePackages.isEmpty()) payload.put("sourcePackages", new JSONArray(day.sourcePackages));
            if (!day.sourceApps.isEmpty()) payload.put("sourceApps", new JSONArray(day.sourceApps));
            String pkg = first(day.metricSourcePackages.get("steps")), app = first(day.metricSourceApps.get("steps"));
            if (!pkg.isEmpty()) payload.put("sourcePackage", pkg);
            if (!app.isEmpty()) payload.put("sourceApp", app);
            return request("POST", "/api/activity/daily", accessToken, payload.toString()) != null;
        } catch (Exception ignored) { return false; }
    }

    /**
     * Health-metric payload for a Huawei day. Each scalar metric and each sample list is added
     * only when present. The per-metric source maps are always sent, even when empty. The single
     * sourcePackage and sourceApp come from the day-wide lists, not from a per-metric entry.
     */
    private boolean postHuaweiHealth(String accessToken, HuaweiHealthData.Day day) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("date", day.date);
            payload.put("source", "huawei_health");
            payload.put("deviceId", "huawei-health");
            payload.put("collectedAt", day.collectedAt);
            payload.put("importedAt", day.importedAt);
            if (day.heartRateAverage != null) payload.put("heartRateAverage", day.heartRateAverage);
            if (day.heartRateMinimum != null) payload.put("heartRateMinimum", day.heartRateMinimum);
            if (day.heartRateMaximum != null) payload.put("heartRateMaximum", day.heartRateMaximum);
            if (!day.heartRateSamples.isEmpty()) payload.put("heartRateSamples", valueSamples(day.heartRateSamples));
            if (day.restingHeartRate != null) payload.put("restingHeartRate", day.restingHeartRate);
            if (day.sleepMinutes != null) payload.put("sleepMinutes", day.sleepMinutes);
            if (day.bloodOxygenAverage != null) payload.put("bloodOxygenAverage", day.bloodOxygenAverage);
            if (day.bloodOxygenMinimum != null) payload.put("bloodOxygenMinimum", day.bloodOxygenMinimum);
            if (day.bloodOxygenMaximum != null) payload.put("bloodOxygenMaximum", day.bloodOxygenMaximum);
            if (!day.bloodOxygenSamples.isEmpty()) payload.put("bloodOxygenSamples", valueSamples(day.bloodOxygenSamples));
            if (day.pressureAverage != null) payload.put("pressureAverage", day.pressureAverage);
            if (day.pressureMinimum != null) payload.put("pressureMinimum", day.pressureMinimum);
            if (day.pressureMaximum != null) payload.put("pressureMaximum", day.pressureMaximum);
            if (!day.pressureSamples.isEmpty()) payload.put("pressureSamples", valueSamples(day.pressureSamples));
            if (!day.sourcePackages.isEmpty()) payload.put("sourcePackages", new JSONArray(day.sourcePackages));
            if (!day.sourceApps.isEmpty()) payload.put("sourceApps", new JSONArray(day.sourceApps));
            payload.put("metricSourcePackages", jsonStringMap(day.metricSourcePackages));
            payload.put("metricSourceApps", jsonStringMap(day.metricSourceApps));
            String pkg = first(day.sourcePackages), app = first(day.sourceApps);
            if (!pkg.isEmpty()) payload.put("sourcePackage", pkg);
            if (!app.isEmpty()) payload.put("sourceApp", app);
            return request("POST", "/api/activity/health/daily", accessToken, payload.toString()) != null;
        } catch (Exception ignored) { return false; }
    }

    /**
     * Health Connect counterpart. Sample points are built inline because the sample type differs
     * from Huawei's. Only blood oxygen carries samples, and no pressure fields exist here.
     */
    private boolean postHealthConnect(String accessToken, HealthConnectData.Day day) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("date", day.date);
            payload.put("source", "health_connect");
            payload.put("deviceId", "health-connect");
            payload.put("collectedAt", day.collectedAt);
            if (day.heartRateAverage != null) payload.put("heartRateAverage", day.heartRateAverage);
            if (day.heartRateMinimum != null) payload.put("heartRateMinimum", day.heartRateMinimum);
            if (day.heartRateMaximum != null) payload.put("heartRateMaximum", day.heartRateMaximum);
            if (day.restingHeartRate != null) payload.put("restingHeartRate", day.restingHeartRate);
            if (day.sleepMinutes != null) payload.put("sleepMinutes", day.sleepMinutes);
            if (day.bloodOxygenAverage != null) payload.put("bloodOxygenAverage", day.bloodOxygenAverage);
            if (day.bloodOxygenMinimum != null) payload.put("bloodOxygenMinimum", day.bloodOxygenMinimum);
            if (day.bloodOxygenMaximum != null) payload.put("bloodOxygenMaximum", day.bloodOxygenMaximum);
            if (!day.bloodOxygenSamples.isEmpty()) {
                JSONArray samples = new JSONArray();
                for (HealthConnectData.ValueSample sample : day.bloodOxygenSamples) {
                    JSONObject point = new JSONObject();
                    point.put("at", sample.at);
                    point.put("value", sample.value);
                    samples.put(point);
                }
                payload.put("bloodOxygenSamples", samples);
            }
            if (!day.sourcePackages.isEmpty()) payload.put("sourcePackages", new JSONArray(day.sourcePackages));
            if (!day.sourceApps.isEmpty()) payload.put("sourceApps", new JSONArray(day.sourceApps));
            payload.put("metricSourcePackages", jsonStringMap(day.metricSourcePackages));
            payload.put("metricSourceApps", jsonStringMap(day.metricSourceApps));
            payload.put("importedAt", day.importedAt);
            String pkg = first(day.sourcePackages), app = first(day.sourceApps);
            if (!pkg.isEmpty()) payload.put("sourcePackage", pkg);
            if (!app.isEmpty()) payload.put("sourceApp", app);
            return request("POST", "/api/activity/health/daily", accessToken, payload.toString()) != null;
        } catch (Exception ignored) { return false; }
    }

    /**
     * A null list gives an empty array. Each sample becomes an {"at", "value"} object.
     */
    private JSONArray valueSamples(List<HuaweiHealthData.ValueSample> values) throws Exception {
        JSONArray array = new JSONArray();
        if (values != null) {
            for (HuaweiHealthData.ValueSample value : values) {
                JSONObject point = new JSONObject();
                point.put("at", value.at); point.put("value", value.value); array.put(point);
            }
        }
        return array;
    }
    /**
     * Maps each key to a JSON array of its strings. A null value still yields the key with an
     * empty array.
     */
    private JSONObject jsonStringMap(Map<String, ? extends Iterable<String>> values) throws Exception {
        JSONObject object = new JSONObject();
        if (values != null) {
            for (Map.Entry<String, ? extends Iterable<String>> item : values.entrySet()) {
                JSONArray array = new JSONArray(); if (item.getValue() != null) for (String value : item.getValue()) array.put(value); object.put(item.getKey(), array);
            }
        }
        return object;
    }
    /**
     * Returns the first non-null, non-empty string, or "" when the iterable is null or has none.
     */
    private String first(Iterable<String> values) { if (values != null) for (String value : values) if (value != null && !value.isEmpty()) return value; return ""; }

    /**
     * Instant.parse needs an ISO instant such as "…T10:15:30Z". Null or any other form throws a
     * RuntimeException, and the current time is used instead.
     */
    private long parseCollectedAt(String value) {
        try {
            return Instant.parse(value).toEpochMilli();
        } catch (RuntimeException ignored) {
            return System.currentTimeMillis();
        }
    }

    /**
     * Polls the family collaboration data. Open help requests raised by someone else become urgent
     * notifications. Unfinished tasks assigned to this user become normal ones once their reminder
     * time has passed. Any network or parse error drops the whole check for this run.
     */
    private void checkFamilyAlerts(String accessToken, SharedPreferences prefs) {
        try {
            String response = request("GET", "/api/family-collaboration", accessToken, null);
            if (response == null) return;
            JSONObject data = new JSONObject(response);
            String currentUserId = data.optString("currentUserId");
            JSONArray requests = data.optJSONArray("helpRequests");
            if (requests != null) for (int index = 0; index < requests.length(); index++) {
                JSONObject item = requests.optJSONObject(index);
                if (item == null || "completed".equals(item.optString("status")) || currentUserId.equals(item.optString("requestedByUserId"))) continue;
                // The event id includes the status, so a request that changes status notifies
                // again. For example, id "42" with status "open" is stored as "seen_help:42:open".
                notifyOnce(prefs, "help:" + item.optString("id") + ":" + item.optString("status"), "家人需要联系", item.optString("requestedByName", "家人") + "：" + item.optString("reason", "希望尽快联系"), true);
            }
            JSONArray tasks = data.optJSONArray("tasks");
            if (tasks != null) for (int index = 0; index < tasks.length(); index++) {
                JSONObject item = tasks.optJSONObject(index);
                if (item == null || "completed".equals(item.optString("status")) || !currentUserId.equals(item.optString("assigneeUserId"))) continue;
                String reminderAt = item.optString("reminderAt");
                // A future reminder is skipped for now and picked up on a later run once the time
                // has passed. An unparsable reminder does not block the notification.
                if (!reminderAt.isEmpty()) { try { if (Instant.parse(reminderAt).toEpochMilli() > System.currentTimeMillis()) continue; } catch (Exception ignored) {} }
                notifyOnce(prefs, "task:" + item.optString("id") + ":" + item.optString("status"), "你有一项家庭任务", item.optString("title", "请打开爸妈好查看"), false);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Notifies for each open safety alert that has an id. Unlike family events, the dedupe key is
     * the id alone, so later severity or title changes do not notify again.
     */
    private void checkSafetyAlerts(String accessToken, SharedPreferences prefs) {
        try {
            String response = request("GET", "/api/safety-alerts", accessToken, null);
            if (response == null) return;
            JSONArray alerts = new JSONObject(response).optJSONArray("alerts");
            if (alerts == null) return;
            for (int index = 0; index < alerts.length(); index++) {
                JSONObject item = alerts.optJSONObject(index);
                if (item == null || !"open".equals(item.optString("status"))) continue;
                String id = item.optString("id");
                if (id.isEmpty()) continue;
                // Severity picks both the notification title and high or default priority.
                boolean urgent = "urgent".equals(item.optString("severity"));
                String member = item.optString("memberName", "家人");
                String title = item.optString("title", "活动状态需要确认");
                notifyOnce(prefs, "safety:" + id, urgent ? "家人安全提醒" : "家人状态更新", member + "：" + title, urgent);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Hands the server's reminder array to MedicationReminderScheduler. A failed response or a
     * missing array leaves the existing schedule alone.
     */
    private void syncMedicationReminders(String accessToken) {
        try {
            String response = request("GET", "/api/family-medication", accessToken, null);
            if (response != null) {
                JSONArray reminders = new JSONObject(response).optJSONArray("reminders");
                if (reminders != null) MedicationReminderScheduler.sync(getApplicationContext(), reminders);
            }
        } catch (Exception ignored) {}
    }

    /**
     * The seen flag is written only after a successful notify. A run without permission, or one
     * where notify throws SecurityException, leaves the event unflagged so a later run can still
     * show it.
     */
    private void notifyOnce(SharedPreferences prefs, String eventId, String title, String text, boolean urgent) {
        String seenKey = "seen_" + eventId;
        if (prefs.getBoolean(seenKey, false) || !canNotify()) return;
        createAlertChannel();
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        // Every intent opens MainActivity, so the request code from the event hash keeps each
        // event's PendingIntent separate. FLAG_IMMUTABLE is required for PendingIntents on newer
        // Android releases.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), eventId.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), ALERT_CHANNEL).setSmallIcon(R.mipmap.ic_launcher).setContentTitle(title).setContentText(text).setStyle(new NotificationCompat.BigTextStyle().bigText(text)).setContentIntent(pendingIntent).setAutoCancel(true).setPriority(urgent ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_DEFAULT);
        try {
            // Masking clears the sign bit so the id is non-negative. A hash of -5 becomes
            // 2147483643. Events whose hashes collide replace each other's notification.
            NotificationManagerCompat.from(getApplicationContext()).notify(eventId.hashCode() & 0x7fffffff, builder.build());
        } catch (SecurityException ignored) { return; }
        prefs.edit().putBoolean(seenKey, true).apply();
    }

    /**
     * Below API 33 there is no runtime notification permission, so posting is allowed.
     */
    private boolean canNotify() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Called before every notification. Creating a channel whose id already exists does not reset
     * the user's settings for it.
     */
    private void createAlertChannel() {
        NotificationChannel channel = new NotificationChannel(ALERT_CHANNEL, "家庭安全与求助", NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("家庭安全、任务、求助和处理进度提醒");
        getApplicationContext().getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    /**
     * Returns the response body, or null on any non-successful response. For the two activity
     * upload paths it queues the payload instead and returns a made-up JSON body with the
     * idempotency key, so callers' non-null checks mean "queued".
     */
    private String request(String method, String path, String accessToken, String payload) throws Exception {
        // Health uploads go to the outbox and are sent later by HealthUploadClient.drain.
        if ("POST".equals(method) && ("/api/activity/daily".equals(path) || "/api/activity/health/daily".equals(path))) {
            String key = HealthUploadOutbox.enqueue(getApplicationContext(), path, payload);
            return new JSONObject().put("queued", true).put("idempotencyKey", key).toString();
        }
        BackgroundApiClient.Response response = BackgroundApiClient.request(getApplicationContext(), method, path, payload);
        return response.successful() ? response.body : null;
    }
}
