/*
 * Capacitor plugin that exposes HUAWEI Health authorization and sync to the web layer and converts
 * the Java data types into JSObject and JSArray payloads. Each plugin method delegates to
 * HuaweiHealthRuntime, whose Callback onSuccess or onError resolves or rejects the PluginCall.
 * requestAuthorization launches an activity whose outcome arrives in authorizationResult. On
 * RESULT_OK, that result's data goes on to completeAuthorization. Status responses share the
 * fields built by statusObject, and syncRecentDays adds days and a report to them after recording
 * the sync outcome.
 */
package top.selretra.app;

import android.content.Intent;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@CapacitorPlugin(name = "HuaweiHealth")
public class HuaweiHealthPlugin extends Plugin {
    @PluginMethod
    public void getStatus(PluginCall call) {
        // Resolves at once with the current access state plus the last sync time and error that
        // HuaweiHealthRuntime reports.
        call.resolve(statusObject(HuaweiHealthRuntime.getAccess(getContext())));
    }

    @PluginMethod
    public void requestAuthorization(PluginCall call) {
        // Any exception while building or launching the intent rejects the call. A fallback
        // message is used when the exception carries none.
        try {
            Intent intent = HuaweiHealthRuntime.createAuthorizationIntent(getActivity());
            // The string must match the name of the @ActivityCallback method below, so that
            // Capacitor routes the activity result to it.
            startActivityForResult(call, intent, "authorizationResult");
        } catch (Exception error) {
            call.reject(error.getMessage() == null ? "无法打开 HUAWEI Health 授权" : error.getMessage());
        }
    }

    @ActivityCallback
    private void authorizationResult(PluginCall call, ActivityResult result) {
        // A cancelled or failed activity resolves rather than rejects. It reports
        // authorization_required with no granted scopes, so every requested scope shows up as
        // missing.
        if (result == null || result.getResultCode() != android.app.Activity.RESULT_OK) {
            call.resolve(statusObject(new HuaweiHealthData.Access(
                "authorization_required", "已取消授权", HuaweiHealthRuntime.REQUESTED_SCOPES, Collections.emptyList()
            )));
            return;
        }
        HuaweiHealthRuntime.completeAuthorization(result.getData(), new HuaweiHealthAdapter.Callback<HuaweiHealthData.Access>() {
            @Override public void onError(String code, String message) { call.reject(message, code); }
            @Override public void onSuccess(HuaweiHealthData.Access access) { call.resolve(statusObject(access)); }
        });
    }

    @PluginMethod
    public void cancelAuthorization(PluginCall call) {
        HuaweiHealthRuntime.cancelAuthorization(getContext(), new HuaweiHealthAdapter.Callback<HuaweiHealthData.Access>() {
            @Override public void onError(String code, String message) { call.reject(message, code); }
            @Override public void onSuccess(HuaweiHealthData.Access access) { call.resolve(statusObject(access)); }
        });
    }

    @PluginMethod
    public void syncRecentDays(PluginCall call) {
        // A missing days option falls back to MAX_DAYS. Whatever value reaches readRecentDays,
        // SyncResult caps the returned list at MAX_DAYS.
        Integer daysValue = call.getInt("days", HuaweiHealthData.MAX_DAYS);
        int days = daysValue == null ? HuaweiHealthData.MAX_DAYS : daysValue;
        HuaweiHealthRuntime.readRecentDays(getContext(), days, new HuaweiHealthAdapter.Callback<HuaweiHealthData.SyncResult>() {
            @Override public void onError(String code, String message) {
                // The failure is stored as code:message before the call is rejected.
                HuaweiHealthRuntime.recordSync(getContext(), false, code + ":" + message);
                call.reject(message, code);
            }
            @Override public void onSuccess(HuaweiHealthData.SyncResult result) {
                // recordSync runs before statusObject reads lastSyncedAt and lastError from
                // HuaweiHealthRuntime, so the payload is built after this sync has been recorded.
                HuaweiHealthRuntime.recordSync(getContext(), true, "");
                JSObject payload = statusObject(result.access);
                payload.put("source", HuaweiHealthData.SOURCE);
                JSArray daysArray = new JSArray();
                for (HuaweiHealthData.Day day : result.days) daysArray.put(dayObject(day));
                payload.put("days", daysArray);
                payload.put("report", reportObject(result.report));
                call.resolve(payload);
            }
        });
    }

