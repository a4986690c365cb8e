/*
 * Decides whether this phone can link the bound ring through the system companion-device service,
 * asks the system to create that association, captures the chooser's result, and starts presence
 * observation so that the ring's reappearance can restart the background connection. The bound
 * ring's address is read from another preferences file, under its "mac" key. The association id
 * and address, the observation flags and the timestamps live in this class's own preferences.
 * findAssociation queries the system and rewrites the stored record whenever it differs, so most
 * public methods also update preferences as a side effect. An association must exist before
 * ensureObservation can succeed, and API-level differences are kept in the nested helper classes.
 */
package top.selretra.app;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.companion.AssociationInfo;
import android.companion.AssociationRequest;
import android.companion.BluetoothLeDeviceFilter;
import android.companion.CompanionDeviceManager;
import android.companion.ObservingDevicePresenceRequest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;

import androidx.core.content.ContextCompat;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

final class RingCompanionManager {
    /**
     * System feature flag checked by isSupported; getting the service object alone does not count
     * as support.
     */
    private static final String FEATURE = "android.software.companion_device_setup";
    /**
     * This class's own state (association address and id, observation flags, timestamps);
     * disassociateBound clears all of it.
     */
    private static final String PREFS = "selretra_ring_companion";
    /**
     * Read only for the "mac" key holding the bound ring address, and never written here.
     */
    private static final String RING_PREFS = "selretra_rwfit_ring";

    private RingCompanionManager() {}

    /**
     * Both the system service and the declared feature are required; if either is missing the
     * result is false.
     */
    static boolean isSupported(Context context) {
        CompanionDeviceManager manager = manager(context);
        PackageManager pm = context.getPackageManager();
        return manager != null && pm != null && pm.hasSystemFeature(FEATURE);
    }

