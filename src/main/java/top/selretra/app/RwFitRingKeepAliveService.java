/*
 * Runs a foreground service that keeps a paired ring connected, starts health-data reads when they
 * fall due, queues and uploads the results, and polls the server for family refresh requests. All
 * timing state lives in one SharedPreferences file: the enable and opt-out flags, the next-attempt
 * time and the force-catch-up flag, which nextAutoSyncAt turns into a single due time. A
 * main-thread tick checks the binding, Bluetooth, permissions and connection, then starts a read
 * when it is due, and a worker thread in uploadDays sets the next due time. Static entry points
 * reach the live service through the static instance field, and a lifecycle token stops callbacks
 * from a destroyed service from acting.
 */
package top.selretra.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.example.blesdk.ble.bean.BleDevice;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * 爸妈好智能指环前台保活服务。
 *
 * <p>由用户开启前台保活后，服务保持指环连接，并按计划自动同步健康数据。</p>
 */
public class RwFitRingKeepAliveService extends Service {
    /**
     * One preferences file holds the keep-alive flags, the scheduling state and the device binding
     * (mac, name, device_id and the rest read by savedDevice); static helpers and instance code
     * all read and write this same file.
     */
    private static final String PREFS = "selretra_rwfit_ring";
    private static final String KEY_ENABLED = "keep_alive_enabled";
    private static final String CHANNEL_ID = "selretra_ring_connection";
    /**
     * The ongoing foreground notification and the dismissible recovery prompt use different ids,
     * so a recovery prompt never replaces the foreground notification; the recovery id is also
     * used as that prompt's PendingIntent request code.
     */
    private static final int NOTIFICATION_ID = 2816;
    private static final int RECOVERY_NOTIFICATION_ID = 2817;
    /**
     * Time of the last connection-triggered read request; markConnectionReady compares it with
     * CONNECTION_SYNC_COOLDOWN_MS.
     */
    private static final String KEY_LAST_CONNECTION_SYNC_REQUEST =
        "keep_alive_last_connection_sync_request";
    private static final String KEY_LAST_RECOVERY_NOTICE_AT =
        "keep_alive_last_recovery_notice_at";
    /**
     * Id of the family request being served; while it is non-empty the next read is logged as
     * family_remote, and it is removed once the server accepts the completed status.
     */
    private static final String KEY_REMOTE_SYNC_REQUEST_ID =
        "keep_alive_remote_sync_request_id";
    /**
     * Written only when the listener sees the state leave "connected".
     */
    private static final String KEY_LAST_DISCONNECTED =
        "keep_alive_last_disconnected";
    /**
     * Remote polling runs every 30 s in the background and every 5 s while the app is in the
     * foreground.
     */
    private static final long REMOTE_SYNC_POLL_MS = 30000L;
    private static final long REMOTE_SYNC_FOREGROUND_POLL_MS = 5000L;
    /**
     * Recovery prompts come at most once per 12 hours, and connection-ready read requests at most
     * once per 2 minutes unless a read is overdue.
     */
    private static final long RECOVERY_NOTICE_COOLDOWN_MS = 43200000L;
    private static final long CONNECTION_SYNC_COOLDOWN_MS = 120000L;
    /**
     * Delays in ms: 5 s to retry connecting, 5 min after a failed or empty read, 3 s when BLE is
     * busy, 30 s for routine checks while connected, 70 min after a complete read, and a 4 min cap
     * on the wake lock.
     */
    private static final long CONNECT_RETRY_MS = 5000L;
    private static final long SYNC_RETRY_MS = 300000L;
    private static final long BLE_BUSY_RETRY_MS = 3000L;
    private static final long CONNECTED_CHECK_MS = 30000L;
    private static final long AUTO_SYNC_MS = 4200000L;
    private static final long SYNC_WAKE_LOCK_MS = 240000L;
    /**
     * Set by setAppInForeground; it picks the remote poll interval and is written into
     * diagnostics.
     */
    private static volatile boolean appInForeground;
    /**
     * Static, so at most one remote-poll thread runs at a time, even across service instances.
     */
    private static final AtomicBoolean REMOTE_POLL_IN_PROGRESS =
        new AtomicBoolean(false);
    /**
     * Static handle the static entry points use to reach the live service; onCreate sets it
     * together with running, and onDestroy clears both only if it still points at this object.
     */
    private static volatile RwFitRingKeepAliveService instance;
    private static volatile boolean running;
    /**
     * All ticks, polls and listener follow-ups run on the main looper, so fields touched only by
     * posted work need no lock.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Kept as fields so removeCallbacks can cancel exactly the runnable objects that were posted.
     */
    private final Runnable tickRunnable = this::tick;
    private final Runnable remotePollRunnable = this::remotePollTick;
    private RingConnectionManager connectionManager;
    private RingHealthSyncCoordinator healthSyncCoordinator;
    /**
     * Wall-clock start of the last remote poll; setting it to 0 lets the next poll pass the
     * interval gate at once.
     */
    private volatile long lastRemotePollAt;
    private volatile boolean destroyed;
    /**
     * Goes up on create and on destroy; worker threads capture it, and their main-thread
     * follow-ups run only while it still matches, so work begun before a destroy does nothing
     * afterwards.
     */
    private int lifecycleToken;
    /**
     * Time the pending tick will run, or 0 when none is pending; guarded by tickScheduleLock so
     * schedule can keep the earliest request.
     */
    private long scheduledTickAt;
    private final Object tickScheduleLock = new Object();
    /**
     * Created lazily on the first acquire and reused across reads.
     */
    private PowerManager.WakeLock syncWakeLock;
    /**
     * Last state the listener received, used to spot moves into and out of "connected".
     */
    private volatile String lastConnectionState = "";

    /**
     * Plain explicit intent with no action, so onStartCommand takes the normal start path rather
     * than the "stop" branch.
     */
    static Intent intent(Context context) {
        return new Intent(context, RwFitRingKeepAliveService.class);
    }

    /**
     * Reads false when the flag was never written.
     */
    static boolean isEnabled(Context context) {
        return context.getSharedPreferences(PREFS, MODE_PRIVATE)
            .getBoolean(KEY_ENABLED, false);
    }

    /**
     * Keeps the watchdog job in step with the flag; the opt-out flag is left unchanged here.
     */
    static void setEnabled(Context context, boolean enabled) {
        context.getSharedPreferences(PREFS, MODE_PRIVATE).edit()
            .putBoolean(KEY_ENABLED, enabled).apply();
        if (enabled) {
            BackgroundSyncScheduler.scheduleRingWatchdog(context);
        } else {
            BackgroundSyncScheduler.cancelRingWatchdog(context);
        }
    }

    /**
     * Used only by markConnectionReady; returns false for a null context or an explicit opt-out,
     * and otherwise turns keep-alive on if it is not already on.
     */
    private static boolean ensureEnabledForAutomaticConnection(
        Context context
    ) {
        if (context == null) return false;
        final Context appContext = context.getApplicationContext();
        final SharedPreferences prefs = appContext.getSharedPreferences(
            PREFS,
            MODE_PRIVATE
        );
        // The opt-out is checked first, so an explicit stop wins over any saved binding.
        if (prefs.getBoolean("keep_alive_opt_out", false)) {
            RingConnectionDiagnostics.get(appContext).record(
                "auto_sync_connection_disabled_by_user",
                "connected",
                "keep_alive_opt_out"
            );
            return false;
        }
        if (prefs.getBoolean(KEY_ENABLED, false)) return true;
        // 已保存指环绑定但保活字段不存在时，按同一绑定静默开启；
        // 用户的明确关闭保存在独立的关闭标记中。
        prefs.edit().putBoolean(KEY_ENABLED, true).apply();
        RingConnectionDiagnostics.get(appContext).record(
            "auto_sync_connection_auto_enabled",
            "connected",
            "migrated_or_restored_binding"
        );
        // Turning the flag on here does not go through setEnabled, so the watchdog is scheduled
        // directly to match that path.
        BackgroundSyncScheduler.scheduleRingWatchdog(appContext);
        return true;
    }

