/*
 * Owns the one BLE link to a saved ring and moves it through a state machine: unbound,
 * disconnected, direct connect, fallback scan, scanned connect and ready. Public calls and SDK
 * callbacks are posted to the main looper through runOnMain, so nearly all state is changed on
 * that one thread. Each connect attempt, scan and delayed retry captures a token (connectToken,
 * scanToken, delayedEnsureToken); a timeout or callback whose token has since moved is only
 * recorded as stale. The link counts as ready only after the function menu arrives. Failures first
 * let GATT settle, may fall back to a scan for the saved MAC, then retry on a backoff schedule.
 * BLE commands run one at a time from a lock-guarded queue, with a 160 ms gap between them, and an
 * exclusive operation holds that queue back.
 */
package top.selretra.app;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.example.blesdk.DHBleSdk;
import com.example.blesdk.bean.function.SupportMenuBean;
import com.example.blesdk.ble.ScanBleService;
import com.example.blesdk.ble.bean.BleDevice;
import com.example.blesdk.blering.RingBleError;
import com.example.blesdk.blering.RingConnectBleCallback;
import com.example.blesdk.callback.ScanDeviceCallback;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * 指环的唯一 BLE owner：连接状态机、诊断和指令串行化都统一收口到这里。
 */
final class RingConnectionManager {
    /**
     * Preferences file holding the bound ring's fields, its feature flags, the keep_alive_enabled
     * switch, and the battery and firmware keys that clearSavedDevice wipes.
     */
    private static final String PREFS = "selretra_rwfit_ring";
    /**
     * Each direct or scanned attempt posts a timeout this long after it starts; the token it
     * carries turns the timeout into a no-op once the attempt has already ended.
     */
    private static final long CONNECT_TIMEOUT_MS = 18_000L;
    /**
     * A fallback scan is forced to finish after this long by posting onScanFinish; the completed
     * flag makes a second finish harmless.
     */
    private static final long FALLBACK_SCAN_MS = 4_500L;
    /**
     * While ready, runHealthCheck asks the SDK at this interval whether the link is still up.
     */
    private static final long HEALTH_CHECK_MS = 20_000L;
    // 失败后等待一小段时间释放 GATT，再重新 connect。
    private static final long GATT_SETTLE_MS = 750L;
    /**
     * Backoff steps, picked by reconnectIndex and clamped at the last entry, so retries wait 900,
     * 1500, 3000, 8000, 15000, 30000, then 30000 ms from then on; becomeReady and connect() reset
     * the index to 0.
     */
    private static final long[] RECONNECT_DELAYS_MS = {
            900L, 1_500L, 3_000L, 8_000L, 15_000L, 30_000L
    };
    /**
     * Once 16 commands are waiting, enqueueBleCommand refuses more, returns false and records the
     * drop.
     */
    private static final int MAX_COMMAND_QUEUE = 16;

    /**
     * Pending callbacks wait in connectionCallbacks until completeConnectionCallbacks hands each
     * one a single outcome and clears the list.
     */
    interface ConnectionCallback {
        void onConnected(BleDevice device, SupportMenuBean menu);
        void onFailure(String code, String message);
    }

    /**
     * Results of a manual scan: onComplete gets the devices deduplicated by MAC; onFailure gets
     * BUSY, CONNECTED, SCAN_FAILED or CANCELLED.
     */
    interface ScanCallback {
        void onComplete(List<BleDevice> devices);
        void onFailure(String code, String message);
    }

    /**
     * Called on every changeState; uiState is "unbound", "connected" or "disconnected" and comes
     * from the manager's own state, without asking the SDK.
     */
    interface StateListener {
        void onStateChanged(String uiState, String phase, String reason);
    }

    /**
     * stateName reports these in lower case as the "phase". SCANNING_FALLBACK is also used while a
     * manual scan runs.
     */
    private enum State {
        UNBOUND,
        DISCONNECTED,
        DIRECT_CONNECTING,
        SCANNING_FALLBACK,
        SCANNED_CONNECTING,
        READY
    }

    /**
     * Only DIRECT failures add to directFailureStreak; a failed SCANNED attempt goes straight to
     * the backoff.
     */
    private enum ConnectMode {
        DIRECT,
        SCANNED
    }

    /**
     * Volatile so the unlocked first check in get() sees a fully built instance.
     */
    private static volatile RingConnectionManager instance;

    /**
     * Double-checked lazy creation; the singleton stores the application context rather than the
     * caller's context.
     */
    static RingConnectionManager get(Context context) {
        if (instance != null) return instance;
        synchronized (RingConnectionManager.class) {
            if (instance == null) {
                instance = new RingConnectionManager(context.getApplicationContext());
            }
            return instance;
        }
    }

    private final Context context;
    private final SharedPreferences preferences;
    private final RingConnectionDiagnostics diagnostics;
    /**
     * Every timeout, retry, drain step and posted callback runs on this main-looper handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A plain list: it is only touched from code that runs on the main thread.
     */
    private final List<ConnectionCallback> connectionCallbacks = new ArrayList<>();
    /**
     * Copy-on-write, so changeState can iterate while listeners are added or removed from other
     * threads.
     */
    private final CopyOnWriteArrayList<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    /**
     * Guarded by operationLock together with commandRunning and exclusiveBleOperation.
     */
    private final ArrayDeque<Runnable> commandQueue = new ArrayDeque<>();
    private final Object operationLock = new Object();

    /**
     * True from the moment a command starts until 160 ms after it returns, so the next command
     * cannot start during that gap.
     */
    private boolean commandRunning;
    /**
     * Name of the operation that holds exclusive access; an empty string means no one holds it.
     */
    private String exclusiveBleOperation = "";

    private boolean initialized;
    private boolean initializing;
    private boolean appForeground;
    /**
     * Whether the current or last direct attempt came from the user; a single manual failure is
     * enough to start a fallback scan.
     */
    private boolean manualConnect;
    /**
     * Set by disconnect(); automatic ensure, backoff, failure handling and ready transitions then
     * stop until a manual connect clears it.
     */
    private boolean intentionalDisconnect;
    /**
     * Volatile like state, so isReconnecting reads a current value if it is called off the main
     * thread.
     */
    private volatile boolean reconnectScheduled;

    private volatile State state = State.UNBOUND;
    private ConnectMode activeMode = ConnectMode.DIRECT;
    private BleDevice activeDevice;
    private SupportMenuBean activeMenu;
    /**
     * Wall-clock time before which ensureConnectedOnMain delays a new attempt; 0 once ready.
     */
    private long gattSettleUntil;
    /**
     * SDK failures reported before this time are only recorded. It covers the window in which
     * settleGatt's own disconnect may report a failure.
     */
    private long ignoreFailureUntil;

