/*
 * Schedules the app's background work through WorkManager under fixed unique names. The work is a
 * 70-minute periodic sync plus an immediate one-off sync, a ring watchdog (a 15-minute audit and a
 * one-off deadline wake) that is kept only while the ring keep-alive service reports enabled, and
 * a network-bound health outbox upload. captureSessionAndSchedule reads the WebView cookie for the
 * server and hands it to the credential store. Only after that bootstrap finishes does it move
 * unowned outbox entries to the subject and schedule everything. Each request is enqueued by
 * unique name, so repeated calls replace or keep the existing job according to the chosen policy
 * instead of stacking copies.
 */
package top.selretra.app;

import android.webkit.CookieManager;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

final class BackgroundSyncScheduler {
    static final String BASE_URL = "https://app.example";
    static final String PREFS = "selretra_background_sync";
    private static final String PERIODIC_NAME = "selretra_background_care";
    private static final String IMMEDIATE_NAME = "selretra_background_care_now";
    private static final String RING_WATCHDOG_NAME = "selretra_ring_auto_sync_watchdog";
    private static final String RING_PERIODIC_WATCHDOG_NAME = "selretra_ring_auto_sync_periodic_watchdog";
    private static final long RING_PERIODIC_WATCHDOG_MINUTES = 15L;
    /**
     * 4,200,000 ms, that is 70 minutes, the same span as the periodic sync interval below.
     */
    static final long RING_SUCCESS_DELAY_MS = 70L * 60L * 1000L;
    /**
     * 300,000 ms (five minutes). It is the fallback wake delay when the next auto-sync time has
     * already passed, and the linear backoff step for the deadline work.
     */
    static final long RING_RETRY_DELAY_MS = 5L * 60L * 1000L;
    private static final String OUTBOX_NAME = "selretra_health_outbox_upload";
    /**
     * Also five minutes, kept apart from the ring retry so the two can change independently.
     */
    static final long OUTBOX_RETRY_DELAY_MS = 5L * 60L * 1000L;

    private BackgroundSyncScheduler() {
    }

    /**
     * The server's address: BASE_URL, unless the system property "selretra.baseUrl" names another
     * one (a run on this machine points it at a local server).
     */
    static String baseUrl() {
        return System.getProperty("selretra.baseUrl", BASE_URL);
    }

    /**
     * If CookieManager throws, the cookie is left empty, so a missing or unavailable WebView still
     * leads to scheduling. An empty or whitespace-only cookie skips the bootstrap, and the outbox
     * is scheduled with append-or-replace so an upload already queued is not cut short.
     */
    static void captureSessionAndSchedule(android.content.Context context) {
        String cookie = "";
        try {
            String value = CookieManager.getInstance().getCookie(baseUrl());
            cookie = value == null ? "" : value.trim();
        } catch (RuntimeException ignored) {
        }
        android.content.Context appContext = context.getApplicationContext();
        if (cookie.isEmpty()) {
            schedule(appContext);
            scheduleOutboxUpload(appContext);
            return;
        }
        // Scheduling runs inside the callback so the workers start only after the credential
        // bootstrap. If the subject is non-empty, unowned outbox entries are assigned to it and
        // its pending entries are reset before the upload is replaced by a fresh one.
        BackgroundCredentialStore.bootstrapAsync(appContext, cookie, () -> {
            String subject = BackgroundCredentialStore.subject(appContext);
            if (!subject.isEmpty()) {
                HealthUploadOutbox.assignUnowned(appContext, subject);
                HealthUploadOutbox.get(appContext).resetPendingNow(subject);
            }
            schedule(appContext);
            scheduleOutboxUploadNow(appContext);
        });
    }

    static void schedule(android.content.Context context) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        PeriodicWorkRequest periodicWork = new PeriodicWorkRequest.Builder(BackgroundSyncWorker.class, 70L, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .build();
        WorkManager workManager = WorkManager.getInstance(context);
        // UPDATE keeps the existing periodic slot but applies this request's spec. REPLACE on the
        // one-off below cancels any pending immediate sync, so only the newest one remains queued.
        workManager.enqueueUniquePeriodicWork(PERIODIC_NAME, ExistingPeriodicWorkPolicy.UPDATE, periodicWork);

        OneTimeWorkRequest immediateWork = new OneTimeWorkRequest.Builder(BackgroundSyncWorker.class)
                .setConstraints(constraints)
                .build();
        workManager.enqueueUniqueWork(IMMEDIATE_NAME, ExistingWorkPolicy.REPLACE, immediateWork);
        scheduleRingWatchdog(context);
    }