    /**
     * Mirrors the static running flag; it is false until the first onCreate and after the current
     * instance is destroyed.
     */
    static boolean isRunning() {
        return running;
    }

    /**
     * Going to the background asks the running service for a tick and a poll in 500 ms, and the
     * poll then applies the 30 s background interval; going to the foreground runs a due check and
     * forces an immediate remote poll.
     */
    static void setAppInForeground(
        Context context,
        boolean foreground
    ) {
        appInForeground = foreground;
        RingConnectionManager.get(context).setAppForeground(foreground);
        if (!foreground) {
            final RwFitRingKeepAliveService service = instance;
            if (service != null) {
                // schedule keeps an earlier pending tick, while scheduleRemotePoll replaces the
                // pending poll.
                service.schedule(500L);
                service.scheduleRemotePoll(500L);
            }
        } else {
            requestAutoSyncCheck(context, "app_foreground");
            requestRemoteSyncPollNow(context, "app_foreground");
        }
    }

    /**
     * Starts the service first, so a stopped service gets created; with no live instance yet,
     * onCreate's first poll after 1 s serves the request, because lastRemotePollAt starts at 0.
     */
    static void requestRemoteSyncPollNow(
        Context context,
        String reason
    ) {
        if (context == null || !isEnabled(context)) return;
        final Context appContext = context.getApplicationContext();
        try {
            // The platform can refuse a foreground-service start; the failure is logged and the
            // method carries on.
            ContextCompat.startForegroundService(
                appContext,
                intent(appContext)
            );
        } catch (RuntimeException exception) {
            SelretraCrashLogger.record(
                appContext,
                "rwfit-service:remote-poll-start",
                exception
            );
        }
        final RwFitRingKeepAliveService service = instance;
        if (service == null) return;
        // Posting to the main thread puts the reset and reschedule on the same thread as the poll
        // runnable.
        service.main.post(() -> {
            if (!service.isActiveService()) return;
            // A value of 0 makes now minus lastRemotePollAt larger than either interval, so the
            // due gate passes.
            service.lastRemotePollAt = 0L;
            RingConnectionDiagnostics.get(appContext).record(
                "family_remote_poll_requested",
                "foreground",
                safe(reason)
            );
            service.scheduleRemotePoll(0L);
        });
    }

    /**
     * 检查自动同步是否到期：到期则标记补读，否则安排唤醒；随后让运行中的
     * 服务立即检查，或尝试启动前台服务。
     */
    static void requestAutoSyncCheck(
        Context context,
        String reason
    ) {
        if (context == null || !isEnabled(context)) return;
        final Context appContext = context.getApplicationContext();
        final SharedPreferences prefs = appContext.getSharedPreferences(
            PREFS,
            MODE_PRIVATE
        );
        final long now = System.currentTimeMillis();
        // Compared with now, this one due time decides between catching up now and setting a wake
        // alarm.
        final long nextSync = nextAutoSyncAt(appContext);
        if (nextSync <= now) {
            // Zeroing the next attempt while forcing catch-up makes nextAutoSyncAt return now
            // until a read resets it.
            prefs.edit()
                .putBoolean("keep_alive_force_catch_up", true)
                .putLong("keep_alive_next_sync_attempt", 0L)
                .apply();
            RingConnectionDiagnostics.get(appContext).record(
                "auto_sync_check_requested",
                "scheduled",
                safe(reason) + ",dueByMs=" + Math.max(0L, now - nextSync)
            );
        } else {
            // When the read is not yet due, the wake is set for the exact remaining time; a read
            // due in 40 minutes gives a delay of 2,400,000 ms.
            BackgroundSyncScheduler.scheduleRingWakeAfter(
                appContext,
                nextSync - now
            );
        }
        // A live service only needs a tick; schedule raises 0 to its 500 ms floor, and no new
        // start is attempted.
        final RwFitRingKeepAliveService service = instance;
        if (service != null && service.isActiveService()) {
            RingConnectionDiagnostics.get(appContext).record(
                "auto_sync_service_tick_requested",
                "running",
                safe(reason)
            );
            service.schedule(0L);
            return;
        }
        try {
            ContextCompat.startForegroundService(
                appContext,
                intent(appContext)
            );
            RingConnectionDiagnostics.get(appContext).record(
                "auto_sync_service_start_requested",
                "scheduled",
                safe(reason)
            );
        } catch (RuntimeException exception) {
            // 系统可能拒绝启动前台服务。记录后（非 WorkManager 截止调用时）
            // 延后重试；若下一轮已到期，通知用户打开应用恢复。
            SelretraCrashLogger.record(
                appContext,
                "rwfit-service:auto-sync-check",
                exception
            );
            RingConnectionDiagnostics.get(appContext).record(
                "auto_sync_service_start_failed",
                "scheduled",
                safe(reason) + ":" + exception.getClass().getSimpleName()
            );
            if (!safe(reason).startsWith("workmanager_deadline")) {
                BackgroundSyncScheduler.scheduleRingWakeAfter(
                    appContext,
                    SYNC_RETRY_MS
                );
            }
            if (nextSync <= now) {
                notifyRecoveryRequired(appContext, safe(reason));
            }
        }
    }

    /** 连接就绪时请求一次补读；未逾期且距上次请求不足冷却时间时跳过。 */
    static void markConnectionReady(
        Context context,
        String reason
    ) {
        if (context == null) return;
        final Context appContext = context.getApplicationContext();
        // Besides returning false on opt-out, this call can turn keep-alive on as a side effect.
        if (!ensureEnabledForAutomaticConnection(appContext)) return;
        final SharedPreferences prefs = appContext.getSharedPreferences(
            PREFS,
            MODE_PRIVATE
        );
        final long now = System.currentTimeMillis();
        final long lastRequest =
            prefs.getLong(KEY_LAST_CONNECTION_SYNC_REQUEST, 0L);
        // The cooldown only applies when the read is not overdue and an earlier request exists; a
        // request 90 s ago leaves cooldownRemainingMs = 30,000 and suppresses this one, while an
        // overdue read always goes through.
        if (!isAutoSyncOverdue(appContext) && lastRequest > 0L) {
            final long elapsed = now - lastRequest;
            if (elapsed < CONNECTION_SYNC_COOLDOWN_MS) {
                RingConnectionDiagnostics.get(appContext).record(
                    "auto_sync_connection_suppressed",
                    "connected",
                    safe(reason)
                        + ",cooldownRemainingMs="
                        + Math.max(
                            0L,
                            CONNECTION_SYNC_COOLDOWN_MS - elapsed
                        )
                );
                return;
            }
        }
        // Storing the request time before delegating means repeated ready events within 2 minutes
        // collapse into one.
        prefs.edit()
            .putLong(KEY_LAST_CONNECTION_SYNC_REQUEST, now)
            .putBoolean("keep_alive_force_catch_up", true)
            .putLong("keep_alive_next_sync_attempt", 0L)
            .apply();
        RingConnectionDiagnostics.get(appContext).record(
            "auto_sync_connection_requested",
            "connected",
            safe(reason)
        );
        // apply updates the in-memory preferences at once, so requestAutoSyncCheck sees the enable
        // flag and the zeroed attempt and treats the read as due.
        requestAutoSyncCheck(appContext, "connection_ready:" + safe(reason));
    }

    /**
     * Always false while keep-alive is disabled, whatever the stored times say.
     */
    static boolean isAutoSyncOverdue(Context context) {
        return context != null
            && isEnabled(context)
            && nextAutoSyncAt(context) <= System.currentTimeMillis();
    }