    /**
     * Bumped on each attempt start and on failure, ready and disconnect; a timeout posted with an
     * older value does nothing.
     */
    private int connectToken;
    /**
     * Same scheme for fallback and manual scans; bumping it makes any scan in flight finish as
     * stale.
     */
    private int scanToken;
    private int reconnectIndex;
    private int directFailureStreak;
    /**
     * Bumping this cancels a pending settle-delayed ensure, whose lambda compares it with the
     * value it captured.
     */
    private int delayedEnsureToken;
    /**
     * Token handed to the shared fallbackScanRunnable, which cannot take arguments; stored when
     * the scan is posted.
     */
    private int pendingFallbackScanToken;
    private long connectStartedAt;

    private String lastReason = "created";
    /**
     * Incremented each time READY is reached, so callers can tell a new link apart from one they
     * saw earlier.
     */
    private long readyGeneration;
    /**
     * MAC of the attempt in flight; empty means matchesActiveAttempt accepts callbacks for any
     * device.
     */
    private String attemptMac = "";
    /**
     * The function menu finishes an attempt only after onRingConnected has set this for that same
     * attempt.
     */
    private boolean gattConnectedForAttempt;
    /**
     * Kept as fields so removeCallbacks can cancel the exact instance that was posted.
     */
    private final Runnable reconnectRunnable = this::runScheduledReconnect;
    private final Runnable healthCheckRunnable = this::runHealthCheck;
    private final Runnable fallbackScanRunnable = this::runPendingFallbackScan;
    /**
     * Every SDK callback hops to the main thread and is checked against the current state and
     * attempt MAC; callbacks from an abandoned attempt are only recorded.
     */
    private final RingConnectBleCallback sdkConnectionCallback = new RingConnectBleCallback() {
        @Override public void onRingConnecting(BleDevice bleDevice) {
            runOnMain(() -> {
                if (!isGattConnecting() || !matchesActiveAttempt(bleDevice)) {
                    diagnostics.record("stale_sdk_connecting", stateName(state), deviceMismatchDetail(bleDevice));
                    return;
                }
                // Stores a copy instead of the SDK's object.
                if (bleDevice != null) activeDevice = copyDevice(bleDevice);
                diagnostics.record("sdk_connecting", stateName(state), modeName());
            });
        }

        @Override public void onRingConnected(BleDevice bleDevice) {
            runOnMain(() -> {
                if (!isGattConnecting() || !matchesActiveAttempt(bleDevice)) {
                    diagnostics.record("stale_gatt_connected", stateName(state),
                            deviceMismatchDetail(bleDevice));
                    return;
                }
                if (bleDevice != null) activeDevice = copyDevice(bleDevice);
                // GATT 已建立只能说明链路建立；要等菜单回调才算 ready。
                gattConnectedForAttempt = true;
                diagnostics.record("gatt_connected", stateName(state), "waiting_for_function_menu");
            });
        }

        @Override public void onRingConnectFailed(BleDevice bleDevice, RingBleError ringBleError) {
            runOnMain(() -> {
                if (!matchesActiveAttempt(bleDevice)) {
                    diagnostics.record("stale_sdk_failure", stateName(state),
                            deviceMismatchDetail(bleDevice));
                    return;
                }
                // A failure counts only while an SDK connect is in flight or the link is ready; in
                // any other state (for example during a scan) it is only recorded.
                if (isGattConnecting() || state == State.READY) {
                    handleSdkFailure(ringBleError == null ? "UNKNOWN" : ringBleError.name());
                    return;
                }
                diagnostics.record("stale_sdk_failure", stateName(state), deviceMismatchDetail(bleDevice));
            });
        }

        @Override public void onRingDidFunctionMenu(BleDevice bleDevice, SupportMenuBean menu) {
            runOnMain(() -> {
                // A menu with no device is treated as belonging to the current device.
                if (state == State.READY
                        && (bleDevice == null || sameDevice(currentDevice(), bleDevice))) {
                    // 即使连接已经 ready 也要刷新功能能力。
                    activeMenu = menu;
                    saveFeatures(menu);
                    diagnostics.record("function_menu_refreshed", stateName(state),
                            menu == null ? "menu=null" : "sleep=" + menu.isSleep());
                    return;
                }
                // A menu that arrives before GATT connected, or in a state with no connect in
                // flight, cannot finish an attempt.
                if (!isGattConnecting() || !gattConnectedForAttempt || !matchesActiveAttempt(bleDevice)) {
                    diagnostics.record("stale_function_menu", stateName(state),
                            deviceMismatchDetail(bleDevice));
                    return;
                }
                // When the callback carries no device, the attempt's own activeDevice is used.
                becomeReady(bleDevice == null ? activeDevice : bleDevice, menu);
            });
        }
    };

    private RingConnectionManager(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        this.diagnostics = RingConnectionDiagnostics.get(context);
        activeDevice = savedDevice();
        // A saved MAC means the ring is bound, so startup goes to DISCONNECTED and not to UNBOUND.
        state = activeDevice == null ? State.UNBOUND : State.DISCONNECTED;
        diagnostics.setRuntimeState(stateName(state), false, false);
        // Runs the SDK init right away on the main thread; from any other thread it is posted.
        runOnMain(this::initializeSdk);
    }

    /**
     * Going to the background does not disconnect; the ring is only told the new app state. Coming
     * to the foreground also tries to connect.
     */
    void setAppForeground(boolean foreground) {
        runOnMain(() -> {
            appForeground = foreground;
            diagnostics.setAppForeground(foreground);
            sendRuntimeAppState("app_visibility_changed");
            if (foreground) {
                ensureConnectedOnMain("app_foreground", false, null);
            }
        });
    }

    void refreshDeviceClockAndState(String source) {
        runOnMain(() -> {
            // Both the clock sync and the app-state message pass through the command queue, so
            // they run 160 ms apart; when not ready, nothing is sent.
            if (initialized && isReady()) {
                enqueueBleCommand("device_clock:" + safeSource(source), () -> {
                    try {
                        DHBleSdk.INSTANCE.setDateJL();
                        diagnostics.record("device_clock_refreshed", stateName(state), safeSource(source));
                    } catch (RuntimeException error) {
                        SelretraCrashLogger.record(context, "rwfit-manager:device-clock", error);
                    }
                });
                sendRuntimeAppState(source);
            }
        });
    }

    private void sendRuntimeAppState(String source) {
        if (initialized && isReady()) {
            // Sent to the ring as 1 while the app is in the foreground, otherwise 2.
            final int value = appForeground ? 1 : 2;
            enqueueBleCommand("app_state:" + safeSource(source), () -> {
                try {
                    DHBleSdk.INSTANCE.appFrontAndBackSwitch(value);
                    diagnostics.record("device_app_state", stateName(state), "value=" + value);
                } catch (RuntimeException error) {
                    SelretraCrashLogger.record(context, "rwfit-manager:app-state", error);
                }
            });
        }
    }

