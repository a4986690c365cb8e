/*
 * Sends queued health uploads from HealthUploadOutbox to the server using background credentials,
 * one POST per item, and marks each item acknowledged, retried or blocked. drain runs under one
 * shared lock. It finds a token, assigns unowned items to the current user, reconciles items the
 * server has already acknowledged, then works through due batches. The loop stops at the limit, at
 * an empty batch, or at a failure that ends the run. DrainResult reports what was tried and what
 * remains, so callers can decide on more work.
 */
package top.selretra.app;

import android.content.Context;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class HealthUploadClient {
    /**
     * All drains in the process share this lock, so only one runs at a time.
     */
    private static final Object DRAIN_LOCK = new Object();

    /**
     * pending and blocked are the counts left in the outbox for the user after the run, not counts
     * for this run alone.
     */
    static final class DrainResult {
        final int attempted;
        final int acknowledged;
        final int pending;
        final int blocked;
        final String error;

        DrainResult(int attempted, int acknowledged, int pending, int blocked, String error) {
            this.attempted = attempted;
            this.acknowledged = acknowledged;
            this.pending = pending;
            this.blocked = blocked;
            this.error = error != null ? error : "";
        }

        /**
         * Blocked items do not prevent completion; only pending ones do.
         */
        boolean complete() {
            return pending == 0;
        }
    }

    private HealthUploadClient() {}

    static DrainResult drain(Context context, int maxItems) {
        return drain(context, maxItems, false);
    }

    /**
     * When cloudStateRecovered is true, the user's pending items are reset to be due now before
     * sending starts.
     */
    static DrainResult drain(Context context, int maxItems, boolean cloudStateRecovered) {
        synchronized (DRAIN_LOCK) {
            return drainLocked(context, maxItems, cloudStateRecovered);
        }
    }

    private static DrainResult drainLocked(
        Context context,
        int maxItems,
        boolean cloudStateRecovered
    ) {
        Context app = context.getApplicationContext();
        String accessToken = BackgroundCredentialStore.validAccessToken(app);
        // The token is read again only after a foreground session was recovered.
        if (accessToken.isEmpty()
            && BackgroundCredentialStore.recoverFromForegroundSession(app)) {
            accessToken = BackgroundCredentialStore.validAccessToken(app);
        }
        String userId = BackgroundCredentialStore.subject(app);
        // Without a token or a subject nothing is sent. Counts come from the user's items, or from
        // the unassigned pool when there is no subject.
        if (accessToken.isEmpty() || userId.isEmpty()) {
            String pendingUserId = userId.isEmpty() ? HealthUploadOutbox.UNASSIGNED_OWNER : userId;
            int pending = HealthUploadOutbox.get(app).pendingCount(pendingUserId);
            int blocked = HealthUploadOutbox.get(app).blockedCount(pendingUserId);
            return new DrainResult(0, 0, pending, blocked, "background_auth_unavailable");
        }

        HealthUploadOutbox outbox = HealthUploadOutbox.get(app);
        // Unowned items are assigned first, so items queued before sign-in are sent and counted.
        HealthUploadOutbox.assignUnowned(app, userId);
        // The sync-state GET is made only when something is pending.
        if (outbox.pendingCount(userId) > 0) {
            reconcileServerAcks(app, outbox, userId);
        }
        if (cloudStateRecovered) {
            outbox.resetPendingNow(userId);
        }
        // maxItems 100 stays 100, 0 becomes 1, and 500 becomes 200. Each batch asks only for the
        // attempts still left.
        int limit = Math.max(1, Math.min(200, maxItems));
        int attempted = 0;
        int acknowledged = 0;
        String error = "";
        boolean retryHandoff = false;
        while (!retryHandoff && attempted < limit) {
            List<HealthUploadOutbox.Item> batch = outbox.due(userId, limit - attempted);
            if (batch.isEmpty()) {
                break;
            }
            for (HealthUploadOutbox.Item item : batch) {
                attempted += 1;
                BackgroundApiClient.Response response = BackgroundApiClient.request(
                    app,
                    "POST",
                    item.endpoint,
                    item.payload,
                    item.id
                );
                if (response.successful()) {
                    String cursor = "";
                    try {
                        JSONObject body = new JSONObject(response.body);
                        JSONObject ack = body.optJSONObject("ack");
                        String ackIdempotencyKey = ack != null
                            ? ack.optString("idempotencyKey")
                            : "";
                        // An ack that names a different idempotency key is not accepted. On the
                        // third attempt the item is blocked; for example, attempts 2 plus 1
                        // reaches 3. Earlier attempts retry and set error.
                        if (ack != null
                            && !ackIdempotencyKey.isEmpty()
                            && !item.id.equals(ackIdempotencyKey)) {
                            if (item.attempts + 1 >= 3) {
                                outbox.markBlocked(item, "ack_id_mismatch");
                            } else {
                                outbox.markRetry(item, "ack_id_mismatch");
                                error = "ack_id_mismatch";
                            }
                            continue;
                        }
                        // A response without an ack, or an unparsable one, is still acknowledged,
                        // with an empty cursor.
                        if (ack != null) {
                            cursor = ack.optString("cursor");
                        }
                    } catch (Exception ignored) {
                        // Empty or non-JSON success bodies still count as acknowledged.
                    }
                    outbox.markAcknowledged(item.id, cursor);
                    RingSyncStatusStore.markUploaded(app);
                    acknowledged += 1;
                } else {
                    String failure = response.error.isEmpty() ? "upload_failed" : response.error;
                    // Permanent 4xx codes block at once. A 5xx response blocks when attempts plus
                    // 1 reaches 12, and any other code retries without a cap.
                    if (isPermanentClientFailure(response.code)
                        || response.code >= 500 && item.attempts + 1 >= 12) {
                        outbox.markBlocked(item, failure);
                        continue;
                    }
                    outbox.markRetry(item, failure);
                    error = failure;
                    // Network failure (code 0), auth errors, timeouts and rate limiting end the
                    // run after this item is marked for retry. The rest of the batch is left for a
                    // later drain.
                    if (response.code == 0
                        || response.code == 401
                        || response.code == 403
                        || response.code == 408
                        || response.code == 429) {
                        retryHandoff = true;
                        break;
                    }
                }
            }
        }
        int pending = outbox.pendingCount(userId);
        int blocked = outbox.blockedCount(userId);
        return new DrainResult(attempted, acknowledged, pending, blocked, error);
    }

    /**
     * Asks the server for recent acks and marks matching pending items acknowledged. Any failure
     * or unsuccessful response leaves the outbox as it was.
     */
    private static void reconcileServerAcks(
        Context context,
        HealthUploadOutbox outbox,
        String userId
    ) {
        try {
            BackgroundApiClient.Response response = BackgroundApiClient.request(
                context,
                "GET",
                "/api/activity/sync-state?limit=100",
                null
            );
            if (!response.successful()) {
                return;
            }
            JSONObject body = new JSONObject(response.body);
            JSONObject serverState = body.optJSONObject("serverState");
            JSONArray acks = body.optJSONArray("recentAcks");
            // Acks are read from the top level first, then from serverState.
            if (acks == null && serverState != null) {
                acks = serverState.optJSONArray("recentAcks");
            }
            if (acks == null) {
                return;
            }
            boolean reconciled = false;
            for (int i = 0; i < acks.length(); i += 1) {
                JSONObject ack = acks.optJSONObject(i);
                if (ack == null) {
                    continue;
                }
                if (outbox.markAcknowledgedIfPending(
                    userId,
                    ack.optString("idempotencyKey", ""),
                    ack.optString("cursor", "")
                )) {
                    reconciled = true;
                }
            }
            // markUploaded runs once, only when at least one item matched.
            if (reconciled) {
                RingSyncStatusStore.markUploaded(context);
            }
        } catch (Exception ignored) {
            // Reconciliation failures are ignored; items are still sent and acknowledged one by one.
        }
    }

    /**
     * These codes block an item immediately. 401, 403, 408 and 429 are not in the set, so they
     * lead to a retry.
     */
    static boolean isPermanentClientFailure(int code) {
        return code == 400 || code == 404 || code == 405 || code == 410
            || code == 413 || code == 415 || code == 422;
    }
}