    /**
     * 读取结束后统一更新倒计时。已保存数据时下一轮间隔 70 分钟；
     * 否则 5 分钟后短重试。
     */
    static void onExternalSyncFinished(
        Context context,
        boolean persisted
    ) {
        if (context == null) return;
        final Context appContext = context.getApplicationContext();
        // A read that saved data waits 70 minutes; an empty read retries in 5 minutes.
        final long delay = persisted ? AUTO_SYNC_MS : SYNC_RETRY_MS;
        appContext.getSharedPreferences(PREFS, MODE_PRIVATE).edit()
            .putLong(
                "keep_alive_next_sync_attempt",
                System.currentTimeMillis() + delay
            )
            .putBoolean("keep_alive_force_catch_up", !persisted)
            .apply();
        RingConnectionDiagnostics.get(appContext).record(
            "external_sync_finished",
            persisted ? "persisted" : "empty",
            "nextReadDelayMs=" + delay
        );
        if (persisted) {
            BackgroundSyncScheduler.scheduleOutboxUploadNow(
                appContext
            );
        }
        BackgroundSyncScheduler.scheduleRingWakeAfter(
            appContext,
            delay
        );
        final RwFitRingKeepAliveService service = instance;
        if (service != null) {
            // Both delays exceed 30 s, so the running service always checks again in 30,000 ms.
            service.schedule(Math.min(delay, CONNECTED_CHECK_MS));
        }
    }

    /**
     * When the current cycle has recorded ids, the outbox decides whether all are acknowledged and
     * the caller's flag is ignored; with no ids, the flag decides. On success the cycle is marked
     * and any stored family request is completed; otherwise pending uploads are pushed back.
     */
    static void onExternalUploadFinished(
        Context context,
        boolean allAcknowledged
    ) {
        if (context == null) return;
        final Context appContext = context.getApplicationContext();
        final List<String> cycleIds =
            RingSyncStatusStore.currentCycleIds(appContext);
        final boolean acknowledged = cycleIds.isEmpty()
            ? allAcknowledged
            : HealthUploadOutbox.get(appContext)
                .allAcknowledged(cycleIds);
        if (acknowledged) {
            RingSyncStatusStore.markCycleSuccessful(appContext);
            final RwFitRingKeepAliveService service = instance;
            if (service != null) {
                final String requestId = service.prefs()
                    .getString(KEY_REMOTE_SYNC_REQUEST_ID, "");
                if (!requestId.isEmpty()) {
                    // A separate thread is used because completeRemoteSyncRequest makes a blocking
                    // network request.
                    new Thread(
                        () -> service.completeRemoteSyncRequest(requestId),
                        "selretra-family-remote-sync-complete"
                    ).start();
                }
            }
        } else {
            deferPendingUploads(appContext, "retry_scheduled");
        }
        final long now = System.currentTimeMillis();
        // Floored at 1 s, so an overdue read gives a delay of 1,000 ms rather than zero or a
        // negative value.
        final long delay =
            Math.max(1_000L, nextAutoSyncAt(appContext) - now);
        RingConnectionDiagnostics.get(appContext).record(
            "external_upload_finished",
            acknowledged ? "server_confirmed" : "upload_retry",
            "nextReadDelayMs=" + delay
        );
        BackgroundSyncScheduler.scheduleRingWakeAfter(
            appContext,
            delay
        );
        final RwFitRingKeepAliveService service = instance;
        if (service != null) {
            service.schedule(Math.min(delay, CONNECTED_CHECK_MS));
        }
    }

    /**
     * A null or blank credential subject maps to the outbox's unassigned owner; only when that
     * owner has pending items are they pushed back 5 minutes and an upload job scheduled to match.
     */
    static void deferPendingUploads(
        Context context,
        String reason
    ) {
        if (context == null) return;
        final Context appContext = context.getApplicationContext();
        final String subject = BackgroundCredentialStore.subject(appContext);
        final String outboxSubject = subject == null || subject.trim().isEmpty()
            ? HealthUploadOutbox.UNASSIGNED_OWNER
            : subject.trim();
        final HealthUploadOutbox outbox = HealthUploadOutbox.get(appContext);
        if (outbox.pendingCount(outboxSubject) <= 0) return;
        outbox.deferPending(outboxSubject, SYNC_RETRY_MS, reason);
        BackgroundSyncScheduler.scheduleOutboxUploadAfter(
            appContext,
            SYNC_RETRY_MS
        );
    }

    /**
     * Derives the single due time every caller compares with now; a null context gives 0, which
     * such comparisons treat as already due.
     */
    static long nextAutoSyncAt(Context context) {
        if (context == null) return 0L;
        final long now = System.currentTimeMillis();
        final long successAt = RingSyncStatusStore.lastCompleteAt(context);
        final SharedPreferences prefs = context.getSharedPreferences(
            PREFS,
            MODE_PRIVATE
        );
        final long requestedAt = prefs.getLong(
            "keep_alive_next_sync_attempt",
            0L
        );
        // Forced catch-up ignores the last success: a stored attempt at now+5 min is returned as
        // is, and a past or zero attempt returns now.
        if (prefs.getBoolean("keep_alive_force_catch_up", false)) {
            return requestedAt <= now ? now : requestedAt;
        }
        // Without forcing, a success at time T with now at T+30 min returns T+70 min; at T+80 min
        // it returns the stored attempt, or now if that is past.
        final long postSuccessAt = successAt > 0L
            ? successAt + AUTO_SYNC_MS
            : 0L;
        return postSuccessAt > now
            ? postSuccessAt
            : requestedAt <= now ? now : requestedAt;
    }