    static void scheduleRingWatchdog(android.content.Context context) {
        android.content.Context appContext = context.getApplicationContext();
        // When the ring is disabled, both watchdog names are cancelled, which clears the audit and
        // deadline jobs together.
        if (!RwFitRingKeepAliveService.isEnabled(appContext)) {
            WorkManager workManager = WorkManager.getInstance(appContext);
            workManager.cancelUniqueWork(RING_WATCHDOG_NAME);
            workManager.cancelUniqueWork(RING_PERIODIC_WATCHDOG_NAME);
            return;
        }
        PeriodicWorkRequest auditWork = new PeriodicWorkRequest.Builder(RingAutoSyncWatchdogWorker.class,
                        RING_PERIODIC_WATCHDOG_MINUTES, TimeUnit.MINUTES)
                .setInputData(new Data.Builder().putString("ring_work_kind", "audit").build())
                .build();
        // KEEP leaves an existing audit schedule in place, so repeated calls do not restart its
        // 15-minute cadence.
        WorkManager.getInstance(appContext).enqueueUniquePeriodicWork(
                RING_PERIODIC_WATCHDOG_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                auditWork);

        long now = System.currentTimeMillis();
        long nextAuto = RwFitRingKeepAliveService.nextAutoSyncAt(appContext);
        // For example, if the next auto-sync is at now + 600,000 ms the wake comes in 10 minutes.
        // If it is at or before now, the wake falls back to five minutes.
        long delay = nextAuto <= now ? RING_RETRY_DELAY_MS : nextAuto - now;
        scheduleRingWakeAfter(appContext, delay);
    }

    static void scheduleRingWakeAfter(android.content.Context context, long delayMs) {
        android.content.Context appContext = context.getApplicationContext();
        // The enabled flag is checked again here because this method is also called directly, not
        // only from scheduleRingWatchdog.
        if (!RwFitRingKeepAliveService.isEnabled(appContext)) {
            WorkManager.getInstance(appContext).cancelUniqueWork(RING_WATCHDOG_NAME);
            return;
        }
        // The delay is clamped to at least one second, so zero or negative input still gives a
        // short wait. REPLACE means the most recent deadline wins.
        OneTimeWorkRequest deadlineWork = new OneTimeWorkRequest.Builder(RingAutoSyncWatchdogWorker.class)
                .setInitialDelay(Math.max(1000L, delayMs), TimeUnit.MILLISECONDS)
                .setBackoffCriteria(androidx.work.BackoffPolicy.LINEAR, RING_RETRY_DELAY_MS, TimeUnit.MILLISECONDS)
                .setInputData(new Data.Builder().putString("ring_work_kind", "deadline").build())
                .build();
        WorkManager.getInstance(appContext).enqueueUniqueWork(
                RING_WATCHDOG_NAME,
                ExistingWorkPolicy.REPLACE,
                deadlineWork);
    }

    static void cancelRingWatchdog(android.content.Context context) {
        WorkManager workManager = WorkManager.getInstance(context.getApplicationContext());
        workManager.cancelUniqueWork(RING_WATCHDOG_NAME);
        workManager.cancelUniqueWork(RING_PERIODIC_WATCHDOG_NAME);
    }

    /**
     * APPEND_OR_REPLACE chains after a pending or running upload. If that earlier upload failed or
     * was cancelled, a new chain is started instead.
     */
    static void scheduleOutboxUpload(android.content.Context context) {
        scheduleOutboxUpload(context, ExistingWorkPolicy.APPEND_OR_REPLACE);
    }

    static void scheduleOutboxUploadNow(android.content.Context context) {
        scheduleOutboxUpload(context, ExistingWorkPolicy.REPLACE);
    }

    /**
     * Unlike the undelayed variants, this one replaces any queued upload with one that waits at
     * least one second and still needs a network connection.
     */
    static void scheduleOutboxUploadAfter(android.content.Context context, long delayMs) {
        Constraints networkConstraint = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(HealthOutboxWorker.class)
                .setInitialDelay(Math.max(1000L, delayMs), TimeUnit.MILLISECONDS)
                .setConstraints(networkConstraint)
                .build();
        WorkManager.getInstance(context.getApplicationContext()).enqueueUniqueWork(
                OUTBOX_NAME,
                ExistingWorkPolicy.REPLACE,
                work);
    }

    private static void scheduleOutboxUpload(android.content.Context context, ExistingWorkPolicy policy) {
        Constraints networkConstraint = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(HealthOutboxWorker.class)
                .setConstraints(networkConstraint)
                .build();
        WorkManager.getInstance(context.getApplicationContext()).enqueueUniqueWork(OUTBOX_NAME, policy, work);
    }
}
