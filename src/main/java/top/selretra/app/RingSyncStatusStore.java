/*
 * Persists the state of ring health sync cycles in a private SharedPreferences file, so other code
 * can read when an attempt started, how it ended and whether the server has acknowledged its
 * uploads. The methods depend on each other's keys. record and markCycleSuccessful read the source
 * saved by markAttemptStarted to decide whether to also update the separate auto-sync fields.
 * currentCycleAcknowledged reads the outbox ids saved by markPersisted, and markCycleSuccessful
 * removes them. Writes go through apply, and getters return 0, an empty string or an empty list
 * for any key never written or removed by clear.
 */
package top.selretra.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Static-only holder: the private constructor blocks instances, and all state lives in the
 * preferences file rather than in fields.
 */
final class RingSyncStatusStore {
    /**
     * Same file name as the notification service uses, so both share one store; clear removes only
     * the keys below.
     */
    private static final String PREFS = "selretra_rwfit_ring";
    private static final String KEY_LAST_ATTEMPT = "ring_last_sync_attempt";
    private static final String KEY_LAST_ATTEMPT_SOURCE = "ring_last_sync_attempt_source";
    private static final String KEY_LAST_STATUS = "ring_last_sync_status";
    private static final String KEY_LAST_METRICS = "ring_last_sync_metrics";
    private static final String KEY_LAST_ERROR = "ring_last_sync_error";
    private static final String KEY_LAST_UPLOAD = "ring_last_upload_acknowledged";
    /**
     * Timestamp written by markPersisted once a cycle's data is queued locally; the key string
     * must stay as is to keep reading values already saved.
     */
    private static final String KEY_LAST_COMPLETE = "keep_alive_last_sync";
    private static final String KEY_LAST_DEVICE_SAMPLE = "ring_last_device_sample";
    private static final String KEY_LAST_VITAL_SAMPLE = "ring_last_vital_sample";
    private static final String KEY_LAST_SUCCESSFUL_CYCLE = "ring_last_successful_cycle";
    /**
     * True from markPersisted with a non-empty id list until markCycleSuccessful clears it.
     */
    private static final String KEY_AWAITING_SERVER_CONFIRMATION = "ring_awaiting_server_confirmation";
    /**
     * Comma-joined outbox ids of the cycle still waiting for server acknowledgement.
     */
    private static final String KEY_CURRENT_CYCLE_IDS = "ring_current_cycle_ids";
    private static final String KEY_LAST_AUTO_ATTEMPT = "ring_last_auto_attempt";
    private static final String KEY_LAST_AUTO_RESULT_AT = "ring_last_auto_result_at";
    private static final String KEY_LAST_AUTO_RESULT = "ring_last_auto_result";
    private static final String KEY_LAST_AUTO_METRICS = "ring_last_auto_metrics";

    private RingSyncStatusStore() {
    }

    /**
     * Opens an attempt: stamps its time and source, sets status to syncing and resets the error
     * code to 0, so an earlier failure does not show while this attempt runs.
     */
    static void markAttemptStarted(Context context, String source) {
        if (context == null) return;
        // A null source is saved as unknown, so later comparisons with auto never read null.
        String safeSource = source == null ? "unknown" : source;
        SharedPreferences.Editor editor = prefs(context).edit()
                .putLong(KEY_LAST_ATTEMPT, System.currentTimeMillis())
                .putString(KEY_LAST_ATTEMPT_SOURCE, safeSource)
                .putString(KEY_LAST_STATUS, "syncing")
                .putInt(KEY_LAST_ERROR, 0);
        // Only attempts started with source auto also stamp the auto-specific time and result,
        // keeping auto-sync state readable apart from manual runs.
        if ("auto".equals(safeSource)) {
            editor.putLong(KEY_LAST_AUTO_ATTEMPT, System.currentTimeMillis())
                    .putString(KEY_LAST_AUTO_RESULT, "syncing");
        }
        editor.apply();
    }