    /**
     * The service is only started, never bound, so there is no binder.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        destroyed = false;
        // A new service object moves the token from 0 to 1; onDestroy raises it again so tokens
        // captured during this lifetime stop matching.
        lifecycleToken++;
        running = true;
        // instance is set before any scheduling, because schedule and scheduleRemotePoll return
        // early unless isActiveService sees this object.
        instance = this;
        BackgroundReliabilityStore.recordServiceState(this, true);
        RingCompanionManager.ensureObservation(
            this,
            "keep_alive_created"
        );
        BackgroundSyncScheduler.scheduleRingWatchdog(this);
        // The channel must exist before the first notification is posted on CHANNEL_ID, and the
        // platform expects startForeground soon after a startForegroundService call.
        createChannel();
        startForeground(
            NOTIFICATION_ID,
            buildNotification("正在准备连接爸妈好智能指环")
        );
        connectionManager = RingConnectionManager.get(
            getApplicationContext()
        );
        healthSyncCoordinator = RingHealthSyncCoordinator.get(
            getApplicationContext()
        );
        // The listener is registered only after both managers are obtained; the first tick comes
        // from onStartCommand, and the first poll runs here after 1 s.
        connectionManager.setServiceRunning(true);
        connectionManager.addStateListener(connectionListener);
        scheduleRemotePoll(1_000L);
    }

    @Override
    public int onStartCommand(
        Intent intent,
        int flags,
        int startId
    ) {
        // The stop action also turns keep-alive off, which cancels the watchdog, and the result is
        // not sticky, so the service is not recreated. It is the user's explicit opt-out, so no
        // automatic path switches keep-alive back on.
        if (intent != null && "stop".equals(intent.getAction())) {
            // The opt-out flag is written before the enable flag is cleared;
            // ensureEnabledForAutomaticConnection checks that flag first.
            getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean("keep_alive_opt_out", true).apply();
            setEnabled(this, false);
            stopSelf();
            return START_NOT_STICKY;
        }
        // On a normal start, observation and the watchdog are renewed, an overdue read is forced,
        // and a tick and a poll follow in 500 ms; START_STICKY asks the system to recreate the
        // service after it is killed.
        RingCompanionManager.ensureObservation(
            this,
            "keep_alive_started"
        );
        BackgroundSyncScheduler.scheduleRingWatchdog(this);
        scheduleCatchUpIfOverdue("service_started", 500L);
        schedule(500L);
        scheduleRemotePoll(500L);
        return START_STICKY;
    }

    /**
     * Called when the app's task is swiped away; the current phase is logged, and if keep-alive is
     * on, the watchdog, an outbox upload and a catch-up check in 1 s are arranged.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        final Context context = getApplicationContext();
        BackgroundReliabilityStore.recordTaskRemoved(context);
        final RingConnectionDiagnostics diagnostics =
            RingConnectionDiagnostics.get(context);
        diagnostics.record(
            "recent_task_removed",
            connectionManager == null
                ? "starting"
                : connectionManager.phase(),
            "keepAliveEnabled=" + isEnabled(context)
        );
        if (isEnabled(context)) {
            BackgroundSyncScheduler.scheduleRingWatchdog(context);
            BackgroundSyncScheduler.scheduleOutboxUpload(context);
            scheduleCatchUpIfOverdue("recent_task_removed", 1_000L);
        }
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // The flag is read before teardown; after the stop action it is false, so no recovery work
        // is scheduled below.
        final boolean keepEnabled = isEnabled(this);
        destroyed = true;
        lifecycleToken++;
        // The static fields are cleared only while they still point at this object, so a newer
        // instance that has already registered is not cut off.
        if (instance == this) {
            running = false;
            instance = null;
        }
        // Pending posts are removed so no tick or poll runs on this object after destroy.
        main.removeCallbacks(tickRunnable);
        main.removeCallbacks(remotePollRunnable);
        synchronized (tickScheduleLock) {
            scheduledTickAt = 0L;
        }
        releaseSyncWakeLock();
        if (connectionManager != null) {
            connectionManager.removeStateListener(connectionListener);
            connectionManager.setServiceRunning(false);
        }
        BackgroundReliabilityStore.recordServiceState(this, false);
        // Only a still-enabled service arranges its own recovery through the watchdog and the
        // outbox upload job.
        if (keepEnabled) {
            BackgroundSyncScheduler.scheduleRingWatchdog(
                getApplicationContext()
            );
            BackgroundSyncScheduler.scheduleOutboxUpload(
                getApplicationContext()
            );
            RingConnectionDiagnostics.get(getApplicationContext()).record(
                "keep_alive_service_destroyed",
                "recovery_scheduled",
                "enabled=true"
            );
        }
        super.onDestroy();
    }

    private void tick() {
        // Clearing the slot first lets any schedule call made inside tickSafely post a fresh tick,
        // instead of being dropped because this finished tick is still on record.
        synchronized (tickScheduleLock) {
            scheduledTickAt = 0L;
        }
        if (!isActiveService()) return;
        try {
            tickSafely();
        } catch (RuntimeException exception) {
            SelretraCrashLogger.record(
                this,
                "rwfit-service:tick",
                exception
            );
            updateNotification("指环连接暂时中断，稍后自动重试");
            schedule(CONNECT_RETRY_MS);
        }
    }

    private void tickSafely() {
        // A disabled flag or a missing binding stops the service without scheduling another tick;
        // each other branch schedules exactly one next tick.
        if (!isEnabled(this) || savedDevice() == null) {
            stopSelf();
            return;
        }
        // Queued uploads are retried before the Bluetooth checks, so they can go out even while
        // the ring is unreachable.
        retryPendingUploadsIfDue();
        if (!bluetoothEnabled() || !permissionsGranted()) {
            updateNotification("等待蓝牙和权限开启");
            schedule(CONNECT_RETRY_MS);
            return;
        }
        if (!safeBleConnected("tick")) {
            updateNotification("正在连接爸妈好智能指环");
            // Reconnection is asked of the connection manager and checked again in 5 s.
            connectionManager.ensureConnected("keep_alive_tick");
            schedule(CONNECT_RETRY_MS);
            return;
        }
        updateNotification("爸妈好智能指环已连接");
        if (syncDue()) {
            // A read that could not start waits 5 minutes; a started read gets a 30 s check, and
            // uploadDays schedules its own follow-up.
            if (!startSyncAndUpload()) {
                schedule(SYNC_RETRY_MS);
            } else {
                schedule(CONNECTED_CHECK_MS);
            }
        } else {
            // While connected with no read due, the monitoring policy is reapplied every 30 s.
            RingMonitoringPolicy.applyIfNeeded(
                getApplicationContext(),
                connectionManager,
                "keep_alive_tick"
            );
            schedule(CONNECTED_CHECK_MS);
        }
    }

    private void remotePollTick() {
        // pollRemoteSyncRequestsIfDue has its own interval gate, so extra calls here cost nothing;
        // the finally block keeps polling alive after an exception and picks the interval from the
        // current foreground flag.
        if (!isActiveService()) return;
        try {
            pollRemoteSyncRequestsIfDue();
        } catch (RuntimeException exception) {
            SelretraCrashLogger.record(
                this,
                "rwfit-service:remote-poll-tick",
                exception
            );
        } finally {
            scheduleRemotePoll(
                appInForeground
                    ? REMOTE_SYNC_FOREGROUND_POLL_MS
                    : REMOTE_SYNC_POLL_MS
            );
        }
    }

    /**
     * Shared by the retry path and uploadDays, so at most one outbox drain runs at a time across
     * both.
     */
    private static final AtomicBoolean UPLOAD_IN_PROGRESS =
        new AtomicBoolean(false);

    private void retryPendingUploadsIfDue() {
        // A quick check that skips the outbox lookup; the compareAndSet below is what actually
        // claims the flag.
        if (UPLOAD_IN_PROGRESS.get()) return;
        final Context context = getApplicationContext();
        final String subject = BackgroundCredentialStore.subject(context);
        final String outboxSubject = subject == null || subject.trim().isEmpty()
            ? HealthUploadOutbox.UNASSIGNED_OWNER
            : subject.trim();
        final HealthUploadOutbox outbox = HealthUploadOutbox.get(context);
        final int pending = outbox.pendingCount(outboxSubject);
        if (pending <= 0) return;
        final long now = System.currentTimeMillis();
        final long nextAttempt = outbox.nextPendingAttemptAt(outboxSubject);
        // When the earliest retry lies in the future, the upload job is set for the remaining
        // time; an attempt due in 2 minutes gives 120,000 ms.
        if (nextAttempt > now) {
            BackgroundSyncScheduler.scheduleOutboxUploadAfter(
                context,
                nextAttempt - now
            );
            return;
        }
        if (!UPLOAD_IN_PROGRESS.compareAndSet(false, true)) return;
        // Captured so the follow-up tick posted from the worker thread is skipped if this service
        // has since been destroyed.
        final int token = lifecycleToken;
        RingConnectionDiagnostics.get(context).record(
            "outbox_retry_started",
            connectionManager == null
                ? "unknown"
                : connectionManager.phase(),
            "pending=" + pending
        );
        new Thread(() -> {
            try {
                final boolean awaitingServerConfirmation =
                    RingSyncStatusStore.awaitingServerConfirmation(context);
                final HealthUploadClient.DrainResult result =
                    HealthUploadClient.drain(context, 100);
                if (awaitingServerConfirmation) {
                    // 本轮数据等待服务器确认时，由上传结果决定恢复
                    // 自动同步还是继续短重试。
                    onExternalUploadFinished(context, result.complete());
                } else {
                    // Outside a confirmation wait, only the uploaded mark is updated, and only
                    // when at least one item was acknowledged.
                    if (result.acknowledged > 0) {
                        RingSyncStatusStore.markUploaded(context);
                    }
                    if (result.pending > 0) {
                        BackgroundSyncScheduler.scheduleOutboxUploadAfter(
                            context,
                            SYNC_RETRY_MS
                        );
                    }
                }
                // Whatever is still pending is pushed back with the drain's error text, or with
                // "retry_scheduled" when that text is empty.
                if (result.pending > 0) {
                    deferPendingUploads(
                        context,
                        result.error.isEmpty()
                            ? "retry_scheduled"
                            : result.error
                    );
                }
                RingConnectionDiagnostics.get(context).record(
                    "outbox_retry_finished",
                    result.complete()
                        ? "server_confirmed"
                        : "pending",
                    "acknowledged=" + result.acknowledged
                        + ",pending=" + result.pending
                );
            } catch (RuntimeException exception) {
                SelretraCrashLogger.record(
                    context,
                    "rwfit-service:outbox-retry",
                    exception
                );
                BackgroundSyncScheduler.scheduleOutboxUploadAfter(
                    context,
                    SYNC_RETRY_MS
                );
            } finally {
                // The flag is cleared in finally, so a failed drain does not block later retries;
                // a tick then follows in 500 ms if the lifecycle still matches.
                UPLOAD_IN_PROGRESS.set(false);
                main.post(() -> {
                    if (isActiveLifecycle(token)) schedule(500L);
                });
            }
        }, "selretra-ring-outbox-retry").start();
    }