    private static String safeSource(String source) {
        // A null or blank source becomes "unknown", so diagnostic tags are never empty.
        String trimmed = source == null ? "unknown" : source.trim();
        return trimmed.isEmpty() ? "unknown" : trimmed;
    }

    void setServiceRunning(boolean running) {
        // Not posted to the main thread; state is read as it stands at call time.
        diagnostics.setServiceRunning(running);
        diagnostics.setRuntimeState(stateName(state), appForeground, running);
    }

    void addStateListener(StateListener listener) {
        if (listener != null) stateListeners.addIfAbsent(listener);
    }

    void removeStateListener(StateListener listener) {
        if (listener != null) stateListeners.remove(listener);
    }

    String uiState() {
        // Reads preferences on each call; isReady also asks the SDK, unlike
        // uiStateWithoutSdkCheck.
        if (savedDevice() == null) return "unbound";
        if (isReady()) return "connected";
        return "disconnected";
    }

    String phase() {
        return stateName(state);
    }

    String lastReason() {
        return lastReason;
    }

    boolean isReady() {
        // Both must agree: if the SDK reports no link while state is still READY, this returns
        // false until the health check or a failure callback catches up.
        return state == State.READY && safeSdkConnected("is-ready");
    }

    long connectionGeneration() {
        return readyGeneration;
    }

    boolean isConnecting() {
        // Includes SCANNING_FALLBACK, so a manual scan also counts as connecting.
        return state == State.DIRECT_CONNECTING
                || state == State.SCANNING_FALLBACK
                || state == State.SCANNED_CONNECTING;
    }

    private boolean isGattConnecting() {
        // Only the states in which an SDK connect is in flight; scanning states are left out.
        return state == State.DIRECT_CONNECTING || state == State.SCANNED_CONNECTING;
    }

    boolean isReconnecting() {
        return isConnecting() || reconnectScheduled;
    }

    BleDevice currentDevice() {
        BleDevice device = activeDevice != null ? activeDevice : savedDevice();
        // Falls back to the stored device and returns a copy, so callers cannot change manager
        // state through it.
        return device == null ? null : copyDevice(device);
    }

    SupportMenuBean currentMenu() {
        return activeMenu;
    }

    JSONObject diagnosticsSnapshot() {
        // Refreshes the runtime fields first, so the snapshot shows the current phase and service
        // status.
        diagnostics.setRuntimeState(stateName(state), appForeground, RwFitRingKeepAliveService.isRunning());
        return diagnostics.snapshot();
    }

    void clearDiagnostics() {
        diagnostics.clear();
        diagnostics.setRuntimeState(stateName(state), appForeground, RwFitRingKeepAliveService.isRunning());
        diagnostics.record("diagnostics_cleared", stateName(state), "");
    }

    void ensureConnected(String source) {
        // Automatic request: after an intentional disconnect it is only recorded and does nothing.
        runOnMain(() -> ensureConnectedOnMain(source, false, null));
    }

    void connectSaved(ConnectionCallback callback) {
        // Manual request: clears intentionalDisconnect, cuts short a pending backoff, and waits in
        // the queue for the attempt's outcome.
        runOnMain(() -> ensureConnectedOnMain("manual_saved_connect", true, callback));
    }

    /**
     * If a ring is already ready, selecting that same MAC (case-insensitive) calls onConnected at
     * once, and selecting a different one fails with CURRENT_DEVICE_CONNECTED. Otherwise the
     * backoff state is reset and the device is saved before the direct connect starts.
     */
    void connect(BleDevice device, ConnectionCallback callback) {
        runOnMain(() -> {
            if (device == null || safe(device.getBleMac()).isEmpty()) {
                failCallback(callback, "NO_DEVICE", "No connectable ring was selected.");
                return;
            }
            BleDevice current = currentDevice();
            if (isReady()) {
                if (sameDevice(current, device)) {
                    if (callback != null) callback.onConnected(current, activeMenu);
                    return;
                }
                failCallback(callback, "CURRENT_DEVICE_CONNECTED",
                        "Disconnect the current ring before connecting another one.");
                return;
            }
            intentionalDisconnect = false;
            reconnectIndex = 0;
            directFailureStreak = 0;
            reconnectScheduled = false;
            main.removeCallbacks(reconnectRunnable);
            // Cancels any settle-delayed ensure, so it cannot start a second attempt after this
            // one.
            delayedEnsureToken++;
            // Another ring's cached firmware version is not this one's.
            if (!sameDevice(savedDevice(), device)) preferences.edit().remove("firmware_version").apply();
            activeDevice = copyDevice(device);
            saveDevice(activeDevice);
            // Completed later by becomeReady or by a failure path.
            if (callback != null) connectionCallbacks.add(callback);
            // 选择新设备立即覆盖后台重连：an attempt or fallback scan already running is dropped
            // (startDirectConnect voids its timeout and the SDK closes its link).
            scanToken++;
            main.removeCallbacks(fallbackScanRunnable);
            // Also fails any pending manual-scan callback with CANCELLED.
            stopActiveScan("device_selected");
            // manual=true, so a single direct failure already leads to a fallback scan.
            startDirectConnect(activeDevice, true);
        });
    }

    void scanDevices(long timeoutMs, ScanCallback callback) {
        // Clamps the timeout to 2000..12000 ms: 500 becomes 2000 and 30000 becomes 12000.
        runOnMain(() -> startManualScan(Math.max(2_000L, Math.min(12_000L, timeoutMs)), callback));
    }

    void disconnect(boolean forget) {
        // Bumping every token turns pending timeouts, scans and delayed ensures into no-ops;
        // waiting callbacks get CANCELLED before the SDK is told to disconnect.
        runOnMain(() -> {
            intentionalDisconnect = true;
            cancelReconnects();
            main.removeCallbacks(fallbackScanRunnable);
            delayedEnsureToken++;
            connectToken++;
            scanToken++;
            stopActiveScan("disconnect");
            gattConnectedForAttempt = false;
            attemptMac = "";
            // Drops queued commands and releases any exclusive owner, so a later link starts with
            // an empty queue.
            clearBleOperations("disconnect");
            completeConnectionCallbacks(false, "CANCELLED", "Ring connection was cancelled.");
            try {
                if (initialized) DHBleSdk.INSTANCE.disconnect();
            } catch (RuntimeException error) {
                SelretraCrashLogger.record(context, "rwfit-manager:disconnect", error);
            }
            if (forget) {
                // Forgetting also wipes feature flags and battery and firmware data, not only the
                // device fields.
                clearSavedDevice();
                activeDevice = null;
                activeMenu = null;
                changeState(State.UNBOUND, "device_forgotten");
            } else {
                changeState(savedDevice() == null ? State.UNBOUND : State.DISCONNECTED,
                        "manual_disconnect");
            }
            diagnostics.markDisconnected(forget ? "forgotten" : "manual");
        });
    }