    /**
     * Also requires API 33 and excludes two manufacturers, matched as substrings of the
     * lower-cased manufacturer name; a null manufacturer is treated as empty, so it passes that
     * check.
     */
    static boolean isAssociationUiSupported(Context context) {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.ROOT);
        return !manufacturer.contains("huawei")
                && !manufacturer.contains("honor")
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && isSupported(context);
    }

    /**
     * Looks only at the stored bound address, so this can be true while isAssociated is false.
     */
    static boolean isRingBound(Context context) {
        return !boundAddress(context).isEmpty();
    }

    /**
     * The empty check short-circuits before any system query; findAssociation may also refresh the
     * stored record.
     */
    static boolean isAssociated(Context context) {
        String address = boundAddress(context);
        return !address.isEmpty() && isSupported(context) && findAssociation(context, address) != null;
    }

    /**
     * Builds the status object for display; associationId is -1 when no association is found or
     * only the legacy string list matched, and the timestamps and strings fall back to 0 and empty
     * when never written.
     */
    static JSONObject snapshot(Context context) {
        SharedPreferences preferences = preferences(context);
        String address = boundAddress(context);
        // With no bound ring the system is not queried at all.
        AssociationRecord record = address.isEmpty() ? null : findAssociation(context, address);
        boolean supported = isSupported(context);
        boolean associationUiSupported = isAssociationUiSupported(context);
        boolean associated = record != null;
        JSONObject out = new JSONObject();
        try {
            out.put("supported", supported);
            out.put("associationUiSupported", associationUiSupported);
            out.put("ringBound", !address.isEmpty());
            out.put("associated", associated);
            // Presence observation needs API 31 (S), independent of whether an association exists.
            out.put("presenceSupported", supported && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S);
            // The stored flag counts only while the system still reports an association, so a
            // stale true after the system dropped it shows as false.
            out.put("observing", associated && preferences.getBoolean("observing", false));
            out.put("associationId", record == null ? -1 : record.id);
            out.put("lastAssociationAt", preferences.getLong("last_association_at", 0L));
            out.put("lastObservationAt", preferences.getLong("last_observation_at", 0L));
            out.put("lastObservationTrigger", preferences.getString("last_observation_trigger", ""));
            out.put("observationError", preferences.getString("observation_error", ""));
            out.put("lastPresenceAt", preferences.getLong("last_presence_at", 0L));
            out.put("lastPresenceEvent", preferences.getString("last_presence_event", ""));
        } catch (Exception ignored) {
        }
        return out;
    }

    /**
     * Each failure path reports once through onFailure and returns; an existing association
     * re-arms observation and reports success without any UI; otherwise a request is built for the
     * bound address and handed to the version helper, whose callbacks run on the main thread.
     */
    static void associate(Context context, AssociationCallback callback) {
        if (!isAssociationUiSupported(context)) {
            callback.onFailure("当前手机不支持Android伴侣设备关联");
            return;
        }
        String address = boundAddress(context);
        if (address.isEmpty()) {
            callback.onFailure("请先绑定爸妈好智能指环");
            return;
        }
        AssociationRecord existing = findAssociation(context, address);
        if (existing != null) {
            ensureObservation(context, "association_already_exists");
            callback.onAssociated();
            return;
        }
        AssociationRequest request;
        try {
            ScanFilter.Builder scanFilterBuilder = new ScanFilter.Builder();
            // The address filter is set only when the string is a valid Bluetooth address;
            // otherwise the filter matches any BLE device, still as a single-device request.
            if (BluetoothAdapter.checkBluetoothAddress(address)) {
                scanFilterBuilder.setDeviceAddress(address);
            }
            BluetoothLeDeviceFilter filter = new BluetoothLeDeviceFilter.Builder()
                    .setScanFilter(scanFilterBuilder.build())
                    .build();
            request = new AssociationRequest.Builder()
                    .addDeviceFilter(filter)
                    .setSingleDevice(true)
                    .build();
        } catch (RuntimeException error) {
            // The builders can throw on bad input; only the exception class name reaches the
            // caller.
            callback.onFailure("无法创建指环伴侣关联：" + error.getClass().getSimpleName());
            return;
        }
        CompanionDeviceManager manager = manager(context);
        if (manager == null) {
            callback.onFailure("系统伴侣设备服务不可用");
            return;
        }
        // API 33 and later use the executor-based callback that also reports the created
        // association directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Api33.associate(context, manager, request, callback);
        } else {
            Api26.associate(manager, request, callback);
        }
    }

    /**
     * Reads the chosen device from the chooser result Intent: on API 33+ the AssociationInfo extra
     * first, then the older EXTRA_DEVICE, which may be a ScanResult or a BluetoothDevice. If
     * neither gives an address, the bound address stands in. Returns false when the Intent names a
     * device other than the bound ring, or when no address is known at all. A lower-case and an
     * upper-case form of the same address match, because sameAddress normalises both.
     */
    static boolean captureAssociationResult(Context context, Intent data) {
        String address = "";
        int id = -1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            AssociationRecord record = Api33.fromResult(data);
            if (record != null) {
                address = record.address;
                id = record.id;
            }
        }
        if (address.isEmpty() && data != null) {
            Parcelable device = data.getParcelableExtra(CompanionDeviceManager.EXTRA_DEVICE);
            if (device instanceof ScanResult) {
                if (((ScanResult) device).getDevice() != null) {
                    address = safeAddress(((ScanResult) device).getDevice().getAddress());
                }
            } else if (device instanceof BluetoothDevice) {
                address = safeAddress(((BluetoothDevice) device).getAddress());
            }
        }
        String bound = boundAddress(context);
        if (address.isEmpty()) {
            address = bound;
        }
        // A mismatch is rejected only while a ring is bound; with nothing bound, any captured
        // address is accepted.
        if (!bound.isEmpty() && !sameAddress(bound, address)) {
            return false;
        }
        // The system's association for the bound address overrides the Intent's id and address,
        // which supplies the real id when the Intent lacked one; with nothing bound this lookup
        // returns null and the Intent values stay.
        AssociationRecord resolved = findAssociation(context, bound);
        if (resolved != null) {
            id = resolved.id;
            address = resolved.address;
        }
        // Empty only when nothing is bound and the Intent carried no usable device.
        if (address.isEmpty()) {
            return false;
        }
        // recordAssociation resets observing to false; ensureObservation sets it back only if
        // starting observation succeeds.
        recordAssociation(context, address, id);
        ensureObservation(context, "association_result");
        return true;
    }

    /**
     * Returns false below API 31, without support, without a system association for the bound
     * ring, or when the start call throws. On API 36+ with a known id it observes by association
     * id; otherwise it observes by address, which also covers legacy records whose id is -1. Both
     * outcomes are written to preferences and diagnostics, with the trigger cleaned and cut to 100
     * characters.
     */
    static boolean ensureObservation(Context context, String trigger) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || !isSupported(context)) {
            return false;
        }
        AssociationRecord record = findAssociation(context, boundAddress(context));
        if (record == null) {
            return false;
        }
        CompanionDeviceManager manager = manager(context);
        if (manager == null) {
            return false;
        }
        try {
            if (Build.VERSION.SDK_INT >= 36 && record.id >= 0) {
                Api36.startObserving(manager, record.id);
            } else {
                Api31.startObserving(manager, record.address);
            }
            // A success clears any earlier error text.
            preferences(context).edit()
                    .putBoolean("observing", true)
                    .putLong("last_observation_at", System.currentTimeMillis())
                    .putString("last_observation_trigger", safe(trigger))
                    .putString("observation_error", "")
                    .apply();
            RingConnectionDiagnostics.get(context).record("companion_observing", "background", safe(trigger));
            return true;
        } catch (RuntimeException error) {
            // Only the exception's simple class name is kept as the error.
            String name = error.getClass().getSimpleName();
            preferences(context).edit()
                    .putBoolean("observing", false)
                    .putString("observation_error", name)
                    .putString("last_observation_trigger", safe(trigger))
                    .apply();
            RingConnectionDiagnostics.get(context).record("companion_observe_failed", "background", name);
            return false;
        }
    }

    /**
     * Uses the bound address, or else the stored association address when the ring has already
     * been unbound. Stopping observation and disassociating are tried separately, so a failed stop
     * does not block disassociation.
     */
    static void disassociateBound(Context context) {
        String address = boundAddress(context);
        if (address.isEmpty()) address = preferences(context).getString("association_address", "");
        CompanionDeviceManager manager = manager(context);
        if (manager != null && !address.isEmpty()) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Api31.stopObserving(manager, address);
            } catch (RuntimeException ignored) {
            }
            try {
                manager.disassociate(address);
            } catch (RuntimeException ignored) {
            }
        }
        // Cleared even when no manager or address was available, so snapshot then reports only
        // defaults.
        preferences(context).edit().clear().apply();
        RingConnectionDiagnostics.get(context).record("companion_disassociated", "unbound", "user_forget_device");
    }

    /**
     * Always stamps the event in preferences and diagnostics; on appearance with keep-alive
     * enabled it starts the foreground service, then the connection, then sync scheduling.
     */
    static void recordPresence(Context context, boolean appeared, String reason) {
        long now = System.currentTimeMillis();
        String event = appeared ? "appeared" : "disappeared";
        preferences(context).edit()
                .putLong("last_presence_at", now)
                .putString("last_presence_event", event)
                .apply();
        RingConnectionDiagnostics.get(context).record("companion_" + event, "background", safe(reason));
        if (appeared && RwFitRingKeepAliveService.isEnabled(context)) {
            try {
                // If starting the service throws, the connection and sync steps after it are
                // skipped and the error is only logged.
                ContextCompat.startForegroundService(context, RwFitRingKeepAliveService.intent(context));
                RingConnectionManager.get(context).ensureConnected("companion_device_appeared");
                BackgroundSyncScheduler.captureSessionAndSchedule(context);
            } catch (RuntimeException error) {
                SelretraCrashLogger.record(context, "companion:start-ring-service", error);
            }
        }
    }

    /**
     * Unconditionally overwrites the normalised address, id and timestamp and resets the
     * observation state; callers that want observation must call ensureObservation afterwards.
     */
    private static void recordAssociation(Context context, String address, int id) {
        preferences(context).edit()
                .putString("association_address", safeAddress(address))
                .putInt("association_id", id)
                .putLong("last_association_at", System.currentTimeMillis())
                .putBoolean("observing", false)
                .putString("observation_error", "")
                .apply();
        // The diagnostics detail carries the id, not the address.
        RingConnectionDiagnostics.get(context).record("companion_associated", "background", "id=" + id);
    }

    /**
     * On API 33+ it matches against AssociationInfo entries, which carry real ids; if that finds
     * nothing, or on older APIs, it falls back to the legacy address list with id -1. A match
     * refreshes the stored record; an exception or no match gives null.
     */
    private static AssociationRecord findAssociation(Context context, String address) {
        if (address.isEmpty()) return null;
        CompanionDeviceManager manager = manager(context);
        if (manager == null) return null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                AssociationRecord record = Api33.find(manager, address);
                if (record != null) {
                    recordAssociationIfChanged(context, record);
                    return record;
                }
            }
            List<String> legacy = manager.getAssociations();
            if (legacy == null) return null;
            for (String association : legacy) {
                if (sameAddress(address, association)) {
                    AssociationRecord record = new AssociationRecord(-1, safeAddress(association));
                    recordAssociationIfChanged(context, record);
                    return record;
                }
            }
        } catch (RuntimeException ignored) {
        }
        return null;
    }

    /**
     * Writes, and logs an event, only when the normalised address or the id differs, so repeated
     * lookups stay quiet.
     */
    private static void recordAssociationIfChanged(Context context, AssociationRecord record) {
        SharedPreferences preferences = preferences(context);
        if (!sameAddress(preferences.getString("association_address", ""), record.address)
                || preferences.getInt("association_id", -1) != record.id) {
            recordAssociation(context, record.address, record.id);
        }
    }

    private static CompanionDeviceManager manager(Context context) {
        return (CompanionDeviceManager) context.getApplicationContext()
                .getSystemService(Context.COMPANION_DEVICE_SERVICE);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String boundAddress(Context context) {
        return safeAddress(context.getApplicationContext()
                .getSharedPreferences(RING_PREFS, Context.MODE_PRIVATE)
                .getString("mac", ""));
    }

    /**
     * A blank or null first value never matches, even against another blank one.
     */
    private static boolean sameAddress(String first, String second) {
        return !safeAddress(first).isEmpty() && safeAddress(first).equals(safeAddress(second));
    }

    /**
     * Null becomes empty; trimming and upper-casing with Locale.ROOT make comparisons
     * case-insensitive whatever the device locale.
     */
    private static String safeAddress(String address) {
        return String.valueOf(address == null ? "" : address).trim()
                .toUpperCase(Locale.ROOT);
    }

    /**
     * Null becomes empty; runs of CR, LF and tab collapse to one space, and the result is trimmed
     * and cut to 100 characters.
     */
    private static String safe(String value) {
        String safe = String.valueOf(value == null ? "" : value)
                .replaceAll("[\\r\\n\\t]+", " ").trim();
        return safe.length() <= 100 ? safe : safe.substring(0, 100);
    }

    /**
     * The address is normalised on construction; id -1 means the association id is unknown.
     */
    private static final class AssociationRecord {
        final int id;
        final String address;

        AssociationRecord(int id, String address) {
            this.id = id;
            this.address = safeAddress(address);
        }
    }

    /**
     * onChooser hands over the system chooser IntentSender for the caller to launch; the Intent it
     * returns is what captureAssociationResult reads.
     */
    interface AssociationCallback {
        void onChooser(IntentSender chooser);
        void onAssociated();
        void onFailure(String reason);
    }

    /**
     * Older callback form; onDeviceFound delivers the chooser, and the main-looper Handler runs
     * callbacks on the main thread.
     */
    private static final class Api26 {
        static void associate(CompanionDeviceManager manager, AssociationRequest request,
                              AssociationCallback callback) {
            manager.associate(request, new CompanionDeviceManager.Callback() {
                @Override
                public void onDeviceFound(IntentSender chooserLauncher) {
                    callback.onChooser(chooserLauncher);
                }

                @Override
                public void onFailure(CharSequence error) {
                    // A null error is replaced by a fixed user-facing message.
                    callback.onFailure(error == null ? "系统没有找到指环" : error.toString());
                }
            }, new Handler(Looper.getMainLooper()));
        }
    }

    /**
     * Address-based observation calls, available from API 31.
     */
    private static final class Api31 {
        static void startObserving(CompanionDeviceManager manager, String address) {
            manager.startObservingDevicePresence(address);
        }

        static void stopObserving(CompanionDeviceManager manager, String address) {
            manager.stopObservingDevicePresence(address);
        }
    }

    /**
     * Request-based observation keyed by association id, used on API 36 and later.
     */
    private static final class Api36 {
        static void startObserving(CompanionDeviceManager manager, int id) {
            ObservingDevicePresenceRequest request =
                    new ObservingDevicePresenceRequest.Builder().setAssociationId(id).build();
            manager.startObservingDevicePresence(request);
        }
    }

    private static final class Api33 {
        /**
         * Skips null entries and entries without a MAC address; the first normalised match wins.
         */
        static AssociationRecord find(CompanionDeviceManager manager, String address) {
            List<AssociationInfo> associations = manager.getMyAssociations();
            if (associations == null) return null;
            for (AssociationInfo association : associations) {
                if (association == null || association.getDeviceMacAddress() == null) continue;
                String associationAddress = association.getDeviceMacAddress().toString();
                if (sameAddress(address, associationAddress)) {
                    return new AssociationRecord(association.getId(), associationAddress);
                }
            }
            return null;
        }

        static void associate(Context context, CompanionDeviceManager manager,
                              AssociationRequest request, AssociationCallback callback) {
            // On creation the association is stored and observation started before the caller
            // hears onAssociated; if the info lacks a MAC address, the caller is still told of
            // success with nothing stored.
            manager.associate(request, ContextCompat.getMainExecutor(context),
                    new CompanionDeviceManager.Callback() {
                        @Override
                        public void onAssociationPending(IntentSender chooserLauncher) {
                            callback.onChooser(chooserLauncher);
                        }

                        @Override
                        public void onAssociationCreated(AssociationInfo associationInfo) {
                            if (associationInfo != null && associationInfo.getDeviceMacAddress() != null) {
                                recordAssociation(context, associationInfo.getDeviceMacAddress().toString(),
                                        associationInfo.getId());
                                ensureObservation(context, "association_created");
                            }
                            callback.onAssociated();
                        }

                        @Override
                        public void onFailure(CharSequence error) {
                            callback.onFailure(error == null ? "系统没有找到指环" : error.toString());
                        }
                    });
        }

        /**
         * Uses the typed getParcelableExtra from API 33; a missing extra or MAC address gives
         * null.
         */
        static AssociationRecord fromResult(Intent data) {
            if (data == null) return null;
            AssociationInfo association = data.getParcelableExtra(
                    CompanionDeviceManager.EXTRA_ASSOCIATION, AssociationInfo.class);
            if (association == null || association.getDeviceMacAddress() == null) return null;
            return new AssociationRecord(association.getId(), association.getDeviceMacAddress().toString());
        }
    }
}