    private void pollRemoteSyncRequestsIfDue() {
        final long now = System.currentTimeMillis();
        final long interval = appInForeground
            ? REMOTE_SYNC_FOREGROUND_POLL_MS
            : REMOTE_SYNC_POLL_MS;
        // In the background, a poll started 20 s ago gives 20,000 < 30,000 and this call returns;
        // the time is stored only after the atomic claim succeeds.
        if (now - lastRemotePollAt < interval) return;
        if (!REMOTE_POLL_IN_PROGRESS.compareAndSet(false, true)) return;
        lastRemotePollAt = now;
        final Context context = getApplicationContext();
        final int token = lifecycleToken;
        new Thread(() -> {
            try {
                BackgroundCredentialStore.Snapshot snapshot =
                    BackgroundCredentialStore.snapshot(context);
                // In the foreground with credentials not ready, a recovery from the foreground
                // session is tried; a failure is only logged, and the request below is still sent.
                if (
                    appInForeground
                        && !snapshot.ready
                        && !BackgroundCredentialStore
                            .recoverFromForegroundSession(context)
                ) {
                    RingConnectionDiagnostics.get(context).record(
                        "family_remote_auth_recovery_failed",
                        "foreground",
                        BackgroundCredentialStore.snapshot(context)
                            .lastError
                    );
                }
                BackgroundApiClient.Response response =
                    BackgroundApiClient.request(
                        context,
                        "GET",
                        "/api/activity/sync-requests/pending",
                        null
                    );
                if (!response.successful()) {
                    RingConnectionDiagnostics.get(context).record(
                        "family_remote_poll_failed",
                        "background_api",
                        response.error
                    );
                    return;
                }
                // A body with no "request" object means nothing is pending, so any stored request
                // id is removed.
                final JSONObject request = new JSONObject(response.body)
                    .optJSONObject("request");
                if (request == null) {
                    prefs().edit()
                        .remove(KEY_REMOTE_SYNC_REQUEST_ID).apply();
                    return;
                }
                final String id = request.optString("id", "");
                final String status = request.optString(
                    "status",
                    "pending"
                );
                if (id.isEmpty()) return;
                // Only a request in "pending" status is accepted by POST; a request with any other
                // status goes straight to activation, and a failed accept returns so the next poll
                // tries again.
                if ("pending".equals(status)) {
                    final JSONObject accept = new JSONObject()
                        .put("requestId", id)
                        .put("status", "accepted");
                    final BackgroundApiClient.Response accepted =
                        BackgroundApiClient.request(
                            context,
                            "POST",
                            "/api/activity/sync-requests/status",
                            accept.toString()
                        );
                    if (!accepted.successful()) {
                        RingConnectionDiagnostics.get(context)
                            .record(
                                "family_remote_accept_failed",
                                "background_api",
                                accepted.error
                            );
                        return;
                    }
                }
                // Activation runs on the main thread and only if the lifecycle captured before the
                // thread started still matches.
                main.post(() -> {
                    if (isActiveLifecycle(token)) {
                        activateRemoteSyncRequest(id);
                    }
                });
            } catch (Exception exception) {
                SelretraCrashLogger.record(
                    context,
                    "rwfit-service:remote-sync-poll",
                    exception
                );
            } finally {
                // Released in finally so that a failed poll does not block every later one.
                REMOTE_POLL_IN_PROGRESS.set(false);
            }
        }, "selretra-family-remote-sync-poll").start();
    }

    private void activateRemoteSyncRequest(String requestId) {
        // Repeated polls that return the same accepted request change nothing, so a read in
        // progress is not restarted.
        if (
            requestId.equals(
                prefs().getString(KEY_REMOTE_SYNC_REQUEST_ID, "")
            )
        ) {
            return;
        }
        // The new id is stored together with a forced, zeroed attempt, so nextAutoSyncAt returns
        // now and the tick 500 ms later starts a family read.
        prefs().edit()
            .putString(KEY_REMOTE_SYNC_REQUEST_ID, requestId)
            .putBoolean("keep_alive_force_catch_up", true)
            .putLong("keep_alive_next_sync_attempt", 0L)
            .apply();
        RingConnectionDiagnostics.get(getApplicationContext()).record(
            "family_remote_sync_received",
            connectionManager == null
                ? "starting"
                : connectionManager.phase(),
            "requestId=" + requestId
        );
        updateNotification("家人正在请求更新健康数据");
        schedule(500L);
    }

    /**
     * Called from worker threads because it blocks on the network; on failure the stored id is
     * kept, so a later acknowledged upload in onExternalUploadFinished posts the completion again.
     */
    private void completeRemoteSyncRequest(String requestId) {
        if (requestId == null || requestId.isEmpty()) return;
        try {
            final JSONObject body = new JSONObject()
                .put("requestId", requestId)
                .put("status", "completed");
            BackgroundApiClient.Response response =
                BackgroundApiClient.request(
                    getApplicationContext(),
                    "POST",
                    "/api/activity/sync-requests/status",
                    body.toString()
                );
            if (response.successful()) {
                prefs().edit()
                    .remove(KEY_REMOTE_SYNC_REQUEST_ID)
                    .apply();
                RingConnectionDiagnostics.get(getApplicationContext())
                    .record(
                        "family_remote_sync_completed",
                        "server_confirmed",
                        "requestId=" + requestId
                    );
            } else {
                RingConnectionDiagnostics.get(getApplicationContext())
                    .record(
                        "family_remote_complete_failed",
                        "background_api",
                        response.error
                    );
            }
        } catch (Exception exception) {
            SelretraCrashLogger.record(
                getApplicationContext(),
                "rwfit-service:remote-sync-complete",
                exception
            );
        }
    }

    private void schedule(long delayMs) {
        if (!isActiveService()) return;
        // Example: with a tick pending in 3 s, schedule(30,000) keeps it, and schedule(0) replaces
        // it with one in 500 ms; the lock is needed because static entry points can call this from
        // other threads.
        final long delay = Math.max(500L, delayMs);
        final long runAt = System.currentTimeMillis() + delay;
        synchronized (tickScheduleLock) {
            // 已有更早（或同时）的计划时保留它。
            if (scheduledTickAt > 0L && scheduledTickAt <= runAt) return;
            scheduledTickAt = runAt;
            main.removeCallbacks(tickRunnable);
            main.postDelayed(tickRunnable, delay);
        }
    }