    boolean enqueueBleCommand(String name, Runnable command) {
        // Callable off the main thread: the queue is filled under the lock and drained on the main
        // thread. Returns false when not ready or when the queue is full. The wrapper records the
        // result, and a RuntimeException from the command stays inside it.
        if (command == null || !isReady()) return false;
        synchronized (operationLock) {
            if (commandQueue.size() >= MAX_COMMAND_QUEUE) {
                diagnostics.record("ble_command_dropped", stateName(state), safe(name) + ":queue_full");
                return false;
            }
            commandQueue.offer(() -> {
                try {
                    command.run();
                    diagnostics.record("ble_command", stateName(state), name);
                } catch (RuntimeException error) {
                    SelretraCrashLogger.record(context, "rwfit-manager:command:" + name, error);
                    diagnostics.record("ble_command_failed", stateName(state),
                            name + ":" + error.getClass().getSimpleName());
                }
            });
        }
        // Drains inline on the main thread, otherwise posts; drainCommandQueue itself enforces one
        // command at a time.
        if (Looper.myLooper() == Looper.getMainLooper()) drainCommandQueue();
        else main.post(this::drainCommandQueue);
        return true;
    }

    /**
     * 一次只允许一个独占操作；开始时丢弃排队中的指令，结束后再继续处理队列。
     */
    boolean beginExclusiveBleOperation(String name) {
        // Returns false for a blank name, when not ready, when another owner holds it, or during a
        // command or its 160 ms gap; the caller has to retry later.
        String operation = safe(name);
        if (operation.isEmpty() || !isReady()) return false;
        synchronized (operationLock) {
            if (!exclusiveBleOperation.isEmpty() || commandRunning) return false;
            if (!commandQueue.isEmpty()) {
                int dropped = commandQueue.size();
                commandQueue.clear();
                diagnostics.record("ble_commands_deferred_for_priority", stateName(state),
                        operation + ",dropped=" + dropped);
            }
            exclusiveBleOperation = operation;
        }
        diagnostics.record("ble_operation_started", stateName(state), operation);
        return true;
    }

    void endExclusiveBleOperation(String name) {
        // Only releases when the name matches the current owner; a different name leaves the owner
        // in place. The queue is drained either way.
        runOnMain(() -> {
            boolean released;
            String operation = safe(name);
            synchronized (operationLock) {
                if (exclusiveBleOperation.equals(operation)) {
                    exclusiveBleOperation = "";
                    released = true;
                } else {
                    released = false;
                }
            }
            if (released) diagnostics.record("ble_operation_finished", stateName(state), operation);
            drainCommandQueue();
        });
    }

    boolean hasExclusiveBleOperation() {
        synchronized (operationLock) {
            return !exclusiveBleOperation.isEmpty();
        }
    }

    private void initializeSdk() {
        // The flags guard against re-entry; ensureConnectedOnMain calls this when the SDK is not
        // yet up.
        if (initialized || initializing) return;
        initializing = true;
        try {
            DHBleSdk.INSTANCE.initSDK(context);
            // Registers the one connection callback that reports SDK events for every attempt.
            DHBleSdk.INSTANCE.setConnectBleCallback(sdkConnectionCallback);
            initialized = true;
            diagnostics.markSdkInitialized();
            diagnostics.record("connection_callback_registered", stateName(state),
                    "single_process_owner");
            // Connects on startup only when the app is in the foreground or keep-alive is on, the
            // same rule shouldAutoReconnect uses.
            if (appForeground || keepAliveEnabled()) {
                ensureConnectedOnMain("sdk_initialized", false, null);
            }
        } catch (RuntimeException error) {
            SelretraCrashLogger.record(context, "rwfit-manager:init", error);
            diagnostics.record("sdk_init_failed", stateName(state), error.getClass().getSimpleName());
            // A failed init retries after 3 s, and again after each further failure.
            main.postDelayed(this::initializeSdk, 3_000L);
        } finally {
            initializing = false;
        }
    }

    private void ensureConnectedOnMain(String source, boolean manual, ConnectionCallback callback) {
        // Checks run in order: intentional disconnect, SDK init, saved device, Bluetooth,
        // permissions, already ready, already connecting, backoff, GATT settle, then a direct
        // connect. A failure at any step completes every waiting callback, not only this caller's.
        if (intentionalDisconnect && !manual) {
            diagnostics.record("ensure_cancelled", stateName(state), safe(source) + ":intentional_disconnect");
            if (callback != null) {
                callback.onFailure("DISCONNECTED_BY_USER", "Ring was disconnected by the user.");
            }
            return;
        }
        if (manual) intentionalDisconnect = false;
        // Added before the checks so the completeConnectionCallbacks calls below reach it too.
        if (callback != null) connectionCallbacks.add(callback);
        if (!initialized) {
            initializeSdk();
            if (!initialized) {
                completeConnectionCallbacks(false, "SDK_INIT_FAILED", "Ring SDK is not ready.");
                return;
            }
        }
        BleDevice device = savedDevice();
        if (device == null) {
            changeState(State.UNBOUND, "no_saved_device");
            completeConnectionCallbacks(false, "NO_DEVICE", "No ring is bound.");
            return;
        }
        activeDevice = device;
        if (!bluetoothEnabled()) {
            changeState(State.DISCONNECTED, "bluetooth_off");
            completeConnectionCallbacks(false, "BLUETOOTH_OFF", "Bluetooth is off.");
            // Bluetooth off and missing permissions still arm the backoff, so the check repeats
            // later.
            scheduleReconnectIfNeeded();
            return;
        }
        if (!permissionsGranted()) {
            changeState(State.DISCONNECTED, "permission_missing");
            completeConnectionCallbacks(false, "PERMISSION_MISSING",
                    "Bluetooth or location permission is missing.");
            scheduleReconnectIfNeeded();
            return;
        }
        if (isReady()) {
            cancelReconnects();
            completeConnectionCallbacks(true, "", "");
            scheduleHealthCheck();
            return;
        }
        // The callback stays queued and gets the outcome of the attempt already in flight.
        if (isConnecting()) return;
        if (!manual && reconnectScheduled) {
            diagnostics.record("ensure_waiting_for_backoff", stateName(state), source);
            return;
        }
        if (manual && reconnectScheduled) {
            reconnectScheduled = false;
            main.removeCallbacks(reconnectRunnable);
        }
        // Example: a failure at t=1000 sets gattSettleUntil to 1750; an ensure at t=1300 waits 450
        // ms and then reruns with "_after_settle" added to the source. It passes a null callback
        // because this caller's callback is already queued.
        long settleDelay = gattSettleUntil - System.currentTimeMillis();
        if (settleDelay > 0L) {
            int token = ++delayedEnsureToken;
            diagnostics.record("ensure_waiting_for_gatt_settle", stateName(state),
                    "delayMs=" + settleDelay);
            main.postDelayed(() -> {
                if (token == delayedEnsureToken && !intentionalDisconnect) {
                    ensureConnectedOnMain(source + "_after_settle", manual, null);
                }
            }, settleDelay);
            return;
        }
        diagnostics.record("ensure_connected", stateName(state), source);
        startDirectConnect(device, manual);
    }

