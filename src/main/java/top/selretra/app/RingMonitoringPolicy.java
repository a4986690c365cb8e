/*
 * Sends the stored timed heart-rate, blood-oxygen and HRV monitoring settings to the connected
 * ring and remembers when that succeeded. savePreferences stores the settings in shared
 * preferences; applyIfNeeded skips work when the same device and connection generation already got
 * the current policy version within 24 hours, and otherwise claims the exclusive BLE operation and
 * starts an ApplySession. The session sends the three commands one at a time on the main thread,
 * advancing on each SDK success acknowledgment, and its finish records success or failure,
 * releases the BLE operation and clears the static APPLYING flag.
 */
package top.selretra.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.example.blesdk.DHBleSdk;
import com.example.blesdk.bean.function.DrinkReminderBean;
import com.example.blesdk.ble.bean.BleDevice;
import com.example.blesdk.callback.status.CommonStatusCallback;

import java.util.concurrent.atomic.AtomicBoolean;

final class RingMonitoringPolicy {
    private static final String BLE_OPERATION_OWNER = "monitoring_policy";

    private static final String PREFS = "selretra_rwfit_ring";
    private static final String KEY_VERSION = "monitoring_policy_version";
    private static final String KEY_DEVICE = "monitoring_policy_device";
    private static final String KEY_APPLIED_AT = "monitoring_policy_applied_at";
    private static final String KEY_HEART_ENABLED = "monitoring_heart_enabled";
    private static final String KEY_HEART_INTERVAL = "monitoring_heart_interval";
    private static final String KEY_OXYGEN_ENABLED = "monitoring_oxygen_enabled";
    private static final String KEY_OXYGEN_INTERVAL = "monitoring_oxygen_interval";
    private static final String KEY_HRV_ENABLED = "monitoring_hrv_enabled";
    private static final String KEY_HRV_INTERVAL = "monitoring_hrv_interval";
    /**
     * Raising POLICY_VERSION makes every stored application mismatch, so each device is sent the
     * policy again.
     */
    private static final int POLICY_VERSION = 1;
    private static final long REAPPLY_AFTER_MS = 24L * 60L * 60L * 1000L;

    private static final AtomicBoolean APPLYING = new AtomicBoolean(false);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * These markers live only in memory, so after a process start the first call always resends:
     * the empty device never matches a non-empty MAC.
     */
    private static volatile String appliedConnectionDevice = "";
    private static volatile long appliedConnectionGeneration = -1L;

    /**
     * Intervals are clamped to 5..240 before storing, e.g. 2 becomes 5 and 300 becomes 240;
     * zeroing the applied time makes the next applyIfNeeded resend.
     */
    static void savePreferences(Context context, boolean heartEnabled, int heartInterval, boolean oxygenEnabled, int oxygenInterval, boolean hrvEnabled, int hrvInterval) {
        prefs(context).edit()
                .putBoolean(KEY_HEART_ENABLED, heartEnabled)
                .putInt(KEY_HEART_INTERVAL, bounded(heartInterval, 5, 240))
                .putBoolean(KEY_OXYGEN_ENABLED, oxygenEnabled)
                .putInt(KEY_OXYGEN_INTERVAL, bounded(oxygenInterval, 5, 240))
                .putBoolean(KEY_HRV_ENABLED, hrvEnabled)
                .putInt(KEY_HRV_INTERVAL, bounded(hrvInterval, 5, 240))
                .putLong(KEY_APPLIED_AT, 0L)
                .apply();
    }

    /**
     * Returns false when nothing could be attempted (ring not ready, no MAC, BLE busy) and true
     * when the policy is current, a session is already running or a new one started; true does not
     * mean the ring accepted it.
     */
    static boolean applyIfNeeded(Context context, RingConnectionManager manager, String reason) {
        if (manager == null || !manager.isReady()) return false;
        BleDevice device = manager.currentDevice();
        String mac = device == null ? "" : safe(device.getBleMac());
        if (mac.isEmpty()) return false;
        SharedPreferences prefs = prefs(context);
        long appliedAt = prefs.getLong(KEY_APPLIED_AT, 0L);
        long generation = manager.connectionGeneration();
        // All six conditions must hold; a reconnect changes the generation, so the policy is sent
        // on each new connection even within 24 hours.
        boolean applied = prefs.getInt(KEY_VERSION, 0) == POLICY_VERSION
                && mac.equalsIgnoreCase(prefs.getString(KEY_DEVICE, ""))
                && mac.equalsIgnoreCase(appliedConnectionDevice)
                && appliedConnectionGeneration == generation
                && appliedAt > 0L
                && System.currentTimeMillis() - appliedAt < REAPPLY_AFTER_MS;
        if (applied) return true;

        // Without saved values all three are enabled, heart rate every 30 and oxygen and HRV every
        // 60.
        boolean heartEnabled = prefs.getBoolean(KEY_HEART_ENABLED, true);
        int heartInterval = prefs.getInt(KEY_HEART_INTERVAL, 30);
        boolean oxygenEnabled = prefs.getBoolean(KEY_OXYGEN_ENABLED, true);
        int oxygenInterval = prefs.getInt(KEY_OXYGEN_INTERVAL, 60);
        boolean hrvEnabled = prefs.getBoolean(KEY_HRV_ENABLED, true);
        int hrvInterval = prefs.getInt(KEY_HRV_INTERVAL, 60);

        // A running session makes this report true without starting another; if the BLE claim
        // fails the flag is cleared so a later call can retry.
        if (!APPLYING.compareAndSet(false, true)) return true;
        if (!manager.beginExclusiveBleOperation(BLE_OPERATION_OWNER)) {
            APPLYING.set(false);
            return false;
        }
        // Commands run in this order, each only after the previous one was acknowledged.
        Runnable[] commands = new Runnable[] {
                () -> DHBleSdk.INSTANCE.setTimedHeartRateJL(setting(heartEnabled, heartInterval)),
                () -> DHBleSdk.INSTANCE.setTimedBloodOxygenJL(setting(oxygenEnabled, oxygenInterval)),
                () -> DHBleSdk.INSTANCE.setTimedHRVJL(setting(hrvEnabled, hrvInterval))
        };
        new ApplySession(context, manager, prefs, mac, generation, reason, commands).start();
        return true;
    }

