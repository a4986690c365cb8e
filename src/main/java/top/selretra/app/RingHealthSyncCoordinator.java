/*
 * Runs one whole-ring health data sync at a time and shares its outcome with every caller that
 * asks while it runs. A request reaches startOrJoin on the main thread, which joins the running
 * batch, rejects the request with an immediate error result, or claims the exclusive BLE operation
 * and starts the SDK's all-data sync under a fresh token. SDK data callbacks fill the shared
 * RwFitRingData and the received-type set under the coordinator's monitor, while progress,
 * completion and errors are posted to the main thread. finish is reached by SDK completion, SDK
 * error, cancel, the hard timeout or stale recovery; it releases the SDK callback and the BLE
 * operation, classifies the collected data and delivers one Result to all waiting callbacks.
 */
package top.selretra.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.example.blesdk.DHBleSdk;
import com.example.blesdk.bean.sync.BloodOxySyncBean;
import com.example.blesdk.bean.sync.BloodPressSyncBean;
import com.example.blesdk.bean.sync.BloodSugarSyncBean;
import com.example.blesdk.bean.sync.BodyTempSyncBean;
import com.example.blesdk.bean.sync.BreatheSyncBean;
import com.example.blesdk.bean.sync.HeartRateSyncBean;
import com.example.blesdk.bean.sync.HrvSyncBean;
import com.example.blesdk.bean.sync.MuslimCountSyncBean;
import com.example.blesdk.bean.sync.PressureSyncBean;
import com.example.blesdk.bean.sync.SleepSyncBean;
import com.example.blesdk.bean.sync.StepSyncBean;
import com.example.blesdk.callback.HealthDataSyncCallback;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class RingHealthSyncCoordinator {
    /**
     * Listener for one sync request: onDispatched reports whether the request started a batch,
     * joined one or was rejected, and onComplete carries the result, after which the listener is
     * dropped from the waiting list.
     */
    interface Callback {
        void onProgress(int progress, String phase);
        default void onDispatched(Disposition disposition) {}
        void onComplete(Result result);
    }

    /**
     * Outcome handed to every waiting callback; errorCode is 0 exactly when status is complete,
     * and receivedTypes lists the SDK data categories in order of first arrival.
     */
    static final class Result {
        final RwFitRingData data;
        final String status;
        final String message;
        final int errorCode;
        final int progress;
        final long durationMs;
        final List<String> receivedTypes;

        Result(RwFitRingData data, String status, String message, int errorCode, int progress, long durationMs, List<String> receivedTypes) {
            this.data = data;
            this.status = status;
            this.message = message;
            this.errorCode = errorCode;
            this.progress = progress;
            this.durationMs = durationMs;
            this.receivedTypes = receivedTypes;
        }
    }

    /**
     * STARTED when the request launched a new batch, JOINED when it attached to the running one,
     * REJECTED when a precondition failed before any SDK call.
     */
    enum Disposition { STARTED, JOINED, REJECTED }

    private static final String BLE_OPERATION_OWNER = "health_sync";
    /**
     * Both the timer posted at start and isSyncStale use this limit, so a batch that outlives it
     * is ended by the timer or by the next request that notices it.
     */
    private static final long HARD_SYNC_TIMEOUT_MS = 95_000L;
    /**
     * These two bounds only decide whether a stale vital snapshot is logged: a latest sample more
     * than 5 minutes in the future or more than 100 minutes old.
     */
    private static final long FUTURE_SAMPLE_TOLERANCE_MS = 5L * 60L * 1000L;
    private static final long MAX_VITAL_SAMPLE_AGE_MS = 100L * 60L * 1000L;

    private static volatile RingHealthSyncCoordinator instance;

    /**
     * Lazily creates the single instance with double-checked locking on a volatile field, keeping
     * the application context rather than the caller's context.
     */
    static RingHealthSyncCoordinator get(Context context) {
        RingHealthSyncCoordinator result = instance;
        if (result != null) return result;
        synchronized (RingHealthSyncCoordinator.class) {
            if (instance == null) instance = new RingHealthSyncCoordinator(context.getApplicationContext());
            return instance;
        }
    }

    private final Context context;
    private final RingConnectionManager connectionManager;
    private final RingConnectionDiagnostics diagnostics;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Requests waiting for the current batch or for an immediate rejection; emptied each time a
     * result is delivered.
     */
    private final List<Callback> callbacks = new ArrayList<>();
    /**
     * Categories the SDK delivered during this batch, deduplicated and kept in first-arrival
     * order; guarded by the coordinator monitor because SDK callbacks write it.
     */
    private final Set<String> receivedTypes = new LinkedHashSet<>();
    private RwFitRingData data;
    private HealthDataSyncCallback sdkCallback;
    private volatile boolean syncing;
    private volatile int progress;
    private volatile long startedAt;
    /**
     * Incremented when a batch starts and again when it finishes, so callbacks and timers holding
     * an older token do nothing; e.g. a batch starts with token 3, finish moves it to 4, and the
     * timer still holding 3 returns without effect.
     */
    private int syncToken;
    /**
     * True only between a successful beginExclusiveBleOperation and its release in finish, so the
     * operation is ended once.
     */
    private boolean ownsBleOperation;

    private RingHealthSyncCoordinator(Context context) {
        this.context = context;
        connectionManager = RingConnectionManager.get(context);
        diagnostics = RingConnectionDiagnostics.get(context);
    }

    boolean isSyncing() { return syncing; }

    /**
     * Returns 0 when idle or before startedAt is set; the max guards against the wall clock moving
     * backward.
     */
    long syncElapsedMs() {
        return syncing && startedAt > 0L ? Math.max(0L, System.currentTimeMillis() - startedAt) : 0L;
    }

    boolean isSyncStale() {
        return syncing && syncElapsedMs() >= HARD_SYNC_TIMEOUT_MS;
    }

    /**
     * Ends a batch that has run at least 95 s with code -21 and returns true; finish is passed the
     * current token, so its guard passes.
     */
    boolean recoverStaleIfNeeded(String reason) {
        if (!isSyncStale()) return false;
        diagnostics.record("sync_watchdog_recovered", connectionManager.phase(), "source=" + (reason == null ? "unknown" : reason)
                + ",elapsedMs=" + syncElapsedMs());
        finish(syncToken, "watchdog_recovered", -21);
        return true;
    }

    void sync(Callback callback) {
        runOnMain(() -> startOrJoin(callback));
    }

    /**
     * Ends the running batch with -20 and a reason of cancelled or cancelled:<reason>; does
     * nothing when idle.
     */
    void cancel(String reason) {
        runOnMain(() -> {
            if (!syncing) return;
            finish(syncToken, reason == null ? "cancelled" : "cancelled:" + reason, -20);
        });
    }

    /**
     * The callback is added before the checks so that a rejection delivered by finishImmediately
     * also reaches it; a joining caller at once gets the current progress under the phase
     * joined_batch.
     */
    private void startOrJoin(Callback callback) {
        recoverStaleIfNeeded("new_sync_request");
        if (callback != null) callbacks.add(callback);
        if (syncing) {
            notifyDispatch(callback, Disposition.JOINED);
            notifyOne(callback, progress, "joined_batch");
            return;
        }
        // Rejections use -10 when the ring is not ready, -11 while a realtime measurement runs and
        // -12 when another owner holds the BLE operation.
        if (!connectionManager.isReady()) {
            notifyDispatch(callback, Disposition.REJECTED);
            finishImmediately("error", "Ring is not connected.", -10);
            return;
        }
        if (RwFitRingPlugin.REALTIME_MEASUREMENT_IN_PROGRESS.get()) {
            notifyDispatch(callback, Disposition.REJECTED);
            finishImmediately("error", "Realtime measurement is in progress.", -11);
            return;
        }
        if (!connectionManager.beginExclusiveBleOperation(BLE_OPERATION_OWNER)) {
            notifyDispatch(callback, Disposition.REJECTED);
            finishImmediately("error", "Another ring operation is in progress.", -12);
            return;
        }

        // State is reset only after the BLE operation is held, and data is a fresh container, so
        // rows from an earlier batch never carry over.
        ownsBleOperation = true;
        syncing = true;
        progress = 0;
        startedAt = System.currentTimeMillis();
        data = RwFitRingData.create();
        receivedTypes.clear();
        final int token = ++syncToken;
        diagnostics.markSyncProgress(0);
        diagnostics.record("batch_sync_started", connectionManager.phase(), "syncAllHealthData");
        notifyDispatch(callback, Disposition.STARTED);

        // Every override checks syncing and the captured token, so late deliveries from a finished
        // or replaced batch are dropped.
        sdkCallback = new HealthDataSyncCallback() {
            @Override public void onSyncProgress(int percent) {
                runOnMain(() -> {
                    if (!syncing || token != syncToken) return;
                    // Progress only rises and stays within 0..100: after 40, a report of 30 keeps
                    // 40, and a report of 130 becomes 100.
                    progress = Math.max(progress, Math.max(0, Math.min(100, percent)));
                    diagnostics.markSyncProgress(progress);
                    notifyProgress(progress, "all_health");
                });
            }
            @Override public void onSyncStep(List<StepSyncBean> list) { add("steps", () -> data.addSteps(list)); }
            // Sleep logs its row count and whether today's sleep is valid, and records its type
            // only when at least one row arrived, unlike add, which records the type on any
            // delivery.
            @Override public void onSyncSleep(List<SleepSyncBean> list) {
                synchronized (RingHealthSyncCoordinator.this) {
                    if (!syncing || token != syncToken) return;
                    int count = list == null ? 0 : list.size();
                    data.addSleep(list);
                    if (count > 0) receivedTypes.add("sleep");
                    diagnostics.record("batch_sleep_result", connectionManager.phase(), "rows=" + count + ",todayValid=" + data.hasTodaySleep());
                }
            }
            @Override public void onSyncHr(List<HeartRateSyncBean> list) { add("heart_rate", () -> data.addHeartRate(list)); }
            @Override public void onSyncBo(List<BloodOxySyncBean> list) { add("blood_oxygen", () -> data.addBloodOxygen(list)); }
            @Override public void onSyncHrv(List<HrvSyncBean> list) { add("hrv", () -> data.addHrv(list)); }
            @Override public void onSyncPressure(List<PressureSyncBean> list) { add("pressure", () -> data.addPressure(list)); }
            // These categories are only noted as received; their rows are not stored in data.
            @Override public void onSyncBp(List<BloodPressSyncBean> list) { received("blood_pressure"); }
            @Override public void onSyncTemp(List<BodyTempSyncBean> list) { received("body_temperature"); }
            @Override public void onSyncBloodSugar(List<BloodSugarSyncBean> list) { received("blood_sugar"); }
            @Override public void onSyncBreath(List<BreatheSyncBean> list) { received("breath"); }
            @Override public void onSyncMuslimCount(List<MuslimCountSyncBean> list) { received("counter"); }
            @Override public void onSyncFinish() { runOnMain(() -> finish(token, "finished", 0)); }
            @Override public void onSyncError(int code) { runOnMain(() -> finish(token, "sdk_error", code)); }

            // Stores rows and records the type under the same monitor finish holds while it reads
            // data.
            private void add(String type, Runnable action) {
                synchronized (RingHealthSyncCoordinator.this) {
                    if (!syncing || token != syncToken) return;
                    action.run();
                    receivedTypes.add(type);
                }
            }
            private void received(String type) {
                synchronized (RingHealthSyncCoordinator.this) {
                    if (syncing && token == syncToken) receivedTypes.add(type);
                }
            }
        };

        // If the SDK throws on start, finish with -1 releases the BLE operation and notifies
        // callbacks, and no timer is posted.
        try {
            DHBleSdk.INSTANCE.syncAllHealthData(sdkCallback);
        } catch (RuntimeException e) {
            SelretraCrashLogger.record(context, "rwfit-batch-sync:start", e);
            finish(token, "start_error", -1);
            return;
        }
        // The timer is never removed; once finish has bumped the token, a later firing is ignored.
        main.postDelayed(() -> finish(token, "hard_timeout", -21), HARD_SYNC_TIMEOUT_MS);
    }

    /**
     * The token guard lets this run once per batch; further calls from timers, SDK callbacks or
     * cancel do nothing.
     */
    private void finish(int token, String reason, int errorCode) {
        if (!syncing || token != syncToken) return;
        syncing = false;
        syncToken++;
        // The SDK callback and BLE operation are released before listeners run, so a listener that
        // requests a new sync finds the coordinator idle.
        HealthDataSyncCallback callback = sdkCallback;
        sdkCallback = null;
        if (callback != null) {
            try { DHBleSdk.INSTANCE.removeHealthDataCallBack(callback); } catch (RuntimeException ignored) {}
        }
        if (ownsBleOperation) {
            ownsBleOperation = false;
            connectionManager.endExclusiveBleOperation(BLE_OPERATION_OWNER);
        }
        long duration = Math.max(0L, System.currentTimeMillis() - startedAt);
        boolean anyData;
        boolean usefulToday;
        boolean zeroPlaceholder;
        long latestVitalSampleAt;
        List<String> typesSnapshot;
        synchronized (this) {
            anyData = data != null && data.hasAnyData();
            usefulToday = data != null && data.hasUsefulTodayData();
            zeroPlaceholder = data != null && data.hasTodayZeroStepPlaceholder();
            latestVitalSampleAt = data == null ? 0L : data.latestVitalSampleAtMillis();
            typesSnapshot = new ArrayList<>(receivedTypes);
        }
        long now = System.currentTimeMillis();
        // A latest vital sample 120 minutes old, or 10 minutes in the future, is flagged; 0 means
        // no vital sample and is never flagged, and the flag only adds a diagnostics record.
        boolean staleVitalSnapshot = latestVitalSampleAt > 0L && (latestVitalSampleAt > now + FUTURE_SAMPLE_TOLERANCE_MS || now - latestVitalSampleAt > MAX_VITAL_SAMPLE_AGE_MS);
        String status;
        String message;
        // Only useful data for today counts as success, which also forces progress to 100;
        // otherwise the message tells a zero-step placeholder apart from no useful data.
        if (usefulToday) {
            status = "complete";
            message = "Ring data synchronized. Metrics not returned in this cycle will be checked at the next scheduled sync.";
            progress = 100;
        } else {
            status = "error";
            message = zeroPlaceholder
                    ? "The ring returned only a zero-step placeholder. A retry is required."
                    : "The ring did not return useful health data for today.";
        }
        diagnostics.record("sync_data_classified", usefulToday ? "useful" : zeroPlaceholder ? "zero_step_placeholder" : "empty",
                "anyData=" + anyData + ",todayMetrics=" + String.join(",", data == null ? new ArrayList<>() : data.todayMetricTypes()));
        if (staleVitalSnapshot) {
            diagnostics.record("stale_health_snapshot", "observed", "latestVitalSampleAt=" + latestVitalSampleAt + ",ageMs=" + Math.max(0L, now - latestVitalSampleAt));
        }
        diagnostics.markSyncProgress(progress);
        diagnostics.markSyncFinished(status + ":" + reason, duration);
        // Useful data overrides any error code: a hard timeout (-21) that still collected useful
        // data reports 0, while a normal finish without useful data reports -22.
        int resultCode = usefulToday ? 0 : (errorCode == 0 ? -22 : errorCode);
        Result value = new Result(data, status, message, resultCode, progress, duration, typesSnapshot);
        // Listeners are copied and cleared before being called, so ones added during notification
        // wait for the next batch and a throwing listener does not stop the rest.
        List<Callback> snapshot = new ArrayList<>(callbacks);
        callbacks.clear();
        for (Callback listener : snapshot) {
            try { listener.onComplete(value); } catch (RuntimeException ignored) {}
        }
    }

    /**
     * Delivers a rejection with an empty data container, progress 0 and no duration, without
     * touching batch state.
     */
    private void finishImmediately(String status, String message, int errorCode) {
        Result value = new Result(RwFitRingData.create(), status, message, errorCode, 0, 0L, new ArrayList<>());
        List<Callback> snapshot = new ArrayList<>(callbacks);
        callbacks.clear();
        for (Callback callback : snapshot) {
            try { callback.onComplete(value); } catch (RuntimeException ignored) {}
        }
    }

    private void notifyProgress(int value, String phase) {
        for (Callback callback : new ArrayList<>(callbacks)) notifyOne(callback, value, phase);
    }

    private void notifyDispatch(Callback callback, Disposition disposition) {
        if (callback == null) return;
        try { callback.onDispatched(disposition); } catch (RuntimeException ignored) {}
    }

    private void notifyOne(Callback callback, int value, String phase) {
        if (callback == null) return;
        try { callback.onProgress(value, phase); } catch (RuntimeException ignored) {}
    }

    /**
     * Runs inline when already on the main thread and otherwise posts, so callers cannot assume
     * the action has run when this returns.
     */
    private void runOnMain(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) action.run(); else main.post(action);
    }
}