    /**
     * The attempt fields are set before the SDK call because the SDK callbacks check them.
     */
    private void startDirectConnect(BleDevice device, boolean manual) {
        manualConnect = manual;
        activeMode = ConnectMode.DIRECT;
        activeDevice = copyDevice(device);
        attemptMac = safe(activeDevice == null ? "" : activeDevice.getBleMac());
        gattConnectedForAttempt = false;
        connectStartedAt = System.currentTimeMillis();
        int token = ++connectToken;
        diagnostics.markDirectConnectAttempt();
        changeState(State.DIRECT_CONNECTING, manual
                ? "manual_direct_connect" : "automatic_direct_connect");
        try {
            DHBleSdk.INSTANCE.connectDeviceWithModel(activeDevice);
        } catch (RuntimeException error) {
            SelretraCrashLogger.record(context, "rwfit-manager:direct-connect", error);
            // A start that throws is handled at once with the same token, so the timeout is never
            // posted.
            handleAttemptFailure(token, "START_" + error.getClass().getSimpleName());
            return;
        }
        // If ready, a failure or a disconnect bumps connectToken first, this timeout does nothing.
        main.postDelayed(() -> handleAttemptFailure(token, "DIRECT_TIMEOUT"), CONNECT_TIMEOUT_MS);
    }

    /**
     * Saves the device that the scan found, so later direct connects use its fresh fields.
     * manualConnect and the failure streak are left unchanged.
     */
    private void startScannedConnect(BleDevice device) {
        activeMode = ConnectMode.SCANNED;
        activeDevice = copyDevice(device);
        attemptMac = safe(activeDevice == null ? "" : activeDevice.getBleMac());
        gattConnectedForAttempt = false;
        saveDevice(activeDevice);
        connectStartedAt = System.currentTimeMillis();
        int token = ++connectToken;
        changeState(State.SCANNED_CONNECTING, "scan_fallback_found_device");
        try {
            DHBleSdk.INSTANCE.connectDeviceWithModel(activeDevice);
        } catch (RuntimeException error) {
            SelretraCrashLogger.record(context, "rwfit-manager:scanned-connect", error);
            handleAttemptFailure(token, "SCAN_CONNECT_START_" + error.getClass().getSimpleName());
            return;
        }
        main.postDelayed(() -> handleAttemptFailure(token, "SCAN_CONNECT_TIMEOUT"), CONNECT_TIMEOUT_MS);
    }

    private void handleSdkFailure(String reason) {
        // Failures inside the settle window come from the manager's own disconnect and are only
        // recorded.
        if (intentionalDisconnect) return;
        if (System.currentTimeMillis() < ignoreFailureUntil) {
            diagnostics.record("sdk_failure_ignored", stateName(state), reason);
            return;
        }
        // During a connect, the failure goes to the current attempt's token.
        if (isGattConnecting()) {
            handleAttemptFailure(connectToken, reason);
        } else if (state == State.READY || savedDevice() != null) {
            // The health check belongs to the lost link; left pending it would cut the reconnect short.
            main.removeCallbacks(healthCheckRunnable);
            diagnostics.markDisconnected(reason);
            changeState(State.DISCONNECTED, reason);
            scheduleReconnectIfNeeded();
        }
    }

    /**
     * The token check makes a timeout and an SDK failure for the same attempt count only once. An
     * automatic direct attempt that fails once goes to the backoff; a second failure in a row, or
     * any manual failure, starts a fallback scan instead.
     */
    private void handleAttemptFailure(int token, String reason) {
        if (token != connectToken || !isGattConnecting()) return;
        // Bumping both tokens cancels this attempt's other pending timeout and any delayed ensure.
        connectToken++;
        delayedEnsureToken++;
        long elapsed = Math.max(0L, System.currentTimeMillis() - connectStartedAt);
        diagnostics.markFailure(reason, elapsed);
        diagnostics.record("connect_failed", stateName(state), reason + ",durationMs=" + elapsed);
        ConnectMode failedMode = activeMode;
        boolean failedManual = manualConnect;
        gattConnectedForAttempt = false;
        changeState(State.DISCONNECTED, reason);
        // Disconnects the SDK and opens a window of at least 750 ms before the next connect.
        settleGatt("attempt_failed:" + reason);
        if (failedMode == ConnectMode.DIRECT) {
            directFailureStreak++;
            if (failedManual || directFailureStreak >= 2) {
                prepareFallbackScan();
                return;
            }
        }
        // Only reached without a fallback; with a fallback the callbacks wait for the scan result.
        completeConnectionCallbacks(false, reason, "Ring connection failed.");
        scheduleReconnectIfNeeded();
    }

    private void prepareFallbackScan() {
        main.removeCallbacks(fallbackScanRunnable);
        stopActiveScan("prepare_fallback");
        pendingFallbackScanToken = ++scanToken;
        // 避免在 GATT cleanup 窗口内启动扫描。
        main.postDelayed(fallbackScanRunnable, Math.max(GATT_SETTLE_MS, gattSettleUntil - System.currentTimeMillis()));
    }

    private void runPendingFallbackScan() {
        // Uses the token stored when the scan was posted; a later bump (ready, disconnect,
        // connect(), manual scan) cancels it.
        startFallbackScan(pendingFallbackScanToken);
    }