    /**
     * One attempt to send the commands: a single 10 s timeout covers the whole sequence, and
     * finished lets finish run once, whichever of success, failure, timeout or start error comes
     * first.
     */
    private static final class ApplySession {
        private static final long TIMEOUT_MS = 10_000L;
        private final Context context;
        private final RingConnectionManager manager;
        private final SharedPreferences prefs;
        private final String mac;
        private final long generation;
        private final String reason;
        private final Runnable[] commands;
        private final AtomicBoolean finished = new AtomicBoolean(false);
        /**
         * Index of the command awaiting acknowledgment; changed only on the main thread.
         */
        private int index;
        private final Runnable timeout = () -> finish(false, "timeout");
        private final CommonStatusCallback callback = new CommonStatusCallback() {
            // Each success moves to the next command after a 180 ms pause, and the last one
            // completes the session; a success arriving after finish is ignored.
            @Override public void onSuccess(int command) {
                MAIN.post(() -> {
                    if (finished.get()) return;
                    index++;
                    if (index >= commands.length) {
                        finish(true, "acknowledged");
                    } else {
                        MAIN.postDelayed(() -> sendCurrent(), 180L);
                    }
                });
            }
            // Any failure ends the session, with the command and error code in the phase.
            @Override public void onFail(int command, int error) {
                MAIN.post(() -> finish(false, "sdk_error:" + command + ":" + error));
            }
        };

        ApplySession(Context context, RingConnectionManager manager, SharedPreferences prefs, String mac, long generation, String reason, Runnable[] commands) {
            this.context = context;
            this.manager = manager;
            this.prefs = prefs;
            this.mac = mac;
            this.generation = generation;
            this.reason = reason;
            this.commands = commands;
        }

        /**
         * The status callback is subscribed and the timeout armed before the first command is
         * sent; an exception here ends the session with start_error.
         */
        void start() {
            try {
                DHBleSdk.INSTANCE.subscribeStatus(callback);
                MAIN.postDelayed(timeout, TIMEOUT_MS);
                sendCurrent();
            } catch (RuntimeException e) {
                SelretraCrashLogger.record(context, "rwfit-monitoring-policy:" + reason, e);
                finish(false, "start_error");
            }
        }

        private void sendCurrent() {
            if (finished.get()) return;
            // Each step rechecks the connection; a changed generation means a reconnect since
            // applyIfNeeded, and the session ends with connection_changed.
            if (!manager.isReady() || manager.connectionGeneration() != generation) {
                finish(false, "connection_changed");
                return;
            }
            try {
                commands[index].run();
            } catch (RuntimeException e) {
                SelretraCrashLogger.record(context, "rwfit-monitoring-policy:" + reason, e);
                finish(false, "command_error:" + index);
            }
        }

        private void finish(boolean success, String phase) {
            if (!finished.compareAndSet(false, true)) return;
            MAIN.removeCallbacks(timeout);
            try {
                DHBleSdk.INSTANCE.dispose(callback);
            } catch (RuntimeException ignored) {}
            // Success is persisted only if the same connection is still up; otherwise the applied
            // time is zeroed so the next applyIfNeeded tries again.
            if (success && manager.isReady() && manager.connectionGeneration() == generation) {
                prefs.edit()
                        .putInt(KEY_VERSION, POLICY_VERSION)
                        .putString(KEY_DEVICE, mac)
                        .putLong(KEY_APPLIED_AT, System.currentTimeMillis())
                        .apply();
                appliedConnectionDevice = mac;
                appliedConnectionGeneration = generation;
                RingConnectionDiagnostics.get(context).record("monitoring_policy_applied", manager.phase(), reason);
            } else {
                prefs.edit().putLong(KEY_APPLIED_AT, 0L).apply();
                RingConnectionDiagnostics.get(context).record("monitoring_policy_failed", manager.phase(), reason + "," + phase);
            }
            // The BLE operation and APPLYING are released on every path, after the outcome is
            // recorded.
            manager.endExclusiveBleOperation(BLE_OPERATION_OWNER);
            APPLYING.set(false);
        }
    }

    /**
     * Builds the SDK bean for one timed measurement with a window of 00:00 to 23:59, a repeat
     * array of seven 1 entries and the interval, clamped to 5..240, as remind duration.
     */
    private static DrinkReminderBean setting(boolean enabled, int interval) {
        DrinkReminderBean value = new DrinkReminderBean();
        value.setOpen(enabled); value.setStartHour(0); value.setStartMin(0); value.setEndHour(23); value.setEndMin(59);
        value.setRemindDuration(bounded(interval, 5, 240)); value.setRepeatModel(new int[] { 1, 1, 1, 1, 1, 1, 1 });
        return value;
    }

    private static SharedPreferences prefs(Context context) { return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE); }
    /**
     * Clamps value into min..max, e.g. bounded(2, 5, 240) gives 5.
     */
    private static int bounded(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }
    /**
     * Null becomes empty and other values are trimmed, so a blank MAC counts as missing.
     */
    private static String safe(String value) { return value == null ? "" : value.trim(); }

    private RingMonitoringPolicy() {}
}