    private void scheduleRemotePoll(long delayMs) {
        if (!isActiveService()) return;
        // Unlike schedule, the latest call always wins: any pending poll is removed and reposted
        // with the new delay, and a negative delay becomes 0.
        main.removeCallbacks(remotePollRunnable);
        main.postDelayed(remotePollRunnable, Math.max(0L, delayMs));
    }

    private boolean safeBleConnected(String reason) {
        // Readiness comes from the connection manager alone; before onCreate sets the manager,
        // this reports false.
        return connectionManager != null && connectionManager.isReady();
    }

    private boolean syncDue() {
        final long now = System.currentTimeMillis();
        return nextAutoSyncAt(getApplicationContext()) <= now;
    }

    /**
     * Returns whether the tick should treat the read as started (next check in 30 s) rather than
     * retry in 5 minutes; measurement in progress, a connection that is not ready, or a missing
     * coordinator each defer the read 5 minutes first.
     */
    private boolean startSyncAndUpload() {
        if (RwFitRingPlugin.REALTIME_MEASUREMENT_IN_PROGRESS.get()) {
            // 实时测量进行中时推迟自动读取。
            deferAutoSync(
                "realtime_measurement",
                SYNC_RETRY_MS
            );
            return false;
        }
        if (!safeBleConnected("sync")) {
            deferAutoSync(
                "connection_not_ready",
                SYNC_RETRY_MS
            );
            return false;
        }
        if (healthSyncCoordinator == null) {
            deferAutoSync(
                "connection_not_ready",
                SYNC_RETRY_MS
            );
            return false;
        }
        healthSyncCoordinator.recoverStaleIfNeeded(
            "keep_alive_service"
        );
        final int token = lifecycleToken;
        // The token and the request id are captured before dispatch, so a completion is tied to
        // this lifetime and this request even if the stored id changes later.
        final String requestId = prefs()
            .getString(KEY_REMOTE_SYNC_REQUEST_ID, "");
        final boolean familyRemote = !requestId.isEmpty();
        // 开始读取前先写入短重试截止时间，读取未完成时由它兜底。
        prefs().edit()
            .putLong(
                "keep_alive_next_sync_attempt",
                System.currentTimeMillis() + SYNC_RETRY_MS
            )
            .apply();
        // The wake alarm matches the fallback attempt time written just above.
        BackgroundSyncScheduler.scheduleRingWakeAfter(
            getApplicationContext(),
            SYNC_RETRY_MS
        );
        RingSyncStatusStore.markAttemptStarted(
            getApplicationContext(),
            familyRemote ? "family_remote" : "auto"
        );
        RingConnectionDiagnostics.get(getApplicationContext()).record(
            familyRemote
                ? "family_remote_sync_started"
                : "auto_sync_started",
            connectionManager.phase(),
            "appForeground=" + appInForeground
        );
        updateNotification(
            familyRemote
                ? "正在响应家人的健康数据刷新"
                : "正在同步指环数据"
        );
        // 根据协调器实际返回的派发状态决定是否需要重试，
        // “已派发”不等于“读取成功”。
        final AtomicReference<RingHealthSyncCoordinator.Disposition> disposition =
            new AtomicReference<>(
                RingHealthSyncCoordinator.Disposition.REJECTED
            );
        // Set only by the BLE-busy branch, so that busy outcome still counts as started and the 3
        // s retry tick is not overridden by a 5-minute one.
        final AtomicBoolean shortRetryScheduled = new AtomicBoolean(false);
        // Held from dispatch until an error branch below or the finally block in uploadDays
        // releases it.
        acquireSyncWakeLock();
        healthSyncCoordinator.sync(new RingHealthSyncCoordinator.Callback() {
            @Override
            public void onDispatched(
                RingHealthSyncCoordinator.Disposition value
            ) {
                // If sync returns before this callback runs, disposition is still REJECTED when
                // the method returns.
                disposition.set(value);
                RingConnectionDiagnostics.get(getApplicationContext())
                    .record(
                        familyRemote
                            ? "family_remote_sync_dispatched"
                            : "auto_sync_dispatched",
                        value.name()
                            .toLowerCase(Locale.ROOT),
                        "appForeground=" + appInForeground
                    );
            }

            @Override
            public void onProgress(int progress, String message) {
                // The text changes only on multiples of 10, e.g. at 10, 20 and 100; progress 0 or
                // 15 leaves it as it was.
                if (
                    isActiveLifecycle(token)
                        && progress > 0
                        && progress % 10 == 0
                ) {
                    updateNotification(
                        "正在批量同步指环数据 " + progress + "%"
                    );
                }
            }

            @Override
            public void onComplete(RingHealthSyncCoordinator.Result result) {
                // A result that arrives after this lifetime ended is dropped and neither recorded
                // nor uploaded.
                if (!isActiveLifecycle(token)) return;
                RingSyncStatusStore.record(
                    getApplicationContext(),
                    result
                );
                // An error that still carries useful data for today skips both retry branches and
                // is uploaded, but only as partial, since complete also needs status "complete".
                if (
                    "error".equals(result.status)
                        && !result.data.hasUsefulTodayData()
                ) {
                    // -12：另一项独占 BLE 操作正在进行，短暂等待后重读。
                    if (
                        result.errorCode
                            == -12
                    ) {
                        shortRetryScheduled.set(true);
                        deferAutoSyncForBleBusy(
                            "exclusive_ble_operation",
                            BLE_BUSY_RETRY_MS
                        );
                        releaseSyncWakeLock();
                        updateNotification(
                            "设备设置完成后立即读取指环数据"
                        );
                        schedule(BLE_BUSY_RETRY_MS);
                    } else {
                        // 尚无有效的当天数据时 5 分钟后再读。
                        deferAutoSync(
                            result.data.
                                hasTodayZeroStepPlaceholder()
                                ? "zero_step_placeholder"
                                : "no_useful_today_data",
                            SYNC_RETRY_MS
                        );
                        releaseSyncWakeLock();
                        updateNotification(
                            "指环同步未完成，稍后重试"
                        );
                        schedule(SYNC_RETRY_MS);
                    }
                    return;
                }
                // Complete means status "complete" plus useful data for today; anything less leads
                // to the 5-minute retry in uploadDays.
                final boolean complete =
                    "complete".equals(result.status)
                        && result.data.hasUsefulTodayData();
                // 写入 outbox 与上传在独立线程进行，不阻塞主线程。
                new Thread(
                    () -> uploadDays(
                        result.data,
                        complete,
                        token,
                        requestId
                    ),
                    "selretra-ring-upload"
                ).start();
            }
        });
        return disposition.get()
                != RingHealthSyncCoordinator.Disposition.REJECTED
            || shortRetryScheduled.get();
    }

