/*
 * Keeps a process-wide, preferences-backed record of ring connection health: counters, latest
 * timestamps and reasons, and a rolling log of recent events. Callers fetch the singleton and call
 * the mark and set methods as things happen, record appends an event, and snapshot reads
 * everything back as JSON with a plain-text export. Free text passes through sanitize, which masks
 * device-address and phone-number patterns and caps the length before storage. All state sits in
 * one preferences file, so clear wipes counters and events together.
 */
package top.selretra.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class RingConnectionDiagnostics {
    private static final String PREFS = "selretra_ring_connection_diagnostics";
    private static final String KEY_EVENTS = "events";
    /**
     * Cap on stored events; when a new one arrives past the cap, the oldest are dropped.
     */
    private static final int MAX_EVENTS = 80;

    /**
     * Volatile so that the unlocked first check in get sees a fully built instance.
     */
    private static volatile RingConnectionDiagnostics instance;
    private final SharedPreferences preferences;

    /**
     * Double-checked locking; the application context is kept so the singleton holds no
     * shorter-lived context.
     */
    static RingConnectionDiagnostics get(Context context) {
        if (instance != null) return instance;
        synchronized (RingConnectionDiagnostics.class) {
            if (instance == null) {
                instance = new RingConnectionDiagnostics(context.getApplicationContext());
            }
        }
        return instance;
    }

    private RingConnectionDiagnostics(Context context) {
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The whole array is read, extended and rewritten under the instance lock, so concurrent calls
     * do not lose events. With 80 stored plus the new one there are 81, so the copy loop starts at
     * index 1 and keeps the newest 80. Any exception drops the event silently.
     */
    synchronized void record(String event, String state, String detail) {
        long now = System.currentTimeMillis();
        JSONArray events = readEvents();
        JSONObject item = new JSONObject();
        try {
            item.put("at", now);
            item.put("event", sanitize(event));
            item.put("state", sanitize(state));
            item.put("detail", sanitize(detail));
            events.put(item);
            JSONArray trimmed = new JSONArray();
            for (int i = Math.max(0, events.length() - MAX_EVENTS); i < events.length(); i++) {
                trimmed.put(events.optJSONObject(i));
            }
            preferences.edit().putString(KEY_EVENTS, trimmed.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * The count persists in preferences, so it grows across process restarts by one on each call.
     */
    void markSdkInitialized() {
        long now = System.currentTimeMillis();
        int count = preferences.getInt("sdk_init_count", 0) + 1;
        preferences.edit()
                .putInt("sdk_init_count", count)
                .putLong("sdk_initialized_at", now)
                .apply();
        record("sdk_initialized", "initializing", "count=" + count);
    }

    /**
     * Stores the state without logging an event; later events are tagged with this stored state.
     */
    void setRuntimeState(String state, boolean foreground, boolean serviceRunning) {
        preferences.edit()
                .putString("state", sanitize(state))
                .putBoolean("app_foreground", foreground)
                .putBoolean("service_running", serviceRunning)
                .apply();
    }

    /**
     * The event is tagged with whatever state was last stored.
     */
    void setAppForeground(boolean foreground) {
        preferences.edit().putBoolean("app_foreground", foreground).apply();
        record(foreground ? "app_foreground" : "app_background", currentState(), "");
    }

    void setServiceRunning(boolean running) {
        preferences.edit().putBoolean("service_running", running).apply();
        record(running ? "service_started" : "service_stopped", currentState(), "");
    }

    void markDirectConnectAttempt() {
        increment("direct_connect_attempts");
    }

    void markScanFallback() {
        increment("scan_fallbacks");
    }

    /**
     * The delay is stored as given, without clamping.
     */
    void markReconnectScheduled(long delayMs) {
        increment("reconnect_schedules");
        preferences.edit().putLong("next_reconnect_delay_ms", delayMs).apply();
    }

    /**
     * Clearing last_failure makes exports show no failure after a success, while last_failure_at
     * is kept.
     */
    void markConnected(long durationMs) {
        preferences.edit()
                .putLong("last_connected_at", System.currentTimeMillis())
                .putLong("last_connect_duration_ms", Math.max(0L, durationMs))
                .putString("last_failure", "")
                .apply();
    }

    void markDisconnected(String reason) {
        preferences.edit()
                .putLong("last_disconnected_at", System.currentTimeMillis())
                .putString("last_disconnect_reason", sanitize(reason))
                .apply();
    }

    /**
     * Shares last_connect_duration_ms with markConnected, so it holds whichever outcome came last;
     * negative durations are stored as 0.
     */
    void markFailure(String reason, long durationMs) {
        preferences.edit()
                .putLong("last_failure_at", System.currentTimeMillis())
                .putString("last_failure", sanitize(reason))
                .putLong("last_connect_duration_ms", Math.max(0L, durationMs))
                .apply();
    }

    void markSyncProgress(int progress) {
        // Clamped to 0..100, so 130 is stored as 100 and -5 as 0.
        preferences.edit().putInt("last_sync_progress", Math.max(0, Math.min(100, progress))).apply();
    }

    void markSyncFinished(String status, long durationMs) {
        preferences.edit()
                .putLong("last_sync_at", System.currentTimeMillis())
                .putLong("last_sync_duration_ms", Math.max(0L, durationMs))
                .putString("last_sync_status", sanitize(status))
                .apply();
        // The raw status goes in here, but record sanitizes the detail before storing it.
        record("batch_sync_finished", currentState(), status + ",durationMs=" + Math.max(0L, durationMs));
    }

    /**
     * The export text is built from the object filled so far; if any put throws, later keys and
     * the export are missing.
     */
    synchronized JSONObject snapshot() {
        JSONObject out = new JSONObject();
        try {
            out.put("state", currentState());
            out.put("sdkInitCount", preferences.getInt("sdk_init_count", 0));
            out.put("sdkInitializedAt", preferences.getLong("sdk_initialized_at", 0L));
            out.put("appForeground", preferences.getBoolean("app_foreground", false));
            out.put("serviceRunning", preferences.getBoolean("service_running", false));
            out.put("lastConnectedAt", preferences.getLong("last_connected_at", 0L));
            out.put("lastDisconnectedAt", preferences.getLong("last_disconnected_at", 0L));
            out.put("lastDisconnectReason", preferences.getString("last_disconnect_reason", ""));
            out.put("lastFailureAt", preferences.getLong("last_failure_at", 0L));
            out.put("lastFailure", preferences.getString("last_failure", ""));
            out.put("lastConnectDurationMs", preferences.getLong("last_connect_duration_ms", 0L));
            out.put("directConnectAttempts", preferences.getInt("direct_connect_attempts", 0));
            out.put("scanFallbacks", preferences.getInt("scan_fallbacks", 0));
            out.put("reconnectSchedules", preferences.getInt("reconnect_schedules", 0));
            out.put("nextReconnectDelayMs", preferences.getLong("next_reconnect_delay_ms", 0L));
            out.put("lastSyncAt", preferences.getLong("last_sync_at", 0L));
            out.put("lastSyncDurationMs", preferences.getLong("last_sync_duration_ms", 0L));
            out.put("lastSyncStatus", preferences.getString("last_sync_status", ""));
            out.put("lastSyncProgress", preferences.getInt("last_sync_progress", 0));
            out.put("events", readEvents());
            out.put("privacy", "No contacts, call logs, phone numbers, raw MAC addresses, or health values are recorded.");
            out.put("exportText", exportText(out));
        } catch (Exception ignored) {
        }
        return out;
    }

    synchronized void clear() {
        preferences.edit().clear().apply();
    }

    /**
     * Locks on the same instance as record and snapshot, so the read and increment stay atomic
     * among these methods.
     */
    private void increment(String key) {
        synchronized (this) {
            preferences.edit().putInt(key, preferences.getInt(key, 0) + 1).apply();
        }
    }

    /**
     * "unknown" until setRuntimeState has stored a state.
     */
    private String currentState() {
        return preferences.getString("state", "unknown");
    }

    /**
     * Unparseable stored text yields an empty array, which the next record call then overwrites.
     */
    private JSONArray readEvents() {
        try {
            return new JSONArray(preferences.getString(KEY_EVENTS, "[]"));
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    /**
     * Emits a subset of fields, one key=value per line, then each event as "at | event | state |
     * detail"; missing values print as 0, false or empty through the opt getters.
     */
    private String exportText(JSONObject snapshot) {
        StringBuilder out = new StringBuilder();
        out.append("Selretra ring connection diagnostics\n");
        out.append("state=").append(snapshot.optString("state")).append('\n');
        out.append("sdkInitCount=").append(snapshot.optInt("sdkInitCount")).append('\n');
        out.append("appForeground=").append(snapshot.optBoolean("appForeground")).append('\n');
        out.append("serviceRunning=").append(snapshot.optBoolean("serviceRunning")).append('\n');
        out.append("lastConnectedAt=").append(snapshot.optLong("lastConnectedAt")).append('\n');
        out.append("lastDisconnectedAt=").append(snapshot.optLong("lastDisconnectedAt")).append('\n');
        out.append("lastFailure=").append(snapshot.optString("lastFailure")).append('\n');
        out.append("lastConnectDurationMs=").append(snapshot.optLong("lastConnectDurationMs")).append('\n');
        out.append("directConnectAttempts=").append(snapshot.optInt("directConnectAttempts")).append('\n');
        out.append("scanFallbacks=").append(snapshot.optInt("scanFallbacks")).append('\n');
        out.append("lastSyncStatus=").append(snapshot.optString("lastSyncStatus")).append('\n');
        out.append("lastSyncDurationMs=").append(snapshot.optLong("lastSyncDurationMs")).append('\n');
        JSONArray events = snapshot.optJSONArray("events");
        if (events != null) {
            out.append("events:\n");
            for (int i = 0; i < events.length(); i++) {
                JSONObject event = events.optJSONObject(i);
                if (event == null) continue;
                out.append(String.format(Locale.ROOT, "%d | %s | %s | %s\n",
                        event.optLong("at"), event.optString("event"),
                        event.optString("state"), event.optString("detail")));
            }
        }
        return out.toString();
    }

    /**
     * Replaces six colon-separated hex pairs with [device], and 11-digit runs starting with 1 that
     * touch no other digit with [phone]. It then turns CR, LF and tab runs into a space, trims,
     * and cuts to 180 characters. Masking runs before the cut, so a full pattern is replaced
     * before any truncation.
     */
    private static String sanitize(String value) {
        String safe = String.valueOf(value == null ? "" : value)
                .replaceAll("(?i)([0-9a-f]{2}:){5}[0-9a-f]{2}", "[device]")
                .replaceAll("(?<!\\d)1\\d{10}(?!\\d)", "[phone]")
                .replaceAll("[\\r\\n\\t]+", " ")
                .trim();
        return safe.length() <= 180 ? safe : safe.substring(0, 180);
    }
}
