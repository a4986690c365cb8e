/*
 * Exposes a Capacitor plugin that lets the web layer read and clear the last crash report, and
 * read a background-reliability checklist. It also refreshes background sync credentials from the
 * WebView cookie, opens system settings screens, and runs a companion-device association flow.
 * getBackgroundReliabilityStatus merges a stored snapshot with live permission, power, keep-alive,
 * credential, connection, companion and sync-time checks, and counts the unmet groups into
 * actionRequiredCount. associateRingCompanion keeps one call in pendingCompanionCall until the
 * association callback or handleOnActivityResult settles it through finishCompanionAssociation or
 * rejectPendingCompanion. Both of those clear the field and free the saved call. The settings
 * helpers try intents in order through launch, which returns false instead of throwing.
 */
package top.selretra.app;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.webkit.CookieManager;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Listing the request code in the annotation lets the bridge route the chooser's activity result
 * back to handleOnActivityResult below.
 */
@CapacitorPlugin(name = "AppDiagnostics", requestCodes = {AppDiagnosticsPlugin.COMPANION_ASSOCIATION_REQUEST})
public class AppDiagnosticsPlugin extends Plugin {
    // Passed to startIntentSenderForResult and compared in handleOnActivityResult; it must stay
    // equal to the annotation entry or results are ignored.
    static final int COMPANION_ASSOCIATION_REQUEST = 9187;
    // The single in-flight association call. Non-null means a chooser or callback is still
    // outstanding, and any new association request is rejected until the field is cleared.
    private PluginCall pendingCompanionCall;

    @PluginMethod
    public void getLastCrash(PluginCall call) {
        // available is derived from the report text: it is true exactly when the stored report is
        // non-empty.
        String crash = SelretraCrashLogger.readLastCrash(getContext());
        JSObject result = new JSObject();
        result.put("available", !crash.isEmpty());
        result.put("report", crash);
        call.resolve(result);
    }

    @PluginMethod
    public void clearLastCrash(PluginCall call) {
        SelretraCrashLogger.clearLastCrash(getContext());
        call.resolve();
    }