    /**
     * Runs on a worker thread: queues up to MAX_DAYS days under the hashed device id, drains
     * uploads if it can claim the flag, then writes the next attempt time (70 minutes after a
     * complete read, 5 minutes otherwise) and its wake alarm.
     */
    private void uploadDays(
        RwFitRingData data,
        boolean complete,
        int token,
        String requestId
    ) {
        boolean persisted = false;
        boolean uploadDrained = false;
        boolean uploadCompleted = false;
        try {
            final RwFitHealthOutbox.EnqueueResult result =
                RwFitHealthOutbox.enqueueBatch(
                    getApplicationContext(),
                    data,
                    publicDeviceId(savedDevice()),
                    RwFitRingData.MAX_DAYS
                );
            // Counts as persisted when anything was queued, or when the read was complete even
            // with nothing new to queue.
            persisted = result.count > 0
                || complete;
            if (complete) {
                RingSyncStatusStore.markPersisted(
                    getApplicationContext(),
                    result.ids
                );
                // Clearing the force flag after a complete read lets nextAutoSyncAt follow the
                // 70-minute schedule again.
                prefs().edit()
                    .putBoolean("keep_alive_force_catch_up", false)
                    .apply();
            }
            // If the retry path holds the flag, this call does not drain here and asks the
            // scheduler for an upload job instead.
            if (UPLOAD_IN_PROGRESS.compareAndSet(false, true)) {
                uploadDrained = true;
                HealthUploadClient.DrainResult upload =
                    HealthUploadClient.drain(
                        getApplicationContext(),
                        100,
                        true
                    );
                // Success needs a complete, persisted read and a server acknowledgement of the
                // whole current cycle.
                uploadCompleted = persisted
                    && complete
                    && RingSyncStatusStore.currentCycleAcknowledged(
                        getApplicationContext()
                    );
                if (uploadCompleted) {
                    // 服务器已确认本轮完整数据：标记成功并完成家人的刷新请求。
                    RingSyncStatusStore.markCycleSuccessful(
                        getApplicationContext()
                    );
                    completeRemoteSyncRequest(requestId);
                }
                if (upload.pending > 0) {
                    deferPendingUploads(
                        getApplicationContext(),
                        upload.error.isEmpty()
                            ? "retry_scheduled"
                            : upload.error
                    );
                }
            } else {
                BackgroundSyncScheduler.scheduleOutboxUploadNow(
                    getApplicationContext()
                );
            }
            RingConnectionDiagnostics.get(getApplicationContext()).record(
                "auto_sync_persisted",
                complete ? "complete" : "partial",
                "queued=" + result.count
                    + ",uploadComplete=" + uploadCompleted
            );
            final long now = System.currentTimeMillis();
            // Complete writes now+4,200,000 ms with forcing off; partial writes now+300,000 ms
            // with forcing on.
            prefs().edit()
                .putLong(
                    "keep_alive_next_sync_attempt",
                    complete
                        ? now + AUTO_SYNC_MS
                        : now + SYNC_RETRY_MS
                )
                .putBoolean(
                    "keep_alive_force_catch_up",
                    !complete
                )
                .apply();
            BackgroundSyncScheduler.scheduleRingWakeAfter(
                getApplicationContext(),
                complete
                    ? AUTO_SYNC_MS
                    : SYNC_RETRY_MS
            );
        } catch (Exception exception) {
            RingConnectionDiagnostics.get(getApplicationContext())
                .record(
                    "health_outbox_failed",
                    "connected",
                    String.valueOf(exception.getMessage())
                );
            // A failure to queue or upload forces a retry 5 minutes later.
            prefs().edit()
                .putLong(
                    "keep_alive_next_sync_attempt",
                    System.currentTimeMillis() + SYNC_RETRY_MS
                )
                .putBoolean(
                    "keep_alive_force_catch_up",
                    true
                )
                .apply();
            BackgroundSyncScheduler.scheduleRingWakeAfter(
                getApplicationContext(),
                SYNC_RETRY_MS
            );
        } finally {
            // The flag is released only when this call claimed it; otherwise it would clear a
            // drain still running on the retry path.
            if (uploadDrained) UPLOAD_IN_PROGRESS.set(false);
            releaseSyncWakeLock();
            final boolean persistedThisCycle = persisted;
            final boolean acknowledged = uploadCompleted;
            main.post(() -> {
                if (!isActiveLifecycle(token)) return;
                // Acknowledged implies complete, giving the synced text; complete but unconfirmed
                // means the data is saved for a later upload; anything else reports an incomplete
                // day.
                updateNotification(
                    acknowledged && complete
                        ? "指环数据已自动同步"
                        : persistedThisCycle && complete
                        ? "指环数据已安全保存，联网后自动上传"
                        : "今天数据未完整，稍后自动重试"
                );
                // Whatever the outcome, the main loop checks again in 30 s if the lifecycle still
                // matches.
                schedule(CONNECTED_CHECK_MS);
            });
        }
    }

    private void scheduleCatchUpIfOverdue(
        String reason,
        long delayMs
    ) {
        final long now = System.currentTimeMillis();
        final long due = nextAutoSyncAt(getApplicationContext());
        // Does nothing unless the read is already due; otherwise it forces catch-up and asks for a
        // tick after the given delay.
        if (due > now) return;
        prefs().edit()
            .putBoolean("keep_alive_force_catch_up", true)
            .putLong("keep_alive_next_sync_attempt", 0L)
            .apply();
        RingConnectionDiagnostics.get(getApplicationContext()).record(
            "auto_sync_catch_up_scheduled",
            connectionManager == null
                ? "starting"
                : connectionManager.phase(),
            safe(reason)
                + ",dueByMs="
                + Math.max(0L, now - due)
        );
        schedule(delayMs);
    }

    private void deferAutoSync(String reason, long delayMs) {
        // Never shorter than 5 minutes: a request for 3,000 ms still gives 300,000 ms.
        final long safeDelay = Math.max(SYNC_RETRY_MS, delayMs);
        prefs().edit()
            .putLong("keep_alive_next_sync_attempt", System.currentTimeMillis() + safeDelay)
            .putBoolean("keep_alive_force_catch_up", true)
            .apply();
        BackgroundSyncScheduler.scheduleRingWakeAfter(
            getApplicationContext(),
            safeDelay
        );
        RingConnectionDiagnostics.get(getApplicationContext()).record(
            "auto_sync_deferred",
            connectionManager == null ? "unknown" : connectionManager.phase(),
            safe(reason) + ",delayMs=" + safeDelay
        );
    }

    private void deferAutoSyncForBleBusy(
        String reason,
        long delayMs
    ) {
        // Floored at only 1 s, so the 3 s busy delay gives an attempt at now+3,000 ms, while the
        // wake alarm below stays at 5 minutes.
        final long safeDelay = Math.max(1_000L, delayMs);
        prefs().edit()
            .putLong(
                "keep_alive_next_sync_attempt",
                System.currentTimeMillis() + safeDelay
            )
            .putBoolean("keep_alive_force_catch_up", true)
            .apply();
        BackgroundSyncScheduler.scheduleRingWakeAfter(
            getApplicationContext(),
            SYNC_RETRY_MS
        );
        RingConnectionDiagnostics.get(getApplicationContext())
            .record(
                "auto_sync_ble_busy_retry",
                connectionManager == null
                    ? "unknown"
                    : connectionManager.phase(),
                safe(reason) + ",delayMs=" + safeDelay
            );
    }