    private void startFallbackScan(int token) {
        // Manual attempts may scan even when automatic reconnect is off.
        if (token != scanToken || intentionalDisconnect
                || (!manualConnect && !shouldAutoReconnect())) {
            diagnostics.record("fallback_scan_cancelled", stateName(state), "stale_or_disabled");
            return;
        }
        BleDevice saved = savedDevice();
        if (saved == null) {
            changeState(State.UNBOUND, "fallback_without_device");
            completeConnectionCallbacks(false, "NO_DEVICE", "No ring is bound.");
            return;
        }
        String targetMac = safe(saved.getBleMac());
        if (targetMac.isEmpty()) {
            completeConnectionCallbacks(false, "NO_DEVICE_ID", "Saved ring identifier is missing.");
            scheduleReconnectIfNeeded();
            return;
        }
        diagnostics.markScanFallback();
        changeState(State.SCANNING_FALLBACK, "direct_connect_failed");
        ScanBleService service = ScanBleService.getService();
        // Shared flag so that exactly one of found, scan finish, error or timeout completes the
        // scan.
        boolean[] completed = {false};
        final ScanDeviceCallback scanCallback = new ScanDeviceCallback() {
            @Override public void onScanDevice(BleDevice bleDevice) {
                // The first advertised device whose MAC matches (case-insensitive) ends the scan.
                if (bleDevice != null && targetMac.equalsIgnoreCase(safe(bleDevice.getBleMac()))) {
                    finish(bleDevice, "found");
                }
            }
            @Override public void onScanFinish() {
                finish(null, "not_found");
            }
            @Override public void onError(int errorCode, Exception error) {
                finish(null, "error_" + errorCode);
            }
            private void finish(BleDevice found, String reason) {
                runOnMain(() -> {
                    if (completed[0]) return;
                    completed[0] = true;
                    try { service.unRegisterScanBleCallback(this); } catch (RuntimeException ignored) {}
                    // Stops the scanner only if this callback still owns it; otherwise a newer
                    // scan is using it.
                    if (activeScanCallback == this) {
                        try { service.stopScan(); } catch (RuntimeException ignored) {}
                        activeScanCallback = null;
                        activeScanService = null;
                    }
                    // Tearing down still happens for stale scans, but the result is ignored.
                    if (token != scanToken || intentionalDisconnect) {
                        diagnostics.record("fallback_scan_stale", stateName(state), reason);
                        return;
                    }
                    diagnostics.record("fallback_scan_finished", stateName(state), reason);
                    // A found ring goes straight to a scanned connect; otherwise the callbacks
                    // fail and the backoff is armed.
                    if (found != null) startScannedConnect(found);
                    else {
                        changeState(State.DISCONNECTED, "fallback_scan_" + reason);
                        completeConnectionCallbacks(false, "DEVICE_NOT_FOUND",
                                "Bound ring was not found nearby.");
                        scheduleReconnectIfNeeded();
                    }
                });
            }
        };
        try {
            stopActiveScan("fallback_start");
            activeScanService = service;
            activeScanCallback = scanCallback;
            service.initBle(context);
            service.registerScanBleCallback(scanCallback);
            service.startScan(true, null);
            // Forced finish at the scan limit; does nothing if the scan already completed.
            main.postDelayed(scanCallback::onScanFinish, FALLBACK_SCAN_MS);
        } catch (RuntimeException error) {
            // A start that throws is reported as error -1 and goes through the same finish path.
            scanCallback.onError(-1, error);
        }
    }

    private void startManualScan(long timeoutMs, ScanCallback callback) {
        // Cancels the backoff and any pending fallback; if a callback is waiting, the scan's
        // finish later runs ensure again, otherwise it rearms the backoff.
        reconnectScheduled = false;
        main.removeCallbacks(reconnectRunnable);
        main.removeCallbacks(fallbackScanRunnable);
        if (!initialized) initializeSdk();
        if (isConnecting()) {
            if (callback != null) callback.onFailure("BUSY", "A connection attempt is already in progress.");
            return;
        }
        if (isReady()) {
            if (callback != null) {
                callback.onFailure("CONNECTED", "Disconnect the current ring before searching for another one.");
            }
            return;
        }
        // Keyed by MAC, so repeated adverts replace the entry while keeping first-seen order.
        Map<String, BleDevice> discovered = new LinkedHashMap<>();
        ScanBleService service = ScanBleService.getService();
        stopActiveScan("manual_scan_start");
        int token = ++scanToken;
        boolean[] completed = {false};
        // The state to return to after the scan, depending on whether a ring is bound.
        State previousState = savedDevice() == null ? State.UNBOUND : State.DISCONNECTED;
        changeState(State.SCANNING_FALLBACK, "manual_scan");
        final ScanDeviceCallback scanCallback = new ScanDeviceCallback() {
            @Override public void onScanDevice(BleDevice bleDevice) {
                if (bleDevice == null || safe(bleDevice.getBleMac()).isEmpty()) return;
                // Guarded by the map's own monitor, matching the copy taken in finish.
                synchronized (discovered) {
                    discovered.put(safe(bleDevice.getBleMac()), copyDevice(bleDevice));
                }
            }
            @Override public void onScanFinish() { finish(null); }
            @Override public void onError(int errorCode, Exception error) {
                finish(error == null ? new RuntimeException("scan_" + errorCode) : error);
            }
            private void finish(Exception error) {
                runOnMain(() -> {
                    if (completed[0]) return;
                    completed[0] = true;
                    try { service.unRegisterScanBleCallback(this); } catch (RuntimeException ignored) {}
                    if (activeScanCallback == this) {
                        try { service.stopScan(); } catch (RuntimeException ignored) {}
                        activeScanCallback = null;
                        activeScanService = null;
                    }
                    // Clears the reference so a later stopActiveScan does not send CANCELLED to a
                    // callback that already has its result.
                    if (activeManualScanCallback == callback) activeManualScanCallback = null;
                    if (token != scanToken) {
                        diagnostics.record("manual_scan_stale", stateName(state), "cancelled");
                        return;
                    }
                    // The state is restored even when the scan failed.
                    changeState(previousState, error == null ? "manual_scan_complete" : "manual_scan_failed");
                    // A connect that waited for the scan, or the backoff the scan removed, runs now.
                    if (!connectionCallbacks.isEmpty()) ensureConnectedOnMain("manual_scan_finished", true, null);
                    else scheduleReconnectIfNeeded();
                    if (error != null) {
                        if (callback != null) callback.onFailure("SCAN_FAILED", error.getClass().getSimpleName());
                        return;
                    }
                    List<BleDevice> results;
                    synchronized (discovered) { results = new ArrayList<>(discovered.values()); }
                    diagnostics.record("manual_scan_finished", stateName(state), "count=" + results.size());
                    if (callback != null) callback.onComplete(results);
                });
            }
        };
        try {
            activeScanService = service;
            activeScanCallback = scanCallback;
            // Registered so that connect() or disconnect() can cancel this scan through
            // stopActiveScan.
            activeManualScanCallback = callback;
            service.initBle(context);
            service.registerScanBleCallback(scanCallback);
            service.startScan(true, null);
            main.postDelayed(scanCallback::onScanFinish, timeoutMs);
        } catch (RuntimeException error) {
            scanCallback.onError(-1, error);
        }
    }

