/*
 * Background job that drains up to 100 due outbox uploads once and then reports to the ring
 * keep-alive service. If a ring sync was waiting for server confirmation, it reports whether the
 * outbox emptied. Otherwise, leftover pending items go to deferPendingUploads with the last error
 * or retry_scheduled. It returns success every time, so WorkManager's own retry is never
 * requested.
 */
package top.selretra.app;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class HealthOutboxWorker extends Worker {
    public HealthOutboxWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    @Override
    public Result doWork() {
        boolean awaitingConfirmation = RingSyncStatusStore.awaitingServerConfirmation(
            getApplicationContext()
        );
        HealthUploadClient.DrainResult result =
            HealthUploadClient.drain(getApplicationContext(), 100);
        if (awaitingConfirmation) {
            RwFitRingKeepAliveService.onExternalUploadFinished(
                getApplicationContext(),
                result.complete()
            );
        }
        if (result.pending > 0 && !awaitingConfirmation) {
            RwFitRingKeepAliveService.deferPendingUploads(
                getApplicationContext(),
                result.error.isEmpty() ? "retry_scheduled" : result.error
            );
        }
        return Result.success();
    }
}