    /**
     * Saves one coordinator outcome: a null status is stored as error, and metric types are
     * comma-joined, so [steps, sleep] becomes steps,sleep and a result without data stores an
     * empty string.
     */
    static void record(Context context, RingHealthSyncCoordinator.Result result) {
        if (context == null || result == null) return;
        List<String> types = result.data == null
                ? Collections.emptyList() : result.data.todayMetricTypes();
        SharedPreferences prefs = prefs(context);
        SharedPreferences.Editor editor = prefs.edit()
                .putLong(KEY_LAST_ATTEMPT, System.currentTimeMillis())
                .putString(KEY_LAST_STATUS, result.status == null ? "error" : result.status)
                .putString(KEY_LAST_METRICS, String.join(",", types))
                .putInt(KEY_LAST_ERROR, result.errorCode);
        // Reads the source left by markAttemptStarted, so the auto fields change only if that call
        // ran first; with no saved source the empty default never matches auto.
        String source = prefs.getString(KEY_LAST_ATTEMPT_SOURCE, "");
        if ("auto".equals(source)) {
            editor.putLong(KEY_LAST_AUTO_RESULT_AT, System.currentTimeMillis())
                    .putString(KEY_LAST_AUTO_RESULT, result.status == null ? "error" : result.status)
                    .putString(KEY_LAST_AUTO_METRICS, String.join(",", types));
        }
        if (result.data != null) {
            long now = System.currentTimeMillis();
            long deviceSample = result.data.latestSampleAtMillis();
            long vitalSample = result.data.latestVitalSampleAtMillis();
            // Sample times only move forward and may lie at most five minutes (300000 ms) past
            // now. With now at 1,000,000, a sample at 1,400,000 is dropped, and so is any sample
            // not newer than the stored one.
            if (deviceSample > prefs.getLong(KEY_LAST_DEVICE_SAMPLE, 0)
                    && deviceSample <= now + 5L * 60L * 1000L) {
                editor.putLong(KEY_LAST_DEVICE_SAMPLE, deviceSample);
            }
            // Vital samples get the same forward-only, five-minute limit, tracked separately from
            // device samples.
            if (vitalSample > prefs.getLong(KEY_LAST_VITAL_SAMPLE, 0)
                    && vitalSample <= now + 5L * 60L * 1000L) {
                editor.putLong(KEY_LAST_VITAL_SAMPLE, vitalSample);
            }
        }
        editor.apply();
    }

    static void markPersisted(Context context) {
        markPersisted(context, Collections.emptyList());
    }

    /**
     * Marks the cycle's data as queued locally and sets status complete; the awaiting flag is true
     * only when there are ids to confirm.
     */
    static void markPersisted(Context context, List<String> outboxIds) {
        if (context == null) return;
        SharedPreferences.Editor editor = prefs(context).edit()
                .putLong(KEY_LAST_COMPLETE, System.currentTimeMillis())
                .putString(KEY_LAST_STATUS, "complete")
                .putBoolean(KEY_AWAITING_SERVER_CONFIRMATION, outboxIds != null && !outboxIds.isEmpty());
        // With no ids the stored list is removed rather than saved empty, which makes
        // currentCycleAcknowledged return false afterward.
        if (outboxIds == null || outboxIds.isEmpty()) {
            editor.remove(KEY_CURRENT_CYCLE_IDS);
        } else {
            editor.putString(KEY_CURRENT_CYCLE_IDS, String.join(",", outboxIds));
        }
        editor.apply();
    }

    /**
     * Stamps only the upload time; status, awaiting flag and cycle ids keep their values.
     */
    static void markUploaded(Context context) {
        if (context == null) return;
        prefs(context).edit()
                .putLong(KEY_LAST_UPLOAD, System.currentTimeMillis())
                .apply();
    }

    /**
     * Closes a cycle: success and upload times share one now value, the awaiting flag is cleared
     * and the cycle ids are removed, so currentCycleAcknowledged stays false until markPersisted
     * saves new ids.
     */
    static void markCycleSuccessful(Context context) {
        if (context == null) return;
        long now = System.currentTimeMillis();
        SharedPreferences prefs = prefs(context);
        SharedPreferences.Editor editor = prefs.edit()
                .putLong(KEY_LAST_SUCCESSFUL_CYCLE, now)
                .putLong(KEY_LAST_UPLOAD, now)
                .putBoolean(KEY_AWAITING_SERVER_CONFIRMATION, false)
                .putString(KEY_LAST_STATUS, "complete")
                .remove(KEY_CURRENT_CYCLE_IDS);
        // Auto-started cycles record server_confirmed as their auto result, a value record never
        // writes.
        if ("auto".equals(prefs.getString(KEY_LAST_ATTEMPT_SOURCE, ""))) {
            editor.putLong(KEY_LAST_AUTO_RESULT_AT, now)
                    .putString(KEY_LAST_AUTO_RESULT, "server_confirmed");
        }
        editor.apply();
    }

    static long lastSuccessfulCycleAt(Context context) {
        return prefs(context).getLong(KEY_LAST_SUCCESSFUL_CYCLE, 0);
    }