    private void becomeReady(BleDevice device, SupportMenuBean menu) {
        // Bumping every token kills pending timeouts, fallback scans and delayed ensures. Backoff,
        // failure streak and settle window are reset, and the generation rises by one.
        if (intentionalDisconnect) return;
        connectToken++;
        scanToken++;
        delayedEnsureToken++;
        main.removeCallbacks(fallbackScanRunnable);
        stopActiveScan("connection_ready");
        activeDevice = device == null ? savedDevice() : copyDevice(device);
        activeMenu = menu;
        if (activeDevice != null) {
            saveDevice(activeDevice);
        }
        saveFeatures(menu);
        long duration = connectStartedAt <= 0L ? 0L : System.currentTimeMillis() - connectStartedAt;
        directFailureStreak = 0;
        reconnectIndex = 0;
        gattConnectedForAttempt = false;
        attemptMac = "";
        gattSettleUntil = 0L;
        cancelReconnects();
        diagnostics.markConnected(duration);
        diagnostics.record("connection_ready", stateName(State.READY),
                "durationMs=" + Math.max(0L, duration));
        // Bumped before changeState, so listeners that read connectionGeneration see the new
        // value.
        readyGeneration += 1L;
        changeState(State.READY, "function_menu_received");
        RwFitRingKeepAliveService.markConnectionReady(context, "connection_ready");
        // Must come after changeState(READY), because the refresh only sends when isReady is true.
        refreshDeviceClockAndState("connection_ready");
        completeConnectionCallbacks(true, "", "");
        scheduleHealthCheck();
    }

    /**
     * At most one retry is pending at a time; a second call while one waits changes nothing.
     */
    private void scheduleReconnectIfNeeded() {
        if (!shouldAutoReconnect() || savedDevice() == null || intentionalDisconnect) return;
        if (reconnectScheduled) return;
        // Example: with reconnectIndex 2 the wait is 3000 ms and the index becomes 3; at index 5
        // the wait is 30000 ms and the index stays 5.
        long delay = RECONNECT_DELAYS_MS[Math.min(reconnectIndex, RECONNECT_DELAYS_MS.length - 1)];
        reconnectIndex = Math.min(reconnectIndex + 1, RECONNECT_DELAYS_MS.length - 1);
        reconnectScheduled = true;
        diagnostics.markReconnectScheduled(delay);
        diagnostics.record("reconnect_scheduled", stateName(state), "delayMs=" + delay);
        main.removeCallbacks(reconnectRunnable);
        main.postDelayed(reconnectRunnable, delay);
    }

    private void runScheduledReconnect() {
        // Cleared first so ensureConnectedOnMain does not stop on its own backoff check.
        reconnectScheduled = false;
        if (!shouldAutoReconnect() || savedDevice() == null || intentionalDisconnect) {
            diagnostics.record("reconnect_cancelled", stateName(state), "auto_reconnect_disabled");
            return;
        }
        ensureConnectedOnMain("scheduled_reconnect", false, null);
    }

    private void scheduleHealthCheck() {
        main.removeCallbacks(healthCheckRunnable);
        main.postDelayed(healthCheckRunnable, HEALTH_CHECK_MS);
    }

    private void runHealthCheck() {
        // Returns without rescheduling when auto reconnect is off, which ends the checks until the
        // next ready.
        if (savedDevice() == null || intentionalDisconnect || !shouldAutoReconnect()) return;
        // Reschedules itself every 20 s while both the manager and the SDK report a link.
        if (state == State.READY && safeSdkConnected("health-check")) {
            scheduleHealthCheck();
            return;
        }
        diagnostics.markDisconnected("health_check_failed");
        changeState(State.DISCONNECTED, "health_check_failed");
        scheduleReconnectIfNeeded();
    }

    private void cancelReconnects() {
        // Also stops health checks, which callers rely on when a link has ended or just become
        // ready.
        reconnectScheduled = false;
        main.removeCallbacks(reconnectRunnable);
        main.removeCallbacks(healthCheckRunnable);
    }

    private void completeConnectionCallbacks(boolean connected, String code, String message) {
        // The list is copied and cleared first, so a callback added from inside a callback waits
        // for the next outcome. Each callback runs even if an earlier one throws.
        if (connectionCallbacks.isEmpty()) return;
        List<ConnectionCallback> callbacks = new ArrayList<>(connectionCallbacks);
        connectionCallbacks.clear();
        for (ConnectionCallback callback : callbacks) {
            try {
                if (connected) callback.onConnected(currentDevice(), activeMenu);
                else callback.onFailure(code, message);
            } catch (RuntimeException ignored) {}
        }
    }

    private void failCallback(ConnectionCallback callback, String code, String message) {
        if (callback != null) callback.onFailure(code, message);
    }

    private void changeState(State newState, String reason) {
        state = newState;
        lastReason = safe(reason);
        diagnostics.setRuntimeState(stateName(newState), appForeground,
                RwFitRingKeepAliveService.isRunning());
        diagnostics.record("state_changed", stateName(newState), reason);
        // Listeners get a ui state taken from the manager's own state, without an SDK query.
        String uiState = uiStateWithoutSdkCheck();
        for (StateListener listener : stateListeners) {
            try { listener.onStateChanged(uiState, stateName(newState), lastReason); }
            catch (RuntimeException ignored) {}
        }
    }

    private String uiStateWithoutSdkCheck() {
        if (savedDevice() == null) return "unbound";
        if (state == State.READY) return "connected";
        return "disconnected";
    }

    private void drainCommandQueue() {
        Runnable command;
        synchronized (operationLock) {
            // Does nothing during a command or its gap, while an exclusive owner holds the queue,
            // or when nothing is queued. If the link is gone, the queued commands are dropped.
            if (commandRunning || !exclusiveBleOperation.isEmpty() || commandQueue.isEmpty()) return;
            if (!isReady()) {
                commandQueue.clear();
                return;
            }
            commandRunning = true;
            command = commandQueue.poll();
        }
        // The command runs outside the lock, so it may enqueue further commands itself.
        if (command != null) command.run();
        // The 160 ms gap starts after each run; the next command can start only after it.
        main.postDelayed(() -> {
            synchronized (operationLock) { commandRunning = false; }
            drainCommandQueue();
        }, 160L);
    }

    private void clearBleOperations(String reason) {
        int dropped;
        String previousExclusive;
        synchronized (operationLock) {
            dropped = commandQueue.size();
            commandQueue.clear();
            previousExclusive = exclusiveBleOperation;
            exclusiveBleOperation = "";
            // Resets commandRunning too, so a pending gap does not block the next link's first
            // command.
            commandRunning = false;
        }
        if (dropped > 0 || !previousExclusive.isEmpty()) {
            diagnostics.record("ble_operations_cleared", stateName(state),
                    safe(reason) + ",queued=" + dropped + ",owner=" + previousExclusive);
        }
    }

    /**
     * The scan currently running; stopActiveScan and the scans' own finish paths clear these.
     */
    private ScanBleService activeScanService;
    private ScanDeviceCallback activeScanCallback;
    private ScanCallback activeManualScanCallback;

