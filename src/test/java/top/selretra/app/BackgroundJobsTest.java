/*
 * Robolectric tests of the background jobs, with the app and its server simulated by PhoneHost and
 * WorkManager run by its test driver. startSignedIn, which BackgroundRulesTest also uses, starts
 * the app, signs member-1 in on the page and pumps past the start's delayed session capture, so
 * background calls have a session. Tests then queue server data or outbox rows and trigger a
 * background pass, the network or a boot through host commands or runOutboxUpload. Finally they
 * check the server's recorded uploads, printed notifications, scheduled alarms, unique work and
 * stored state.
 */
package top.selretra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static top.selretra.app.AppShellTest.data;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.time.LocalDate;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/** The background jobs as Android starts them: the sync pass, the outbox upload, the background session, the boot restore. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneHost.RecordingWebView.class)
public class BackgroundJobsTest {
    /**
     * The endpoint that step rows are queued for, and the one the server's recorded uploads are
     * compared against.
     */
    private static final String DAILY = "/api/activity/daily";
    private final PhoneHost phone = new PhoneHost();

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    /** The app starts with member-1 signed in on the page, and the start's delayed session capture runs. */
    static void startSignedIn(PhoneHost phone) throws Exception {
        phone.start();
        phone.run("{\"host\":\"login\",\"cookie\":\"selretra_session=abc\",\"subject\":\"member-1\"}");
        phone.pump(5500);
    }

    /** The network comes back: WorkManager runs the pending outbox uploads, one after the other. */
    private void runOutboxUpload() throws Exception {
        java.util.Set<java.util.UUID> ran = new java.util.HashSet<>();
        for (boolean more = true; more; phone.pump(50)) {
            more = false;
            for (WorkInfo upload : WorkManager.getInstance(phone.app).getWorkInfosForUniqueWork("selretra_health_outbox_upload").get()) {
                if (upload.getState() != WorkInfo.State.ENQUEUED || !ran.add(upload.getId())) continue;
                WorkManagerTestInitHelper.getTestDriver(phone.app).setAllConstraintsMet(upload.getId());
                more = true;
            }
        }
    }

    @Test
    public void aBackgroundPassPostsTodaysStepsRaisesFamilyAndSafetyNotificationsAndArmsMedication() throws Exception {
        startSignedIn(phone);
        phone.run("{\"host\":\"grant\",\"permissions\":[\"android.permission.ACTIVITY_RECOGNITION\",\"android.permission.POST_NOTIFICATIONS\"]}");
        // The step sensor reports 4321, and reading today's steps through the plugin with a 15 s
        // timeout must succeed before the pass runs.
        phone.run("{\"host\":\"steps\",\"count\":4321}");
        data(phone.call("StepCounter.getTodaySteps", null, 15000));
        phone.run("{\"host\":\"server\",\"add\":\"safetyAlert\",\"id\":\"alert-1\",\"severity\":\"urgent\"}");
        phone.run("{\"host\":\"server\",\"add\":\"helpRequest\",\"id\":\"help-1\"}");
        // The task's reminder time is long past yet still gives a notification; the medication is
        // due in 3 600 000 ms, one hour.
        phone.run("{\"host\":\"server\",\"add\":\"task\",\"id\":\"task-1\",\"title\":\"买菜\",\"reminderAt\":\"2020-01-01T08:00:00Z\"}");
        phone.run("{\"host\":\"server\",\"add\":\"medication\",\"id\":\"med-1\",\"inMs\":3600000}");

        // Runs one background pass and returns the lines it printed.
        List<String> printed = phone.run("{\"host\":\"work\"}");
        JSONObject steps = phone.server.uploads("member-1").get(0);
        assertEquals(DAILY, steps.getString("endpoint"));
        assertEquals(LocalDate.now().toString(), steps.getJSONObject("payload").getString("date"));
        assertEquals(4321, steps.getJSONObject("payload").getInt("steps"));
        assertEquals("device_sensor", steps.getJSONObject("payload").getString("source"));
        assertTrue(printed.toString(), printed.contains(PhoneHost.json("notification", "selretra_family_alerts",
            "title", "家人安全提醒", "text", "妈妈：跌倒提醒")));
        assertTrue(printed.toString(), printed.contains(PhoneHost.json("notification", "selretra_family_alerts",
            "title", "家人需要联系", "text", "爸爸：需要帮助")));
        assertTrue(printed.toString(), printed.contains(PhoneHost.json("notification", "selretra_family_alerts",
            "title", "你有一项家庭任务", "text", "买菜")));
        // Any alarm whose intent action names med-1 and whose trigger lies within a minute of now
        // + 3 600 000 ms counts; for example, one 2 s early passes and one 90 s late does not.
        long inAnHour = System.currentTimeMillis() + 3_600_000L;
        boolean armed = false;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) phone.app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            armed |= alarm.operation != null && "top.selretra.app.MEDICATION_med-1".equals(shadowOf(alarm.operation).getSavedIntent().getAction())
                && Math.abs(alarm.getTriggerAtMs() - inAnHour) < 60_000L;
        }
        assertTrue(armed);
    }

    @Test
    public void theOutboxUploadSendsRowsQueuedBeforeSignInAndKeepsTheServersAcknowledgements() throws Exception {
        // Both rows are queued before any sign-in; the login and capture that follow let them
        // upload as member-1.
        phone.start();
        // enqueue returns the row's id, which the server receives as its idempotencyKey.
        String steps = HealthUploadOutbox.enqueue(phone.app, DAILY, "{\"date\":\"2025-03-01\",\"steps\":5000,\"source\":\"rwfit_ring\"}");
        String sleep = HealthUploadOutbox.enqueue(phone.app, "/api/activity/health/daily",
            "{\"date\":\"2025-03-01\",\"sleepMinutes\":420,\"source\":\"rwfit_ring\"}");
        phone.run("{\"host\":\"login\",\"cookie\":\"selretra_session=abc\",\"subject\":\"member-1\"}");
        phone.pump(5500);

        runOutboxUpload();
        List<JSONObject> uploads = phone.server.uploads("member-1");
        // Both rows are sent in queue order, and nothing is left pending afterwards.
        assertEquals(2, uploads.size());
        assertEquals(steps, uploads.get(0).getString("idempotencyKey"));
        assertEquals(5000, uploads.get(0).getJSONObject("payload").getInt("steps"));
        assertEquals(sleep, uploads.get(1).getString("idempotencyKey"));
        HealthUploadOutbox outbox = HealthUploadOutbox.get(phone.app);
        assertEquals(0, outbox.pendingCount("member-1"));
        assertTrue(outbox.allAcknowledged(java.util.Arrays.asList(steps, sleep)));
        // The stored cursor is the one from the last acknowledged upload.
        assertEquals(uploads.get(1).getString("cursor"), outbox.lastCursor("member-1"));
    }

    @Test
    public void aSessionWhoseRefreshTokenRanOutIsTakenAgainFromThePageCookie() throws Exception {
        // Short lifetimes: each use refreshes the access token, and the refresh token soon runs out.
        phone.server.tokenLifetimes(1000L, 2000L);
        startSignedIn(phone);
        BackgroundCredentialStore.Snapshot captured = BackgroundCredentialStore.snapshot(phone.app);
        assertEquals("member-1", BackgroundCredentialStore.subject(phone.app));
        // Waits until 200 ms past the refresh token's expiry; Math.max keeps the pump from going
        // negative if the token has already run out.
        phone.pump(Math.max(0L, captured.refreshExpiresAt - System.currentTimeMillis()) + 200L);

        String steps = HealthUploadOutbox.enqueue(phone.app, DAILY, "{\"date\":\"2025-03-02\",\"steps\":800,\"source\":\"rwfit_ring\"}");
        runOutboxUpload();
        // The upload goes through for member-1 even though the captured refresh token expired
        // before the drain.
        assertEquals(steps, phone.server.uploads("member-1").get(0).getString("idempotencyKey"));
        assertEquals("member-1", BackgroundCredentialStore.subject(phone.app));
    }

    @Test
    public void afterABootTheSchedulesStepCounterAndRingServiceAreRestored() throws Exception {
        phone.app.getSharedPreferences("selretra_rwfit_ring", Context.MODE_PRIVATE).edit()
            .putBoolean("keep_alive_enabled", true).commit();
        phone.start();
        phone.run("{\"host\":\"grant\",\"permissions\":[\"android.permission.ACTIVITY_RECOGNITION\","
            + "\"android.permission.BLUETOOTH_CONNECT\",\"android.permission.ACCESS_FINE_LOCATION\"]}");
        phone.run("{\"host\":\"steps\",\"count\":1200}");
        data(phone.call("StepCounter.getTodaySteps", null, 15000));
        // A reboot: nothing of the app runs and no work is scheduled until the boot broadcast.
        WorkManager.getInstance(phone.app).cancelAllWork().getResult().get();

        // Delivers the boot broadcast and returns what the app printed in response.
        List<String> printed = phone.run("{\"host\":\"boot\"}");
        assertTrue(printed.toString(), printed.contains(PhoneHost.json("service", ".StepCounterService", "action", null)));
        assertTrue(printed.toString(), printed.contains(PhoneHost.json("service", ".RwFitRingKeepAliveService", "action", null)));
        // All four unique works must be enqueued again after cancelAllWork emptied the queue.
        for (String work : new String[] {"selretra_background_care", "selretra_background_care_now",
                "selretra_ring_auto_sync_periodic_watchdog", "selretra_ring_auto_sync_watchdog"}) {
            assertEquals(work, WorkInfo.State.ENQUEUED,
                WorkManager.getInstance(phone.app).getWorkInfosForUniqueWork(work).get().get(0).getState());
        }
        JSONObject restore = BackgroundReliabilityStore.snapshot(phone.app);
        assertEquals(Intent.ACTION_BOOT_COMPLETED, restore.getString("lastReceiverAction"));
        // The three states are joined with slashes so that one assertion shows all of them.
        assertEquals("scheduled/started/started", restore.getString("lastSchedulerState") + "/"
            + restore.getString("lastStepServiceState") + "/" + restore.getString("lastRingServiceState"));
    }
}
