/*
 * Exposes Health Connect to the Capacitor web layer as the plugin HealthConnect, with methods for
 * status, permission request, recent-day sync and settings. Each method delegates to
 * HealthConnectRuntime and converts the callback result into JSObjects built on baseStatus, so
 * every response carries the same SDK, last-sync and metric-list fields. Runtime errors resolve
 * the call with the error code as state. Only a failure to open the permission screen or the
 * settings screen rejects. Permission results return through healthPermissionsResult, which reads
 * access again before answering.
 */
package top.selretra.app;

import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.health.connect.client.HealthConnectClient;
import androidx.health.connect.client.contracts.HealthPermissionsRequestContract;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Map;
import java.util.Set;

@CapacitorPlugin(name = "HealthConnect")
public class HealthConnectPlugin extends Plugin {
    /**
     * On error the call still resolves, with the code as state and without the permission fields
     * that statusObject adds.
     */
    @PluginMethod
    public void getStatus(PluginCall call) {
        HealthConnectRuntime.getAccess(
            getContext(),
            new HealthConnectRuntime.Callback<HealthConnectData.Access>() {
                @Override
                public void onSuccess(HealthConnectData.Access access) {
                    call.resolve(statusObject(access));
                }

                @Override
                public void onError(String code, String message) {
                    call.resolve(baseStatus(code, message));
                }
            }
        );
    }

    @PluginMethod
    public void requestAuthorization(PluginCall call) {
        // When the SDK is not available, no permission screen opens and the caller gets the same
        // answer getStatus gives.
        int sdkStatus = HealthConnectRuntime.sdkStatus(getContext());
        if (sdkStatus != HealthConnectClient.SDK_AVAILABLE) {
            getStatus(call);
            return;
        }
        try {
            Set<String> requested = HealthConnectRuntime.requestedPermissions(getContext());
            Intent intent = new HealthPermissionsRequestContract()
                .createIntent(getContext(), requested);
            // The string names the @ActivityCallback method below, so renaming either one breaks
            // the link.
            startActivityForResult(call, intent, "healthPermissionsResult");
        } catch (RuntimeException exception) {
            // When the exception has no message, a fixed fallback text is used.
            call.reject(exception.getMessage() != null
                ? exception.getMessage()
                : "无法打开 Health Connect 授权页面");
        }
    }

    /**
     * The set parsed from the contract result is sent separately as newlyGrantedPermissions. The
     * full permission picture comes from a fresh getAccess read.
     */
    @ActivityCallback
    private void healthPermissionsResult(PluginCall call, ActivityResult result) {
        Set<String> newlyGranted = new HealthPermissionsRequestContract()
            .parseResult(result.getResultCode(), result.getData());
        HealthConnectRuntime.getAccess(
            getContext(),
            new HealthConnectRuntime.Callback<HealthConnectData.Access>() {
                @Override
                public void onSuccess(HealthConnectData.Access access) {
                    JSObject status = statusObject(access);
                    status.put("newlyGrantedPermissions", stringArray(newlyGranted));
                    call.resolve(status);
                }

                @Override
                public void onError(String code, String message) {
                    call.resolve(baseStatus(code, message));
                }
            }
        );
    }

    @PluginMethod
    public void syncRecentDays(PluginCall call) {
        // Defaults to MAX_DAYS when JavaScript omits days. The same raw value goes to the runtime
        // and to recordSync.
        int days = call.getInt("days", HealthConnectData.MAX_DAYS);
        HealthConnectRuntime.readRecentDaysWithReport(
            getContext(),
            days,
            new HealthConnectRuntime.Callback<HealthConnectData.SyncReport>() {
                @Override
                public void onSuccess(HealthConnectData.SyncReport payload) {
                    // The sync is recorded before the response is built, so lastSyncedAt in
                    // baseStatus already reflects this run.
                    HealthConnectRuntime.recordSync(getContext(), true, "", days);
                    // The report's accessState becomes the response state.
                    JSObject status = baseStatus(payload.accessState, payload.message);
                    JSArray daysArray = new JSArray();
                    for (HealthConnectData.Day day : payload.days) {
                        daysArray.put(dayObject(day));
                    }
                    status.put("days", daysArray);
                    status.put("source", HealthConnectData.SOURCE);
                    status.put("syncStatus", payload.syncStatus);
                    status.put("readMetricCount", payload.readMetricCount);
                    JSObject timeRange = new JSObject();
                    timeRange.put("from", payload.fromDate);
                    timeRange.put("to", payload.toDate);
                    status.put("timeRange", timeRange);
                    JSArray metricArray = new JSArray();
                    for (HealthConnectData.MetricReport metric : payload.metrics) {
                        metricArray.put(metricObject(metric));
                    }
                    status.put("metrics", metricArray);
                    call.resolve(status);
                }

                @Override
                public void onError(String code, String message) {
                    // The failure is stored as "code:message" text.
                    HealthConnectRuntime.recordSync(getContext(), false, code + ":" + message);
                    JSObject status = baseStatus(code, message);
                    // An empty days array lets JavaScript read days on both the success and
                    // failure paths.
                    status.put("days", new JSArray());
                    call.resolve(status);
                }
            }
        );
    }

