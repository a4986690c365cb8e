/*
 * Lazily loads a single health-data adapter by class name, so the app still runs when that class
 * is absent, and routes every health call through it. getAccess first checks that two packages are
 * installed, then loads the adapter, and turns each failure into an Access with a status code, the
 * full requested scope list and no granted scopes. The callback methods report "adapter_missing"
 * through onError instead. Sync bookkeeping lives in private shared preferences: recordSync stores
 * the last success time or the last error, and recommendedBackgroundDays reads that time to choose
 * how far back a background read goes.
 */
package top.selretra.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Native Huawei Health bridge.
 *
 * <p>The SDK adapter is loaded reflectively and may be absent; in that case
 * every call reports that the adapter is missing.
 */
final class HuaweiHealthRuntime {
    private static final String PREFS = "selretra_huawei_health";
    private static final String ADAPTER_CLASS = "top.selretra.app.HuaweiHealthSdkAdapter";
    /**
     * 36 hours in milliseconds (36 × 60 × 60 × 1000 = 129,600,000). A successful sync newer than
     * this lets a background read shrink to 2 days.
     */
    private static final long INCREMENTAL_WINDOW_MS = 36L * 60L * 60L * 1000L;

    static final List<String> REQUESTED_SCOPES = Collections.unmodifiableList(Arrays.asList(
        "HEALTHKIT_STEP_READ",
        "HEALTHKIT_DISTANCE_READ",
        "HEALTHKIT_CALORIES_READ",
        "HEALTHKIT_HEARTRATE_READ",
        "HEALTHKIT_STRESS_READ",
        "HEALTHKIT_SLEEP_READ",
        "HEALTHKIT_OXYGEN_SATURATION_READ",
        "HEALTHKIT_HISTORYDATA_OPEN_WEEK",
        "HEALTHKIT_HUAWEIHEALTH_LINK"
    ));

    /**
     * Written only by adapter(). adapterResolved keeps a failed load in place, so reflection runs
     * at most once per process even when it returns null.
     */
    private static HuaweiHealthAdapter cachedAdapter;
    private static boolean adapterResolved;

    private HuaweiHealthRuntime() {
    }

    /**
     * An unavailable result always lists every requested scope and an empty granted list, so
     * callers can tell which permissions would be asked for.
     */
    private static HuaweiHealthData.Access unavailable(String status, String message) {
        return new HuaweiHealthData.Access(
            status,
            message,
            REQUESTED_SCOPES,
            Collections.emptyList()
        );
    }

    /**
     * The package checks run before the adapter is loaded, so a missing package reports its own
     * status even if the adapter is also missing. Any exception from the adapter becomes status
     * "unavailable".
     */
    static HuaweiHealthData.Access getAccess(Context context) {
        if (!isInstalled(context, "com.huawei.hwid")) {
            return unavailable("hms_core_missing", "未检测到 HMS Core");
        }

        if (!isInstalled(context, "com.huawei.health")) {
            return unavailable("health_app_missing", "未检测到 HUAWEI Health");
        }

        HuaweiHealthAdapter adapter = adapter();
        if (adapter == null) {
            return unavailable("adapter_missing", "HUAWEI Health 原生桥接未加载");
        }

        try {
            return adapter.getAccess(context);
        } catch (Exception exc) {
            return unavailable("unavailable", safeMessage(exc));
        }
    }

    /**
     * Unlike the other entry points, this throws IllegalStateException when the adapter is missing
     * instead of returning a status, so callers must catch it.
     */
    static Intent createAuthorizationIntent(Activity activity) throws Exception {
        HuaweiHealthAdapter adapter = adapter();
        if (adapter == null) throw new IllegalStateException("HUAWEI Health 原生桥接未加载");
        return adapter.createAuthorizationIntent(activity);
    }

    static void completeAuthorization(
        Intent data,
        HuaweiHealthAdapter.Callback<HuaweiHealthData.Access> callback
    ) {
        HuaweiHealthAdapter adapter = adapter();
        if (adapter == null) {
            callback.onError("adapter_missing", "HUAWEI Health 原生桥接未加载");
            return;
        }
        adapter.completeAuthorization(data, callback);
    }

    static void cancelAuthorization(
        Context context,
        HuaweiHealthAdapter.Callback<HuaweiHealthData.Access> callback
    ) {
        HuaweiHealthAdapter adapter = adapter();
        if (adapter == null) {
            callback.onError("adapter_missing", "HUAWEI Health 原生桥接未加载");
            return;
        }
        adapter.cancelAuthorization(context, callback);
    }

    static void readRecentDays(
        Context context,
        int days,
        HuaweiHealthAdapter.Callback<HuaweiHealthData.SyncResult> callback
    ) {
        HuaweiHealthAdapter adapter = adapter();
        if (adapter == null) {
            callback.onError("adapter_missing", "HUAWEI Health 原生桥接未加载");
            return;
        }
        // Clamps the request to 1..MAX_DAYS: for example, 0 or a negative value becomes 1, and
        // anything above MAX_DAYS becomes MAX_DAYS.
        adapter.readRecentDays(context, Math.max(1, Math.min(HuaweiHealthData.MAX_DAYS, days)), callback);
    }

    static int recommendedBackgroundDays(Context context) {
        long last = preferences(context).getLong("last_sync_at", 0L);
        // Example: a last sync 10 hours ago gives 2; 40 hours ago, or never (stored 0), gives 7. A
        // clock moved backwards makes the difference negative, which counts as inside the window
        // and also gives 2.
        return last > 0L && System.currentTimeMillis() - last < INCREMENTAL_WINDOW_MS ? 2 : 7;
    }

    static void recordSync(Context context, boolean success, String error) {
        SharedPreferences.Editor editor = preferences(context).edit();
        if (success) {
            // A success clears the old error. A failure leaves last_sync_at alone, so the 36-hour
            // window is still measured from the last success. A null error is stored as an empty
            // string.
            editor.putLong("last_sync_at", System.currentTimeMillis()).remove("last_error");
        } else {
            editor.putString("last_error", error == null ? "" : error);
        }
        editor.apply();
    }

    static long lastSyncAt(Context context) {
        return preferences(context).getLong("last_sync_at", 0L);
    }

    static String lastError(Context context) {
        return preferences(context).getString("last_error", "");
    }

    /**
     * Synchronized so that concurrent first calls perform the reflective load only once. A class
     * that cannot be found or cast, or whose constructor fails, is caught and cached as null.
     */
    private static synchronized HuaweiHealthAdapter adapter() {
        if (adapterResolved) return cachedAdapter;
        adapterResolved = true;
        try {
            Class<?> type = Class.forName(ADAPTER_CLASS);
            Object adapter = type.getDeclaredConstructor().newInstance();
            cachedAdapter = (HuaweiHealthAdapter) adapter;
        } catch (Exception ignored) {
            // The adapter class is not part of this build.
            cachedAdapter = null;
        }
        return cachedAdapter;
    }

    private static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException ignored) {
            return false;
        }
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String safeMessage(Exception exc) {
        // Gives a fixed fallback text when the exception or its message is null, so the Access
        // message is never null.
        return exc == null || exc.getMessage() == null ? "HUAWEI Health 暂不可用" : exc.getMessage();
    }
}