    static long lastAutoAttemptAt(Context context) {
        return prefs(context).getLong(KEY_LAST_AUTO_ATTEMPT, 0);
    }

    static long lastAutoResultAt(Context context) {
        return prefs(context).getLong(KEY_LAST_AUTO_RESULT_AT, 0);
    }

    static String lastAutoResult(Context context) {
        return prefs(context).getString(KEY_LAST_AUTO_RESULT, "");
    }

    static List<String> lastAutoMetrics(Context context) {
        return splitMetrics(prefs(context).getString(KEY_LAST_AUTO_METRICS, ""));
    }

    static boolean awaitingServerConfirmation(Context context) {
        return prefs(context).getBoolean(KEY_AWAITING_SERVER_CONFIRMATION, false);
    }

    static List<String> currentCycleIds(Context context) {
        return splitMetrics(prefs(context).getString(KEY_CURRENT_CYCLE_IDS, ""));
    }

    /**
     * False when no ids are stored, so an empty cycle never counts as acknowledged; otherwise the
     * outbox decides whether every saved id is acknowledged.
     */
    static boolean currentCycleAcknowledged(Context context) {
        if (context == null) return false;
        List<String> ids = currentCycleIds(context);
        return !ids.isEmpty()
                && HealthUploadOutbox.get(context).allAcknowledged(ids);
    }

    static long lastCompleteAt(Context context) {
        return prefs(context).getLong(KEY_LAST_COMPLETE, 0);
    }

    static long lastDeviceSampleAt(Context context) {
        return prefs(context).getLong(KEY_LAST_DEVICE_SAMPLE, 0);
    }

    static long lastVitalSampleAt(Context context) {
        return prefs(context).getLong(KEY_LAST_VITAL_SAMPLE, 0);
    }

    static long lastAttemptAt(Context context) {
        return prefs(context).getLong(KEY_LAST_ATTEMPT, 0);
    }

    static String lastAttemptSource(Context context) {
        return prefs(context).getString(KEY_LAST_ATTEMPT_SOURCE, "");
    }

    static long lastUploadedAt(Context context) {
        return prefs(context).getLong(KEY_LAST_UPLOAD, 0);
    }

    static String lastStatus(Context context) {
        return prefs(context).getString(KEY_LAST_STATUS, "");
    }

    static int lastError(Context context) {
        return prefs(context).getInt(KEY_LAST_ERROR, 0);
    }

    static List<String> lastMetrics(Context context) {
        return splitMetrics(prefs(context).getString(KEY_LAST_METRICS, ""));
    }

    /**
     * Splits a comma-joined string, trimming each piece and dropping blanks and repeats while
     * keeping first-seen order: " a, b,,a " becomes [a, b]. Blank or null input gives an immutable
     * empty list, and any other input a new mutable one.
     */
    private static List<String> splitMetrics(String value) {
        if (value == null || value.trim().isEmpty()) return Collections.emptyList();
        List<String> metrics = new ArrayList<>();
        for (String metric : value.split(",")) {
            String type = metric == null ? "" : metric.trim();
            if (!type.isEmpty() && !metrics.contains(type)) metrics.add(type);
        }
        return metrics;
    }

    /**
     * Removes every key this class writes but leaves other keys in the same file, such as
     * message_reminder, in place.
     */
    static void clear(Context context) {
        if (context == null) return;
        prefs(context).edit()
                .remove(KEY_LAST_COMPLETE)
                .remove(KEY_LAST_ATTEMPT)
                .remove(KEY_LAST_ATTEMPT_SOURCE)
                .remove(KEY_LAST_STATUS)
                .remove(KEY_LAST_METRICS)
                .remove(KEY_LAST_ERROR)
                .remove(KEY_LAST_UPLOAD)
                .remove(KEY_LAST_DEVICE_SAMPLE)
                .remove(KEY_LAST_VITAL_SAMPLE)
                .remove(KEY_LAST_SUCCESSFUL_CYCLE)
                .remove(KEY_AWAITING_SERVER_CONFIRMATION)
                .remove(KEY_CURRENT_CYCLE_IDS)
                .remove(KEY_LAST_AUTO_ATTEMPT)
                .remove(KEY_LAST_AUTO_RESULT_AT)
                .remove(KEY_LAST_AUTO_RESULT)
                .remove(KEY_LAST_AUTO_METRICS)
                .apply();
    }

    /**
     * Every method resolves the same private file; apply updates the in-memory values at once, so
     * a getter called right after a mark sees the new value before the disk write finishes.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