    /**
     * 同步和上传期间持有限时的唤醒锁，结束时统一释放。
     */
    private void acquireSyncWakeLock() {
        try {
            if (syncWakeLock == null) {
                final PowerManager powerManager =
                    (PowerManager) getSystemService(POWER_SERVICE);
                if (powerManager == null) return;
                syncWakeLock = powerManager.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    getPackageName() + ":ring-auto-sync"
                );
                // Without reference counting, a single release frees the lock however many times
                // it was acquired.
                syncWakeLock.setReferenceCounted(false);
            }
            // The held check avoids re-arming a lock that is already held; the 4-minute timeout
            // frees it even if no release call comes.
            if (!syncWakeLock.isHeld()) {
                syncWakeLock.acquire(SYNC_WAKE_LOCK_MS);
            }
        } catch (RuntimeException exception) {
            SelretraCrashLogger.record(
                getApplicationContext(),
                "rwfit-service:wake-lock-acquire",
                exception
            );
        }
    }

    /**
     * Safe to call repeatedly: the error branches in onComplete, the uploadDays finally block and
     * onDestroy all call it.
     */
    private void releaseSyncWakeLock() {
        try {
            if (syncWakeLock != null && syncWakeLock.isHeld()) {
                syncWakeLock.release();
            }
        } catch (RuntimeException exception) {
            SelretraCrashLogger.record(
                getApplicationContext(),
                "rwfit-service:wake-lock-release",
                exception
            );
        }
    }

    @Nullable
    private BleDevice savedDevice() {
        final SharedPreferences prefs = prefs();
        final String mac = prefs.getString("mac", "");
        // No saved mac means no binding, which tickSafely treats as the reason to stop the
        // service.
        if (mac.isEmpty()) return null;
        final BleDevice device = new BleDevice();
        device.setBleName(
            prefs.getString("name", "爸妈好智能指环")
        );
        device.setBleMac(mac);
        device.setBleDeviceId(prefs.getString("device_id", ""));
        device.setRawDataFlag(
            prefs.getString("raw_data_flag", "")
        );
        device.setPidType(prefs.getInt("pid_type", 0));
        return device;
    }

    /**
     * Hashes "mac:name" with SHA-256 and keeps the first 8 bytes as hex, giving "rwfit-" plus 16
     * hex characters (22 in all); a null device or any failure gives the fixed fallback.
     */
    private String publicDeviceId(
        @Nullable BleDevice device
    ) {
        if (device == null) return "rwfit-ring";
        try {
            final MessageDigest digest =
                MessageDigest.getInstance("SHA-256");
            final byte[] hash = digest.digest(
                (safe(device.getBleMac())
                    + ":"
                    + safe(device.getBleName()))
                    .getBytes(StandardCharsets.UTF_8)
            );
            final StringBuilder id = new StringBuilder("rwfit-");
            for (int index = 0; index < 8; index++) {
                id.append(
                    String.format(Locale.ROOT, "%02x", hash[index])
                );
            }
            return id.toString();
        } catch (Exception exception) {
            return "rwfit-ring";
        }
    }

    private SharedPreferences prefs() {
        return getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    private boolean bluetoothEnabled() {
        BluetoothManager manager =
            (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        return manager != null
            && manager.getAdapter() != null
            && manager.getAdapter().isEnabled();
    }

    private boolean permissionsGranted() {
        // Below API level 31 no runtime connect permission exists, so only location is checked;
        // fine or coarse location is enough.
        boolean connect = Build.VERSION.SDK_INT < Build.VERSION_CODES.S
            || ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.BLUETOOTH_CONNECT
            ) == PackageManager.PERMISSION_GRANTED;
        boolean location = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED;
        return connect && location;
    }

    private void createChannel() {
        createChannel(getApplicationContext());
    }

    /**
     * Creating a channel that already exists only updates its name and description, so this is
     * called before each notification path without harm.
     */
    private static void createChannel(Context context) {
        NotificationManager manager =
            context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            "指环连接",
            NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription(
            "保持爸妈好智能指环连接并自动同步健康数据"
        );
        manager.createNotificationChannel(channel);
    }

    /**
     * 提示用户打开应用以恢复后台同步；冷却时间内只提醒一次。
     */
    private static void notifyRecoveryRequired(
        Context context,
        String reason
    ) {
        final Context appContext = context.getApplicationContext();
        final long now = System.currentTimeMillis();
        final SharedPreferences prefs = appContext.getSharedPreferences(
            PREFS,
            MODE_PRIVATE
        );
        final long lastNotice = prefs.getLong(
            KEY_LAST_RECOVERY_NOTICE_AT,
            0L
        );
        // Example: a notice 6 hours ago gives 21,600,000 < 43,200,000 and returns; with no notice
        // on record (0) it goes ahead.
        if (
            lastNotice > 0L
                && now - lastNotice < RECOVERY_NOTICE_COOLDOWN_MS
        ) {
            return;
        }
        createChannel(appContext);
        // A request code different from the foreground notification's 0 keeps the two
        // PendingIntents separate.
        final PendingIntent contentIntent = PendingIntent.getActivity(
            appContext,
            RECOVERY_NOTIFICATION_ID,
            new Intent(appContext, MainActivity.class)
                .addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                ),
            PendingIntent.FLAG_UPDATE_CURRENT
                | PendingIntent.FLAG_IMMUTABLE
        );
        Notification notification = new NotificationCompat.Builder(
            appContext,
            CHANNEL_ID
        )
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("指环同步需要恢复")
            .setContentText(
                "系统暂时阻止了后台连接，点此打开爸妈好即可继续自动同步"
            )
            .setContentIntent(contentIntent)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build();
        final NotificationManager manager =
            (NotificationManager) appContext.getSystemService(
                NOTIFICATION_SERVICE
            );
        if (manager == null) return;
        try {
            manager.notify(
                RECOVERY_NOTIFICATION_ID,
                notification
            );
            // The time is stored only after notify succeeds, so a failed notice does not start the
            // cooldown.
            prefs.edit()
                .putLong(KEY_LAST_RECOVERY_NOTICE_AT, now)
                .apply();
            RingConnectionDiagnostics.get(appContext).record(
                "auto_sync_recovery_notice",
                "user_action_available",
                safe(reason)
            );
        } catch (RuntimeException exception) {
            // 通知失败只记录，不影响其他流程。
            SelretraCrashLogger.record(
                appContext,
                "rwfit-service:recovery-notice",
                exception
            );
        }
    }

    /**
     * Reposting under the foreground id replaces the text of the existing ongoing notification.
     */
    private void updateNotification(String text) {
        getSystemService(NotificationManager.class)
            .notify(NOTIFICATION_ID, buildNotification(text));
    }

    /**
     * setOnlyAlertOnce keeps the frequent text updates from alerting again; a tap opens the main
     * activity.
     */
    private Notification buildNotification(String text) {
        final PendingIntent content = PendingIntent.getActivity(
            this,
            0,
            new Intent(this, MainActivity.class),
            PendingIntent.FLAG_UPDATE_CURRENT
                | PendingIntent.FLAG_IMMUTABLE
        );
        return new NotificationCompat.Builder(
            this,
            CHANNEL_ID
        )
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("爸妈好正在保持指环连接")
            .setContentText(text)
            .setContentIntent(content)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build();
    }

    /**
     * All three must hold; an old object left behind after a newer one registered fails the
     * instance check.
     */
    private boolean isActiveService() {
        return !destroyed
            && running
            && instance == this;
    }

    /**
     * Also needs the token captured when the work started to equal the current one.
     */
    private boolean isActiveLifecycle(int token) {
        return token == lifecycleToken
            && isActiveService();
    }

    /**
     * Turns null into an empty string so reasons and device fields can be joined without null
     * checks.
     */
    private static String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * Runs for each connection state change; entering "connected" may force an overdue read and
     * reapplies the monitoring policy 2.5 s later, while leaving it records the disconnect time.
     */
    private final RingConnectionManager.StateListener
        connectionListener = (state, phase, reason) -> {
            if (!isActiveService()) return;
            if ("connected".equals(state)) {
                if (!"connected".equals(lastConnectionState)) {
                    // 从未连接变为已连接时，只在自动同步已到期时安排补读。
                    scheduleCatchUpIfOverdue(
                        "device_reconnected",
                        700L
                    );
                }
                // 稍后在连接仍就绪时重新应用监测策略。
                main.postDelayed(() -> {
                    if (
                        isActiveService()
                            && connectionManager != null
                            && connectionManager.isReady()
                    ) {
                        RingMonitoringPolicy.applyIfNeeded(
                            getApplicationContext(),
                            connectionManager,
                            "keep_alive_connected_after_sync"
                        );
                    }
                }, 2_500L);
            } else if ("connected".equals(lastConnectionState)) {
                prefs().edit()
                    .putLong(KEY_LAST_DISCONNECTED, System.currentTimeMillis())
                    .apply();
            }
            // A null state is stored as empty, so the next transition check compares strings
            // without a null.
            lastConnectionState = state == null ? "" : state;
            updateNotification(
                "connected".equals(state)
                    ? "爸妈好智能指环已连接"
                    : "正在恢复爸妈好智能指环连接"
            );
        };
}