    private void stopActiveScan(String reason) {
        ScanBleService service = activeScanService;
        ScanDeviceCallback callback = activeScanCallback;
        ScanCallback manualCallback = activeManualScanCallback;
        // The fields are nulled before the teardown calls, so a finish triggered during teardown
        // does not stop the scanner twice.
        activeScanService = null;
        activeScanCallback = null;
        activeManualScanCallback = null;
        if (service == null && callback == null && manualCallback == null) return;
        if (service != null && callback != null) {
            try { service.unRegisterScanBleCallback(callback); }
            catch (RuntimeException ignored) {}
        }
        if (service != null) {
            try { service.stopScan(); }
            catch (RuntimeException ignored) {}
        }
        if (manualCallback != null) {
            // A manual scan cut short still gets a CANCELLED result.
            try { manualCallback.onFailure("CANCELLED", "Ring scan was cancelled."); }
            catch (RuntimeException ignored) {}
        }
        diagnostics.record("scan_cancelled", stateName(state), safe(reason));
    }

    private void settleGatt(String reason) {
        long now = System.currentTimeMillis();
        // Keeps the later end: with now=10000 and an earlier end of 10500, the new end is 10750,
        // and the failure-ignore window moves to match.
        gattSettleUntil = Math.max(gattSettleUntil, now + GATT_SETTLE_MS);
        ignoreFailureUntil = Math.max(ignoreFailureUntil, gattSettleUntil);
        try {
            if (initialized) DHBleSdk.INSTANCE.disconnect();
        } catch (RuntimeException error) {
            SelretraCrashLogger.record(context, "rwfit-manager:settle-gatt", error);
        }
        diagnostics.record("gatt_settle", stateName(state),
                safe(reason) + ",delayMs=" + GATT_SETTLE_MS);
    }

    private boolean shouldAutoReconnect() {
        // Automatic reconnects run only while the app is in the foreground or keep-alive is on.
        return appForeground || keepAliveEnabled();
    }

    private boolean keepAliveEnabled() {
        return preferences.getBoolean("keep_alive_enabled", false);
    }

    private boolean bluetoothEnabled() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    private boolean permissionsGranted() {
        // BLUETOOTH_CONNECT is only checked on Android 12 (S) and later; fine or coarse location
        // is required on every version.
        boolean bluetooth = Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT)
                == PackageManager.PERMISSION_GRANTED;
        boolean location = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        return bluetooth && location;
    }

    private boolean safeSdkConnected(String source) {
        // Treats an SDK that is not initialized, or one that throws, as not connected.
        if (!initialized) return false;
        try {
            return DHBleSdk.INSTANCE.isBleConnected();
        } catch (RuntimeException error) {
            SelretraCrashLogger.record(context, "rwfit-manager:" + source + ":is-connected", error);
            return false;
        }
    }

    private void saveDevice(BleDevice device) {
        if (device == null) return;
        // RSSI and status are not stored; savedDevice sets status back to 0.
        preferences.edit()
                .putString("name", safe(device.getBleName()))
                .putString("mac", safe(device.getBleMac()))
                .putString("device_id", safe(device.getBleDeviceId()))
                .putString("raw_data_flag", safe(device.getRawDataFlag()))
                .putInt("pid_type", device.getPidType())
                .putInt("bind_status", device.getBindStatus())
                .apply();
    }

    private BleDevice savedDevice() {
        // Builds a new object from preferences on each call; a non-empty MAC is what counts as
        // bound.
        String mac = preferences.getString("mac", "");
        if (mac.isEmpty()) return null;
        BleDevice device = new BleDevice();
        device.setBleName(preferences.getString("name", "示例智能指环"));
        device.setBleMac(mac);
        device.setBleDeviceId(preferences.getString("device_id", ""));
        device.setRawDataFlag(preferences.getString("raw_data_flag", ""));
        device.setPidType(preferences.getInt("pid_type", 0));
        device.setBindStatus(preferences.getInt("bind_status", 0));
        device.setStatus(0);
        return device;
    }

    private void clearSavedDevice() {
        // keep_alive_enabled is kept, so the reconnect policy survives forgetting a ring.
        preferences.edit()
                .remove("name").remove("mac").remove("device_id").remove("raw_data_flag")
                .remove("pid_type").remove("bind_status").remove("feature_steps")
                .remove("feature_sleep").remove("feature_heartRate")
                .remove("feature_bloodOxygen").remove("feature_hrv")
                .remove("feature_pressure").remove("battery_percent")
                .remove("battery_low").remove("battery_updated_at").remove("firmware_version")
                .apply();
    }

    private void saveFeatures(SupportMenuBean menu) {
        // A null menu leaves the flags saved earlier in place.
        if (menu == null) return;
        preferences.edit()
                .putBoolean("feature_steps", menu.isStep())
                .putBoolean("feature_sleep", menu.isSleep())
                .putBoolean("feature_heartRate", menu.isHr())
                .putBoolean("feature_bloodOxygen", menu.isBloodOxy())
                .putBoolean("feature_hrv", menu.isHrv())
                .putBoolean("feature_pressure", menu.isPressure())
                .apply();
    }

    private static BleDevice copyDevice(BleDevice source) {
        if (source == null) return null;
        BleDevice copy = new BleDevice();
        copy.setBleName(source.getBleName());
        copy.setBleMac(source.getBleMac());
        copy.setBleDeviceId(source.getBleDeviceId());
        copy.setRawDataFlag(source.getRawDataFlag());
        copy.setPidType(source.getPidType());
        copy.setBleRssi(source.getBleRssi());
        copy.setStatus(source.getStatus());
        copy.setBindStatus(source.getBindStatus());
        return copy;
    }

    private static boolean sameDevice(BleDevice first, BleDevice second) {
        // A missing MAC on the first device never matches; MACs are compared case-insensitively.
        return first != null && second != null
                && !safe(first.getBleMac()).isEmpty()
                && safe(first.getBleMac()).equalsIgnoreCase(safe(second.getBleMac()));
    }

    private String modeName() {
        return activeMode == ConnectMode.DIRECT ? "direct" : "scan_fallback";
    }

    private boolean matchesActiveAttempt(BleDevice device) {
        // Lenient: a null device, no attempt MAC, or a callback without a MAC all count as a
        // match.
        if (device == null || attemptMac.isEmpty()) return true;
        String mac = safe(device.getBleMac());
        return mac.isEmpty() || attemptMac.equalsIgnoreCase(mac);
    }

    private String deviceMismatchDetail(BleDevice device) {
        if (device == null) return "callback_device=unknown";
        String mac = safe(device.getBleMac());
        if (mac.isEmpty()) return "callback_device=missing_id";
        return "device_matches_attempt=" + attemptMac.equalsIgnoreCase(mac);
    }

    private static String stateName(State state) {
        // Null counts as DISCONNECTED; SCANNED_CONNECTING becomes "scanned_connecting".
        return (state == null ? State.DISCONNECTED : state)
                .name().toLowerCase(Locale.ROOT);
    }

    private void runOnMain(Runnable action) {
        // Runs inline on the main thread, so callers already there see the effect before this
        // returns.
        if (Looper.myLooper() == Looper.getMainLooper()) action.run();
        else main.post(action);
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