    @PluginMethod
    public void getBackgroundReliabilityStatus(PluginCall call) {
        Context context = getContext();
        JSObject snapshot;
        // The stored snapshot is the base object. If reading or converting it throws, an empty
        // object is used so the live fields below are still reported.
        try {
            snapshot = JSObject.fromJSONObject(
                BackgroundReliabilityStore.snapshot(context)
            );
        } catch (Exception error) {
            snapshot = new JSObject();
        }
        // The runtime notification permission exists only from API 33 (TIRAMISU); older versions
        // count as granted.
        boolean notificationGranted =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED;
        // From API 31 (S), both connect and scan must be granted; older versions report true
        // without checking.
        boolean bluetoothPermissionGranted =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                (
                    ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.BLUETOOTH_CONNECT
                    ) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.BLUETOOTH_SCAN
                    ) == PackageManager.PERMISSION_GRANTED
                );
        // Either fine or coarse location is enough for this flag.
        boolean locationPermissionGranted =
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED;
        PowerManager powerManager =
            (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager counts as not exempt, which adds to the action count below.
        boolean ignoringBatteryOptimizations =
            powerManager != null &&
            powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
        ActivityManager activityManager =
            (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // isBackgroundRestricted exists only from API 28 (P). Earlier versions, or a missing
        // ActivityManager, report not restricted.
        boolean backgroundRestricted =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
            activityManager != null &&
            activityManager.isBackgroundRestricted();
        // enabled is a stored setting read through the context, while running is a separate check
        // without context; both must be true for the keep-alive group to pass.
        boolean keepAliveEnabled =
            RwFitRingKeepAliveService.isEnabled(context);
        boolean keepAliveRunning =
            RwFitRingKeepAliveService.isRunning();
        BackgroundCredentialStore.Snapshot authSnapshot =
            BackgroundCredentialStore.snapshot(context);
        JSONObject connection =
            RingConnectionDiagnostics.get(context).snapshot();
        JSONObject companion = RingCompanionManager.snapshot(context);
        String manufacturer = Build.MANUFACTURER == null
            ? "" : Build.MANUFACTURER.trim();
        // This only says whether the manufacturer matched a known candidate list, not whether any
        // screen resolves. Resolvability is reported separately as oemSettingsAvailable.
        boolean oemAutoStartCandidatesAvailable =
            !oemAutoStartCandidates().isEmpty();
        // Action is needed only when association UI is supported and a ring is bound, and either
        // no association exists or presence is supported but not observed. Example: supported,
        // bound, associated, presenceSupported true and observing false gives true; the same state
        // with ringBound false gives false.
        boolean companionActionRequired =
            companion.optBoolean("associationUiSupported", false) &&
            companion.optBoolean("ringBound", false) &&
            (
                !companion.optBoolean("associated", false) ||
                (
                    companion.optBoolean("presenceSupported", false) &&
                    !companion.optBoolean("observing", false)
                )
            );
        // Each group adds at most one, so the count ranges from 0 to 6. Example: notifications
        // denied plus both bluetooth and location denied gives 2, not 3, because bluetooth and
        // location share one check.
        int actionRequiredCount = 0;
        if (!keepAliveEnabled || !keepAliveRunning)
            actionRequiredCount += 1;
        if (!notificationGranted)
            actionRequiredCount += 1;
        if (!bluetoothPermissionGranted || !locationPermissionGranted)
            actionRequiredCount += 1;
        if (!ignoringBatteryOptimizations || backgroundRestricted)
            actionRequiredCount += 1;
        if (!authSnapshot.ready)
            actionRequiredCount += 1;
        if (companionActionRequired)
            actionRequiredCount += 1;

        // These puts come after the stored snapshot is loaded, so live values overwrite any stored
        // keys with the same names.
        snapshot.put("platform", "android");
        snapshot.put("sdkInt", Build.VERSION.SDK_INT);
        snapshot.put("manufacturer", manufacturer);
        snapshot.put("model", Build.MODEL == null ? "" : Build.MODEL.trim());
        snapshot.put("manufacturerLabel", manufacturerLabel(manufacturer));
        // Fixed value reported without any check.
        snapshot.put("bootRecoveryConfigured", true);
        snapshot.put("notificationGranted", notificationGranted);
        snapshot.put("nearbyPermissionGranted", bluetoothPermissionGranted);
        snapshot.put("locationPermissionGranted", locationPermissionGranted);
        snapshot.put("batteryOptimizationExempt", ignoringBatteryOptimizations);
        snapshot.put("backgroundRestricted", backgroundRestricted);
        snapshot.put("keepAliveEnabled", keepAliveEnabled);
        snapshot.put("keepAliveRunning", keepAliveRunning);
        snapshot.put("backgroundAuthReady", authSnapshot.ready);
        snapshot.put("backgroundAuthExpiresAt", authSnapshot.accessExpiresAt);
        snapshot.put("oemSettingsRecommended", oemAutoStartCandidatesAvailable);
        // Autostart state is never read, so it is reported as not detectable, and the status below
        // is "not_detectable" whenever candidates exist, otherwise "not_applicable".
        snapshot.put("oemSettingsDetectable", false);
        snapshot.put("oemSettingsAvailable", hasResolvableOemAutoStartSettings());
        snapshot.put("oemSettingsRequired", false);
        snapshot.put(
            "oemAutostartStatus",
            oemAutoStartCandidatesAvailable ? "not_detectable" : "not_applicable"
        );
        snapshot.put("oemBackgroundGuide", oemBackgroundGuide(manufacturer));
        // Restriction takes precedence over exemption: a restricted app reports "restricted" even
        // when exempt from battery optimizations.
        snapshot.put(
            "backgroundMode",
            backgroundRestricted
                ? "restricted"
                : ignoringBatteryOptimizations
                    ? "unrestricted"
                    : "optimized"
        );
        snapshot.put("companion", companion);
        snapshot.put("companionSupported", companion.optBoolean("supported", false));
        snapshot.put("companionAssociated", companion.optBoolean("associated", false));
        snapshot.put("companionObserving", companion.optBoolean("observing", false));
        snapshot.put("actionRequiredCount", actionRequiredCount);
        snapshot.put("ready", actionRequiredCount == 0);
        // Defaults apply when the connection snapshot lacks these keys: state "unknown" and
        // timestamps 0.
        snapshot.put("connectionState", connection.optString("state", "unknown"));
        snapshot.put(
            "lastConnectedAt",
            connection.optLong("lastConnectedAt", 0)
        );
        snapshot.put(
            "lastDisconnectedAt",
            connection.optLong("lastDisconnectedAt", 0)
        );
        snapshot.put(
            "lastSyncAt",
            RingSyncStatusStore.lastDeviceSampleAt(context)
        );
        snapshot.put(
            "lastSyncCompletedAt",
            RingSyncStatusStore.lastCompleteAt(context)
        );
        snapshot.put(
            "lastUploadAt",
            RingSyncStatusStore.lastUploadedAt(context)
        );
        // Fixed flag reported without any check.
        snapshot.put("forceStopRequiresManualOpen", true);
        call.resolve(snapshot);
    }

    @PluginMethod
    public void associateRingCompanion(PluginCall call) {
        // The chooser must be started from an activity, so the request is rejected before any
        // state is set when none is attached.
        if (getActivity() == null) {
            call.reject("当前页面无法打开系统伴侣设备确认，请重新打开爸妈好后再试");
            return;
        }
        // Only one association may run at a time; the second caller is rejected and the first
        // stays pending.
        if (pendingCompanionCall != null) {
            call.reject("系统伴侣设备确认正在进行中");
            return;
        }

        // The field is set before associate runs so every callback path finds the call. saveCall
        // keeps the call alive until freeSavedCall in finishCompanionAssociation or
        // rejectPendingCompanion.
        pendingCompanionCall = call;
        saveCall(call);
        try {
            RingCompanionManager.associate(getContext(), new RingCompanionManager.AssociationCallback() {
                @Override
                public void onChooser(IntentSender intentSender) {
                    try {
                        // The result comes back through handleOnActivityResult under
                        // COMPANION_ASSOCIATION_REQUEST.
                        getActivity().startIntentSenderForResult(
                            intentSender,
                            COMPANION_ASSOCIATION_REQUEST,
                            null,
                            0,
                            0,
                            0
                        );
                    } catch (IntentSender.SendIntentException | RuntimeException error) {
                        // A launch failure rejects the pending call, appending the exception's
                        // simple class name to the message.
                        rejectPendingCompanion("无法打开系统伴侣设备确认：" + error.getClass().getSimpleName());
                    }
                }

                @Override
                public void onAssociated() {
                    // An association reported directly by the manager completes as not canceled,
                    // without the activity-result path.
                    finishCompanionAssociation(false);
                }

                @Override
                public void onFailure(String message) {
                    // A null or blank failure message is replaced by a generic one.
                    rejectPendingCompanion(
                        message == null || message.trim().isEmpty()
                            ? "系统伴侣设备关联失败"
                            : message
                    );
                }
            });
        } catch (RuntimeException error) {
            // A synchronous failure from associate is logged and then rejected. Rejecting clears
            // pendingCompanionCall, so later requests are not blocked.
            SelretraCrashLogger.record(getContext(), "companion:associate", error);
            rejectPendingCompanion("系统伴侣设备暂时不可用，请继续使用后台自动连接");
        }
    }

    @PluginMethod
    public void refreshBackgroundAuthorization(PluginCall call) {
        // The application context is captured for use in the asynchronous completion callback.
        Context appContext = getContext().getApplicationContext();
        String cookie = "";
        try {
            // Reads the WebView cookies for the sync base URL. A null value becomes empty, and an
            // exception is logged and leaves the value empty, so both end in the rejection below.
            cookie = CookieManager.getInstance().getCookie(BackgroundSyncScheduler.baseUrl());
            cookie = cookie == null ? "" : cookie.trim();
        } catch (RuntimeException error) {
            SelretraCrashLogger.record(appContext, "background-auth:read-cookie", error);
        }
        if (cookie.isEmpty()) {
            call.reject("未读取到登录状态，请先在爸妈好完成登录后再试");
            return;
        }

        // On completion, readiness is judged by re-reading the credential snapshot. If it is not
        // ready, the call rejects with the stored lastError, or with a generic message when that
        // is null or empty.
        BackgroundCredentialStore.rebootstrapAsync(appContext, cookie, () -> {
            BackgroundCredentialStore.Snapshot snapshot =
                BackgroundCredentialStore.snapshot(appContext);
            if (!snapshot.ready) {
                String error = snapshot.lastError == null || snapshot.lastError.isEmpty()
                    ? "登录授权暂未完成，请稍后重试"
                    : snapshot.lastError;
                call.reject(error);
                return;
            }

            // Scheduling runs only after credentials are ready: periodic sync plus an immediate
            // outbox upload.
            BackgroundSyncScheduler.schedule(appContext);
            BackgroundSyncScheduler.scheduleOutboxUploadNow(appContext);
            JSObject result = new JSObject();
            result.put("ready", true);
            result.put("accessExpiresAt", snapshot.accessExpiresAt);
            result.put("lastRefreshAt", snapshot.lastRefreshAt);
            call.resolve(result);
        });
    }

    @Override
    protected void handleOnActivityResult(
        int requestCode,
        int resultCode,
        Intent data
    ) {
        // Other request codes, and results that arrive with no pending call, are ignored after the
        // base handling.
        super.handleOnActivityResult(requestCode, resultCode, data);
        if (requestCode != COMPANION_ASSOCIATION_REQUEST || pendingCompanionCall == null)
            return;

        // RESULT_OK succeeds only if captureAssociationResult finds an association for the bound
        // ring. Cancel resolves with canceled true rather than rejecting, and any other code
        // rejects.
        if (resultCode == Activity.RESULT_OK) {
            if (RingCompanionManager.captureAssociationResult(getContext(), data))
                finishCompanionAssociation(false);
            else
                rejectPendingCompanion("系统已返回，但没有找到当前绑定指环的关联记录");
        } else if (resultCode == Activity.RESULT_CANCELED) {
            finishCompanionAssociation(true);
        } else {
            rejectPendingCompanion("系统伴侣设备确认未完成");
        }
    }

    @PluginMethod
    public void openBackgroundReliabilitySettings(PluginCall call) {
        // The target defaults to "app"; "permissions" and any unknown value also open the app
        // details screen.
        String target = call.getString("target", "app");
        boolean fallbackUsed = false;
        boolean opened;
        switch (target) {
            case "battery":
                opened = openBatteryOptimizationSettings();
                break;
            case "notification":
                opened = openNotificationSettings();
                break;
            case "bluetooth":
                opened = launch(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                break;
            // If no manufacturer autostart screen starts, app details are tried, and fallback is
            // true only when that second launch succeeded.
            case "autostart":
                opened = openOemAutoStartSettings();
                if (!opened) {
                    opened = openAppDetails();
                    fallbackUsed = opened;
                }
                break;
            case "permissions":
            case "app":
            default:
                opened = openAppDetails();
                break;
        }
        // Rejects only when every attempt for the chosen target failed.
        if (!opened) {
            call.reject("当前手机无法打开对应设置，请在系统设置中找到爸妈好");
            return;
        }

        JSObject result = new JSObject();
        result.put("opened", true);
        result.put("target", target);
        result.put("fallback", fallbackUsed);
        // Reports the raw manufacturer string, untrimmed, unlike the status method.
        result.put("manufacturer", Build.MANUFACTURER == null ? "" : Build.MANUFACTURER);
        call.resolve(result);
    }

    // When the app is already exempt, opens the general optimization list directly. Otherwise it
    // tries the per-package exemption request first and falls back to the list.
    private boolean openBatteryOptimizationSettings() {
        Context context = getContext();
        PowerManager powerManager =
            (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (
            powerManager != null &&
            powerManager.isIgnoringBatteryOptimizations(context.getPackageName())
        ) {
            return launch(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
        }

        Intent request = new Intent(
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:" + context.getPackageName())
        );
        if (launch(request))
            return true;
        return launch(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
    }

    private boolean openNotificationSettings() {
        // Per-app notification settings are keyed by package name; if they cannot be started, app
        // details are opened instead.
        Intent settings = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        settings.putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
        if (launch(settings))
            return true;
        return openAppDetails();
    }

    private boolean openAppDetails() {
        return launch(new Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:" + getContext().getPackageName())
        ));
    }

    // Tries candidates in list order and stops at the first that starts. An empty list returns
    // false, which sends the autostart target to app details.
    private boolean openOemAutoStartSettings() {
        for (ComponentName candidate : oemAutoStartCandidates()) {
            Intent intent = new Intent();
            intent.setComponent(candidate);
            if (launch(intent))
                return true;
        }
        return false;
    }

    // Resolves each candidate without launching it; a null PackageManager or no matching activity
    // gives false.
    private boolean hasResolvableOemAutoStartSettings() {
        PackageManager packageManager = getContext().getPackageManager();
        if (packageManager == null)
            return false;
        for (ComponentName candidate : oemAutoStartCandidates()) {
            Intent intent = new Intent();
            intent.setComponent(candidate);
            if (
                packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null
            ) {
                return true;
            }
        }
        return false;
    }

    // The manufacturer is lowercased with Locale.ROOT and matched by substring, and only the first
    // matching branch adds entries, so branch order matters. A manufacturer matching no branch
    // gets an empty list, which makes the status report "not_applicable".
    private List<ComponentName> oemAutoStartCandidates() {
        String manufacturer = Build.MANUFACTURER == null
            ? ""
            : Build.MANUFACTURER.toLowerCase(Locale.ROOT);
        List<ComponentName> candidates = new ArrayList<>();

        if (manufacturer.contains("huawei")) {
            candidates.add(new ComponentName(
                "com.huawei.systemmanager",
                "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"
            ));
            candidates.add(new ComponentName(
                "com.huawei.systemmanager",
                "com.huawei.systemmanager.optimize.bootstart.BootStartActivity"
            ));
            candidates.add(new ComponentName(
                "com.huawei.systemmanager",
                "com.huawei.systemmanager.optimize.process.ProtectActivity"
            ));
        } else if (manufacturer.contains("honor")) {
            // This branch lists its own package's screen first, then the first branch's startup
            // screen as a second try.
            candidates.add(new ComponentName(
                "com.hihonor.systemmanager",
                "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity"
            ));
            candidates.add(new ComponentName(
                "com.huawei.systemmanager",
                "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"
            ));
        } else if (manufacturer.contains("xiaomi") || manufacturer.contains("redmi")) {
            candidates.add(new ComponentName(
                "com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity"
            ));
        } else if (
            manufacturer.contains("oppo") ||
            manufacturer.contains("realme") ||
            manufacturer.contains("oneplus")
        ) {
            candidates.add(new ComponentName(
                "com.oplus.safecenter",
                "com.oplus.safecenter.permission.startup.StartupAppListActivity"
            ));
            candidates.add(new ComponentName(
                "com.coloros.safecenter",
                "com.coloros.safecenter.permission.startup.StartupAppListActivity"
            ));
        } else if (manufacturer.contains("vivo") || manufacturer.contains("iqoo")) {
            candidates.add(new ComponentName(
                "com.vivo.permissionmanager",
                "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"
            ));
            candidates.add(new ComponentName(
                "com.iqoo.secure",
                "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"
            ));
        } else if (manufacturer.contains("meizu")) {
            candidates.add(new ComponentName(
                "com.meizu.safe",
                "com.meizu.safe.permission.SmartBGActivity"
            ));
        }

        return candidates;
    }

    // Uses the same substring order as the candidate list. The first two branches return the same
    // text, and a null or unmatched manufacturer gets the generic text.
    private String oemBackgroundGuide(String manufacturerValue) {
        String manufacturer = manufacturerValue == null
            ? ""
            : manufacturerValue.toLowerCase(Locale.ROOT);
        if (manufacturer.contains("huawei")) {
            return "请在应用启动管理中允许爸妈好自动启动、关联启动和后台活动";
        }
        if (manufacturer.contains("honor")) {
            return "请在应用启动管理中允许爸妈好自动启动、关联启动和后台活动";
        }
        if (manufacturer.contains("xiaomi") || manufacturer.contains("redmi")) {
            return "请允许爸妈好自启动，并将省电策略设为无限制";
        }
        if (
            manufacturer.contains("oppo") ||
            manufacturer.contains("realme") ||
            manufacturer.contains("oneplus")
        ) {
            return "请允许爸妈好自启动和后台运行";
        }
        if (manufacturer.contains("vivo") || manufacturer.contains("iqoo")) {
            return "请允许爸妈好自启动和高耗电后台运行";
        }
        return "请允许爸妈好自启动、后台运行，并关闭严格省电限制";
    }

    // Checks in order and returns the first label that matches; this list covers one manufacturer
    // that the candidate list does not. A null or blank value returns "Android", and anything else
    // unmatched returns the trimmed raw value.
    private String manufacturerLabel(String manufacturerValue) {
        String manufacturer = manufacturerValue == null
            ? ""
            : manufacturerValue.toLowerCase(Locale.ROOT);
        if (manufacturer.contains("huawei")) return "华为";
        if (manufacturer.contains("honor")) return "荣耀";
        if (manufacturer.contains("xiaomi") || manufacturer.contains("redmi")) return "小米";
        if (manufacturer.contains("oppo")) return "OPPO";
        if (manufacturer.contains("realme")) return "realme";
        if (manufacturer.contains("oneplus")) return "一加";
        if (manufacturer.contains("vivo") || manufacturer.contains("iqoo")) return "vivo";
        if (manufacturer.contains("samsung")) return "三星";
        if (manufacturer.contains("meizu")) return "魅族";
        if (manufacturerValue == null || manufacturerValue.trim().isEmpty()) return "Android";
        return manufacturerValue.trim();
    }

    // NEW_TASK is added because the activity is started from the plugin's context. Any
    // RuntimeException, such as ActivityNotFoundException, turns into false so callers can try the
    // next intent. The flag is added to the caller's intent object.
    private boolean launch(Intent intent) {
        try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            return true;
        } catch (RuntimeException error) {
            return false;
        }
    }

    // The null guard makes completion happen at most once, even if a callback and an activity
    // result both arrive. The field is cleared and the saved call freed before resolving.
    private void finishCompanionAssociation(boolean canceled) {
        PluginCall call = pendingCompanionCall;
        if (call == null)
            return;
        pendingCompanionCall = null;
        freeSavedCall();

        // Only a real association restarts presence observation and, when keep-alive is enabled,
        // the foreground service. A service start failure is logged, not passed to the caller.
        if (!canceled) {
            RingCompanionManager.ensureObservation(
                getContext(),
                "plugin_association_complete"
            );
            if (RwFitRingKeepAliveService.isEnabled(getContext())) {
                try {
                    ContextCompat.startForegroundService(
                        getContext(),
                        RwFitRingKeepAliveService.intent(getContext())
                    );
                } catch (RuntimeException error) {
                    SelretraCrashLogger.record(
                        getContext(),
                        "companion:restart-service",
                        error
                    );
                }
            }
        }

        // The resolved object is the companion snapshot plus canceled. If converting the snapshot
        // throws, only canceled is returned.
        JSObject result;
        try {
            result = JSObject.fromJSONObject(RingCompanionManager.snapshot(getContext()));
        } catch (Exception error) {
            result = new JSObject();
        }
        result.put("canceled", canceled);
        call.resolve(result);
    }

    // Uses the same once-only guard as finishCompanionAssociation; a call already settled makes
    // this a no-op.
    private void rejectPendingCompanion(String message) {
        PluginCall call = pendingCompanionCall;
        if (call == null)
            return;
        pendingCompanionCall = null;
        freeSavedCall();
        call.reject(message);
    }
}