    /**
     * missingScopes lists requested scopes absent from the granted list, in requested order:
     * requested [a, b, c] with granted [b] gives [a, c]. supportedMetrics is always the same nine
     * metric keys, whatever was granted.
     */
    private JSObject statusObject(HuaweiHealthData.Access access) {
        JSObject object = new JSObject();
        object.put("state", access.state);
        object.put("message", access.message);
        object.put("source", HuaweiHealthData.SOURCE);
        object.put("requestedScopes", array(access.requestedScopes));
        object.put("grantedScopes", array(access.grantedScopes));
        JSArray missing = new JSArray();
        for (String scope : access.requestedScopes) if (!access.grantedScopes.contains(scope)) missing.put(scope);
        object.put("missingScopes", missing);
        object.put("lastSyncedAt", HuaweiHealthRuntime.lastSyncAt(getContext()));
        object.put("lastError", HuaweiHealthRuntime.lastError(getContext()));
        object.put("supportedMetrics", array(Arrays.asList(
            HuaweiHealthData.METRIC_STEPS, HuaweiHealthData.METRIC_DISTANCE, HuaweiHealthData.METRIC_CALORIES,
            HuaweiHealthData.METRIC_ALTITUDE, HuaweiHealthData.METRIC_HEART_RATE, HuaweiHealthData.METRIC_RESTING_HEART_RATE,
            HuaweiHealthData.METRIC_PRESSURE, HuaweiHealthData.METRIC_SLEEP, HuaweiHealthData.METRIC_BLOOD_OXYGEN
        )));
        return object;
    }

    /**
     * Scalar metrics go through put, so absent values are left out of the JSON instead of
     * appearing as null. The date, timestamp, sample and source keys are always present.
     */
    private JSObject dayObject(HuaweiHealthData.Day day) {
        JSObject object = new JSObject();
        object.put("date", day.date);
        object.put("collectedAt", day.collectedAt);
        object.put("importedAt", day.importedAt);
        put(object, "steps", day.steps);
        put(object, "distanceMeters", day.distanceMeters);
        put(object, "calories", day.calories);
        put(object, "altitudeAverage", day.altitudeAverage);
        put(object, "altitudeMinimum", day.altitudeMinimum);
        put(object, "altitudeMaximum", day.altitudeMaximum);
        put(object, "heartRateAverage", day.heartRateAverage);
        put(object, "heartRateMinimum", day.heartRateMinimum);
        put(object, "heartRateMaximum", day.heartRateMaximum);
        put(object, "restingHeartRate", day.restingHeartRate);
        put(object, "sleepMinutes", day.sleepMinutes);
        put(object, "bloodOxygenAverage", day.bloodOxygenAverage);
        put(object, "bloodOxygenMinimum", day.bloodOxygenMinimum);
        put(object, "bloodOxygenMaximum", day.bloodOxygenMaximum);
        put(object, "pressureAverage", day.pressureAverage);
        put(object, "pressureMinimum", day.pressureMinimum);
        put(object, "pressureMaximum", day.pressureMaximum);
        object.put("heartRateSamples", samples(day.heartRateSamples));
        object.put("bloodOxygenSamples", samples(day.bloodOxygenSamples));
        object.put("pressureSamples", samples(day.pressureSamples));
        object.put("sourceApps", array(day.sourceApps));
        object.put("sourcePackages", array(day.sourcePackages));
        object.put("metricSourceApps", map(day.metricSourceApps));
        object.put("metricSourcePackages", map(day.metricSourcePackages));
        return object;
    }

    private JSObject reportObject(HuaweiHealthData.SyncReport report) {
        JSObject object = new JSObject();
        // A null report still yields an object, just an empty one, so the payload always carries a
        // report key.
        if (report == null) return object;
        object.put("state", report.state);
        object.put("rangeStart", report.rangeStart);
        object.put("rangeEnd", report.rangeEnd);
        object.put("syncedAt", report.syncedAt);
        JSArray metrics = new JSArray();
        for (HuaweiHealthData.MetricReport metric : report.metrics) {
            JSObject item = new JSObject();
            item.put("key", metric.key); item.put("label", metric.label); item.put("state", metric.state);
            item.put("recordCount", metric.recordCount); item.put("dayCount", metric.dayCount);
            item.put("sourceApps", array(metric.sourceApps)); item.put("sourcePackages", array(metric.sourcePackages));
            item.put("message", metric.message);
            metrics.put(item);
        }
        object.put("metrics", metrics);
        return object;
    }

    /**
     * A null list becomes an empty array.
     */
    private static JSArray array(List<String> values) {
        JSArray array = new JSArray();
        if (values != null) for (String value : values) array.put(value);
        return array;
    }

    /**
     * Each sample becomes an object with its timestamp string and numeric value, kept in list
     * order.
     */
    private static JSArray samples(List<HuaweiHealthData.ValueSample> values) {
        JSArray array = new JSArray();
        if (values != null) {
            for (HuaweiHealthData.ValueSample value : values) {
                JSObject object = new JSObject();
                object.put("at", value.at);
                object.put("value", value.value);
                array.put(object);
            }
        }
        return array;
    }

    /**
     * Each metric key maps to a JSON array of its source names, in the map's iteration order.
     */
    private static JSObject map(Map<String, List<String>> values) {
        JSObject object = new JSObject();
        if (values != null) {
            for (Map.Entry<String, List<String>> entry : values.entrySet()) {
                object.put(entry.getKey(), array(entry.getValue()));
            }
        }
        return object;
    }

    /**
     * Skips null values so that missing metrics are omitted rather than sent as null.
     */
    private static void put(JSObject object, String key, Object value) {
        if (value != null) object.put(key, value);
    }
}