    @PluginMethod
    public void openSettings(PluginCall call) {
        // A null intent means no Health Connect settings screen can be opened.
        Intent intent = HealthConnectRuntime.settingsIntent(getContext());
        if (intent == null) {
            call.reject("当前手机没有可打开的 Health Connect 设置");
            return;
        }
        try {
            // FLAG_ACTIVITY_NEW_TASK lets the start succeed when the context is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            call.resolve();
        } catch (RuntimeException exception) {
            call.reject(exception.getMessage() != null
                ? exception.getMessage()
                : "无法打开 Health Connect 设置");
        }
    }

    /**
     * available and permission both come from canReadAny. permission is "granted" once any read
     * permission is held, even when others are still missing, and "prompt" otherwise.
     */
    private JSObject statusObject(HealthConnectData.Access access) {
        JSObject status = baseStatus(access.state, access.message);
        status.put("available", access.canReadAny());
        status.put("permission", access.canReadAny() ? "granted" : "prompt");
        status.put("requestedPermissions", stringArray(access.requestedPermissions));
        status.put("grantedPermissions", stringArray(access.grantedPermissions));
        status.put("missingPermissions", stringArray(access.missingPermissions()));
        return status;
    }

    /**
     * Shared response base. lastSyncedAt is null unless a positive timestamp is stored.
     * readMetrics always lists the five metric keys regardless of grants, and writeMetrics is
     * always empty with readOnly true.
     */
    private JSObject baseStatus(String code, String message) {
        JSObject status = new JSObject();
        status.put("state", code);
        status.put("message", message);
        status.put("sdkStatus", HealthConnectRuntime.sdkStatus(getContext()));
        long syncedAt = HealthConnectRuntime.lastSyncedAt(getContext());
        status.put("lastSyncedAt", syncedAt > 0L ? syncedAt : null);
        status.put("lastError", HealthConnectRuntime.lastError(getContext()));
        status.put("readOnly", true);
        JSArray readMetrics = new JSArray();
        readMetrics.put(HealthConnectData.METRIC_STEPS);
        readMetrics.put(HealthConnectData.METRIC_HEART_RATE);
        readMetrics.put(HealthConnectData.METRIC_RESTING_HEART_RATE);
        readMetrics.put(HealthConnectData.METRIC_SLEEP);
        readMetrics.put(HealthConnectData.METRIC_BLOOD_OXYGEN);
        status.put("readMetrics", readMetrics);
        status.put("writeMetrics", new JSArray());
        return status;
    }

    /**
     * Keeps the iterable's order, and null gives an empty array.
     */
    private JSArray stringArray(Iterable<String> values) {
        JSArray array = new JSArray();
        if (values != null) {
            for (String value : values) {
                array.put(value);
            }
        }
        return array;
    }

    /**
     * Null metric fields are passed through unchanged. Oxygen samples become {at, value} objects,
     * and the per-metric origin maps go through stringMap.
     */
    private JSObject dayObject(HealthConnectData.Day day) {
        JSObject object = new JSObject();
        object.put("date", day.date);
        object.put("collectedAt", day.collectedAt);
        object.put("steps", day.steps);
        object.put("heartRateAverage", day.heartRateAverage);
        object.put("heartRateMinimum", day.heartRateMinimum);
        object.put("heartRateMaximum", day.heartRateMaximum);
        object.put("restingHeartRate", day.restingHeartRate);
        object.put("sleepMinutes", day.sleepMinutes);
        object.put("bloodOxygenAverage", day.bloodOxygenAverage);
        object.put("bloodOxygenMinimum", day.bloodOxygenMinimum);
        object.put("bloodOxygenMaximum", day.bloodOxygenMaximum);
        JSArray samples = new JSArray();
        for (HealthConnectData.ValueSample sample : day.bloodOxygenSamples) {
            JSObject pair = new JSObject();
            pair.put("at", sample.at);
            pair.put("value", sample.value);
            samples.put(pair);
        }
        object.put("bloodOxygenSamples", samples);
        object.put("sourcePackages", stringArray(day.sourcePackages));
        object.put("sourceApps", stringArray(day.sourceApps));
        object.put("metricSourcePackages", stringMap(day.metricSourcePackages));
        object.put("metricSourceApps", stringMap(day.metricSourceApps));
        object.put("importedAt", day.importedAt);
        return object;
    }

    /**
     * dayCount is the number of distinct dates. potentialRingDuplicate is true when at least one
     * record was flagged, and the raw flagged count is not sent.
     */
    private JSObject metricObject(HealthConnectData.MetricReport metric) {
        JSObject object = new JSObject();
        object.put("key", metric.key);
        object.put("label", metric.label);
        object.put("state", metric.state);
        object.put("supported", metric.supported);
        object.put("recordCount", metric.recordCount);
        object.put("dayCount", metric.dates.size());
        object.put("countUnit", metric.countUnit);
        object.put("sourcePackages", stringArray(metric.sourcePackages));
        object.put("sourceApps", stringArray(metric.sourceApps));
        object.put("potentialRingDuplicate", metric.potentialDuplicateRecords > 0);
        object.put("excludedSelfRecords", metric.excludedSelfRecords);
        return object;
    }

    /**
     * Maps each key to an array of its strings, and null gives an empty object.
     */
    private JSObject stringMap(Map<String, ? extends Iterable<String>> values) {
        JSObject object = new JSObject();
        if (values != null) {
            for (Map.Entry<String, ? extends Iterable<String>> entry : values.entrySet()) {
                object.put(entry.getKey(), stringArray(entry.getValue()));
            }
        }
        return object;
    }
}
