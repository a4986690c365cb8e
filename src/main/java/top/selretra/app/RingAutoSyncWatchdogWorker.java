/*
 * Checks in the background, under WorkManager, whether the ring's automatic sync is keeping up. It
 * does nothing when the keep-alive service is disabled and records each wake in the connection
 * diagnostics. Only when sync is overdue does it ask the keep-alive service to run a check.
 */
package top.selretra.app;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public final class RingAutoSyncWatchdogWorker extends Worker {
    public RingAutoSyncWatchdogWorker(@NonNull Context context, @NonNull WorkerParameters parameters) {
        super(context, parameters);
    }

    @NonNull
    @Override
    public Result doWork() {
        final Context context = getApplicationContext();
        if (!RwFitRingKeepAliveService.isEnabled(context)) {
            return Result.success();
        }
        final String kind = getInputData().getString("ring_work_kind");
        // A missing or blank kind is treated as an audit.
        final String workKind = kind == null || kind.trim().isEmpty() ? "audit" : kind;
        final boolean overdue = RwFitRingKeepAliveService.isAutoSyncOverdue(context);
        RingConnectionDiagnostics.get(context).record(
            "auto_sync_system_wake",
            "scheduled",
            "kind=" + workKind + ",overdue=" + overdue);
        if (!overdue) {
            RingConnectionDiagnostics.get(context).record(
                "auto_sync_system_audit_healthy",
                "scheduled",
                "deadline_not_due");
            return Result.success();
        }
        // An audit run schedules another ring wake five minutes out and reports success. A
        // deadline run schedules nothing and returns retry instead, so WorkManager runs it again
        // until a later run finds sync no longer overdue.
        final boolean deadline = "deadline".equals(workKind);
        if (!deadline) {
            BackgroundSyncScheduler.scheduleRingWakeAfter(context, 5 * 60_000L);
        }
        RwFitRingKeepAliveService.requestAutoSyncCheck(
            context,
            deadline ? "workmanager_deadline" : "workmanager_audit");
        return deadline ? Result.retry() : Result.success();
    }
}
