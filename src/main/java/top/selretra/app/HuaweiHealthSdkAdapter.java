/*
 * Reads recent daily health metrics through the Huawei Health Kit library and turns them into
 * per-day summaries and a sync report. Authorization goes through HUAWEI ID sign-in, and the
 * granted scope URIs decide which metric plans in PLANS are read. readRecentDays starts one
 * asynchronous read per granted plan. A Coordinator counts the outstanding reads and collects each
 * parsed batch; once all have returned, it groups readings by local date and source package,
 * resolves app names and delivers one SyncResult. parse filters and de-duplicates samples,
 * DayBucket keeps statistics per metric and source, and toDay picks one source per metric to build
 * each Day.
 */
package top.selretra.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.huawei.hms.hihealth.DataController;
import com.huawei.hms.hihealth.HuaweiHiHealth;
import com.huawei.hms.hihealth.data.DataCollector;
import com.huawei.hms.hihealth.data.DataType;
import com.huawei.hms.hihealth.data.Field;
import com.huawei.hms.hihealth.data.HealthDataTypes;
import com.huawei.hms.hihealth.data.HealthFields;
import com.huawei.hms.hihealth.data.SamplePoint;
import com.huawei.hms.hihealth.data.SampleSet;
import com.huawei.hms.hihealth.data.Value;
import com.huawei.hms.hihealth.options.ReadOptions;
import com.huawei.hms.hihealth.result.ReadReply;
import com.huawei.hms.support.api.entity.auth.Scope;
import com.huawei.hms.support.hwid.HuaweiIdAuthAPIManager;
import com.huawei.hms.support.hwid.HuaweiIdAuthManager;
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParams;
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParamsHelper;
import com.huawei.hms.support.hwid.result.AuthHuaweiId;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Holds no instance state; the state of each sync lives in the Coordinator that readRecentDays
 * creates, and the other calls look up the signed-in account when they run.
 */
final class HuaweiHealthSdkAdapter implements HuaweiHealthAdapter {
    /**
     * Serves as the fallback source when a sample names no collector package, and localAppName
     * shows the library's own source label for it.
     */
    private static final String PACKAGE_HUAWEI_HEALTH = "com.huawei.health";
    /**
     * Captured once at class load; all day boundaries and reading dates use this zone, so a device
     * time-zone change while the process runs is not picked up.
     */
    private static final ZoneId LOCAL_ZONE = ZoneId.systemDefault();
    /**
     * Mode numbers select the per-metric parsing rules in parse and the special case in isGranted;
     * they are only compared for equality.
     */
    private static final int MODE_STEPS = 1;
    private static final int MODE_HEART = 2;
    private static final int MODE_RESTING_HEART = 3;
    private static final int MODE_SLEEP = 4;
    private static final int MODE_SPO2 = 5;
    private static final int MODE_DISTANCE = 6;
    private static final int MODE_CALORIES = 7;
    private static final int MODE_ALTITUDE = 8;
    private static final int MODE_PRESSURE = 9;

    /**
     * This order fixes the order in which reads start and the order of metric entries in the
     * report. Each key must match the literal keys used in DayBucket.toDay, or that metric's
     * readings are grouped but never reported. The sleep plan has no field because parse computes
     * its value from the sample's duration.
     */
    private static final List<Plan> PLANS = Collections.unmodifiableList(Arrays.asList(
            new Plan("steps", "步数", "https://www.huawei.com/healthkit/step.read", DataType.DT_CONTINUOUS_STEPS_DELTA, Field.FIELD_STEPS_DELTA, MODE_STEPS),
            new Plan("distance", "距离", "https://www.huawei.com/healthkit/distance.read", DataType.DT_CONTINUOUS_DISTANCE_DELTA, Field.FIELD_DISTANCE_DELTA, MODE_DISTANCE),
            new Plan("calories", "热量", "https://www.huawei.com/healthkit/calories.read", DataType.DT_CONTINUOUS_CALORIES_BURNT, Field.FIELD_CALORIES, MODE_CALORIES),
            new Plan("altitude", "海拔", "https://www.huawei.com/healthkit/distance.read", DataType.DT_INSTANTANEOUS_ALTITUDE, Field.ALTITUDE, MODE_ALTITUDE),
            new Plan("heartRate", "心率", "https://www.huawei.com/healthkit/heartrate.read", DataType.DT_INSTANTANEOUS_HEART_RATE, Field.FIELD_BPM, MODE_HEART),
            new Plan("restingHeartRate", "静息心率", "https://www.huawei.com/healthkit/heartrate.read", DataType.DT_INSTANTANEOUS_RESTING_HEART_RATE, Field.FIELD_BPM, MODE_RESTING_HEART),
            new Plan("pressure", "压力", "https://www.huawei.com/healthkit/stress.read", DataType.DT_INSTANTANEOUS_STRESS, Field.SCORE, MODE_PRESSURE),
            new Plan("sleep", "睡眠", "https://www.huawei.com/healthkit/sleep.read", DataType.DT_CONTINUOUS_SLEEP, null, MODE_SLEEP),
            new Plan("bloodOxygen", "血氧", "https://www.huawei.com/healthkit/oxygensaturation.read", HealthDataTypes.DT_INSTANTANEOUS_SPO2, HealthFields.FIELD_SATURATION, MODE_SPO2)
    ));

    @Override
    public HuaweiHealthData.Access getAccess(Context context) {
        // With no signed-in account the access lists nothing as granted; otherwise granted scope
        // URIs are mapped back to requested scope names.
        AuthHuaweiId account = currentAccount();
        return HuaweiHealthData.authorization(
                HuaweiHealthRuntime.REQUESTED_SCOPES,
                account == null ? Collections.emptyList() : grantedScopeNames(account)
        );
    }

    @Override
    public Intent createAuthorizationIntent(Activity activity) {
        // The base ID scope comes first, then one Scope per requested health URI, so a single
        // sign-in screen asks for every metric.
        List<Scope> scopes = new ArrayList<>();
        scopes.add(HuaweiIdAuthAPIManager.HUAWEIID_BASE_SCOPE);
        for (String scopeUri : requestedScopeUris()) {
            scopes.add(new Scope(scopeUri));
        }
        HuaweiIdAuthParams parameters = new HuaweiIdAuthParamsHelper(HuaweiIdAuthParams.DEFAULT_AUTH_REQUEST_PARAM)
                .setIdToken()
                .setAccessToken()
                .setIncludeGranted(true)
                .setScopeList(scopes)
                .createParams();
        return HuaweiIdAuthManager.getService(activity, parameters).getSignInIntent();
    }

    @Override
    public void completeAuthorization(Intent data, HuaweiHealthAdapter.Callback<HuaweiHealthData.Access> callback) {
        // Parses the sign-in result returned to the activity; a failure maps to the code
        // authorization_failed with the exception message or a generic text.
        HuaweiIdAuthManager.parseAuthResultFromIntent(data)
                .addOnSuccessListener(account -> callback.onSuccess(HuaweiHealthData.authorization(
                        HuaweiHealthRuntime.REQUESTED_SCOPES,
                        grantedScopeNames(account)
                )))
                .addOnFailureListener(error -> callback.onError("authorization_failed", safeMessage(error)));
    }

    @Override
    public void cancelAuthorization(Context context, HuaweiHealthAdapter.Callback<HuaweiHealthData.Access> callback) {
        AuthHuaweiId account = currentAccount();
        // There is nothing to revoke when no one is signed in, so the callback reports an empty
        // grant list at once without calling the library.
        if (account == null) {
            callback.onSuccess(HuaweiHealthData.authorization(
                    HuaweiHealthRuntime.REQUESTED_SCOPES,
                    Collections.emptyList()
            ));
            return;
        }
        // On success the result reports an empty grant list directly instead of reading the
        // account again.
        HuaweiHiHealth.getConsentsController(context, account)
                .cancelAuthorization(true)
                .addOnSuccessListener(unused -> callback.onSuccess(HuaweiHealthData.authorization(
                        HuaweiHealthRuntime.REQUESTED_SCOPES,
                        Collections.emptyList()
                )))
                .addOnFailureListener(error -> callback.onError(
                        "cancel_authorization_failed",
                        safeMessage(error)
                ));
    }

    @Override
    public void readRecentDays(
            Context context,
            int requestedDays,
            HuaweiHealthAdapter.Callback<HuaweiHealthData.SyncResult> callback
    ) {
        AuthHuaweiId account = currentAccount();
        HuaweiHealthData.Access access = getAccess(context);
        // The account is checked before any read, and the link scope is required before any plan
        // is tried, whatever per-metric scopes were granted.
        if (account == null) {
            callback.onError("authorization_required", "请先授权 HUAWEI Health");
            return;
        }
        Set<String> granted = new HashSet<>(grantedScopeUris(account));
        if (!granted.contains("https://www.huawei.com/healthkit/huaweihealth.link")) {
            callback.onError(
                    "health_app_authorization_required",
                    "请在 HUAWEI Health 中允许健康数据访问"
            );
            return;
        }

        // Clamps the window to 1..MAX_DAYS days ending today. A requestedDays of 0 or less gives
        // days 1, so startDate equals endDate; 7, when MAX_DAYS allows it, puts startDate six days
        // before today.
        int days = Math.max(1, Math.min(HuaweiHealthData.MAX_DAYS, requestedDays));
        LocalDate endDate = LocalDate.now(LOCAL_ZONE);
        LocalDate startDate = endDate.minusDays(days - 1L);
        // The range runs from local midnight on the start date to the local midnight after today.
        // With days 1 that is one calendar day, 24 hours long except on a daylight-saving change.
        long startTime = startDate.atStartOfDay(LOCAL_ZONE).toInstant().toEpochMilli();
        long endTime = endDate.plusDays(1).atStartOfDay(LOCAL_ZONE).toInstant().toEpochMilli();
        // The coordinator exists before the loop so that unauthorized plans are recorded in the
        // same report as the reads.
        Coordinator coordinator = new Coordinator(context, account, access, startDate, endDate, callback);
        DataController controller = HuaweiHiHealth.getDataController(context, account);

        for (Plan plan : PLANS) {
            // Unauthorized plans are recorded as such and never change the pending count.
            if (!isGranted(plan, granted)) {
                coordinator.unauthorized(plan);
                continue;
            }
            ReadOptions options = new ReadOptions.Builder()
                    .read(plan.dataType)
                    .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
                    .setPageSize(1000)
                    .allowRemoteInquiry()
                    .build();
            // pending is raised before read is called, so a listener that fires at once cannot
            // push the count below zero.
            coordinator.started();
            controller.read(options)
                    .addOnSuccessListener(reply -> coordinator.completed(plan, parse(plan, reply)))
                    .addOnFailureListener(error -> coordinator.failed(plan, safeMessage(error)));
        }
        // The coordinator may finish only after every read has been launched; if no plan was
        // granted, this call alone delivers a result with every metric unauthorized.
        coordinator.startFinished();
    }

    /**
     * Converts one read reply into de-duplicated Readings for a plan; a null reply yields an empty
     * Parsed. Sleep readings come from durations and readings for every other mode come from field
     * values, on separate paths.
     */
    private static Parsed parse(Plan plan, ReadReply reply) {
        Parsed parsed = new Parsed(plan);
        // Prefers the list of sample sets; when that is null or empty it falls back to the single
        // set for the plan's data type.
        List<SampleSet> sampleSets = reply == null ? Collections.emptyList() : reply.getSampleSets();
        if (sampleSets == null || sampleSets.isEmpty()) {
            SampleSet fallback = reply == null ? null : reply.getSampleSet(plan.dataType);
            sampleSets = fallback == null ? Collections.emptyList() : Collections.singletonList(fallback);
        }
        for (SampleSet sampleSet : sampleSets) {
            if (sampleSet == null || sampleSet.getSamplePoints() == null) {
                continue;
            }
            for (SamplePoint point : sampleSet.getSamplePoints()) {
                try {
                    String packageName = sourcePackage(point);
                    // Start time falls back to the sampling time and end time to the start, so a
                    // point that has only a sampling time gets start equal to end.
                    long start = positiveTime(
                            point.getStartTime(TimeUnit.MILLISECONDS),
                            point.getSamplingTime(TimeUnit.MILLISECONDS)
                    );
                    long end = positiveTime(point.getEndTime(TimeUnit.MILLISECONDS), start);
                    if (plan.mode == MODE_SLEEP) {
                        // The stage comes from SLEEP_TYPE, then SLEEP_STATE, and is -1 when
                        // neither is set; a segment with no stage is still kept.
                        int stage = intValue(point, Field.SLEEP_TYPE, Field.SLEEP_STATE);
                        // Stage 4 and zero-length segments are dropped. The date uses end - 1 so a
                        // segment ending exactly at local midnight belongs to the day before:
                        // 23:00 to 00:00 is dated that evening and gives 3,600,000 ms / 60,000 =
                        // 60 minutes.
                        if (stage != 4 && end > start) {
                            parsed.add(new Reading(
                                    dateOf(end - 1),
                                    Math.max(0, (end - start) / 60_000.0),
                                    packageName,
                                    start,
                                    end
                            ));
                        }
                        continue;
                    }

                    // Values are read from the plan's field; unset or unreadable values come back
                    // as NaN and are skipped.
                    double value = number(point.getFieldValue(plan.field));
                    if (!Double.isFinite(value)) {
                        continue;
                    }
                    // Saturation given as a fraction is scaled to percent, so 0.97 becomes 97;
                    // values above 1 are kept as they are.
                    if (plan.mode == MODE_SPO2 && value > 0 && value <= 1) {
                        value *= 100;
                    }
                    // Negative deltas for the three cumulative metrics are dropped so they cannot
                    // lower a day's sum.
                    if ((plan.mode == MODE_STEPS || plan.mode == MODE_DISTANCE || plan.mode == MODE_CALORIES) && value < 0) {
                        continue;
                    }
                    // Stress scores outside 0..100 are discarded, and both ends of the range are
                    // kept.
                    if (plan.mode == MODE_PRESSURE && (value < 0 || value > 100)) {
                        continue;
                    }
                    // The reading's day comes from the sampling time, or from the end time when
                    // the sampling time is not positive.
                    long recordedAt = positiveTime(point.getSamplingTime(TimeUnit.MILLISECONDS), end);
                    parsed.add(new Reading(dateOf(recordedAt), value, packageName, start, end));
                } catch (Exception ignored) {
                    // 华为单个样本格式异常不应中断整批健康数据读取。
                }
            }
        }
        return parsed;
    }

    /**
     * Groups every reading by date string, then metric, then package. Map order follows first
     * appearance, which is why deliver sorts the dates itself.
     */
    private static Map<String, DayBucket> aggregate(Map<String, Parsed> parsedByMetric) {
        Map<String, DayBucket> byDay = new LinkedHashMap<>();
        for (Parsed parsed : parsedByMetric.values()) {
            for (Reading reading : parsed.readings) {
                DayBucket bucket = byDay.computeIfAbsent(reading.date, ignored -> new DayBucket());
                bucket.add(parsed.plan, reading);
            }
        }
        return byDay;
    }

    private static void resolveAppNames(
            Context context,
            AuthHuaweiId account,
            Set<String> packageNames,
            NameCallback callback
    ) {
        // Local names are computed first and remain the result whenever the remote query fails or
        // returns blank names.
        Map<String, String> fallback = new LinkedHashMap<>();
        for (String packageName : packageNames) {
            fallback.put(packageName, localAppName(context, packageName));
        }
        // With no packages the callback runs synchronously with an empty map and the library is
        // not called.
        if (packageNames.isEmpty()) {
            callback.onResolved(fallback);
            return;
        }
        // Remote names replace local ones only when they are non-blank after trimming; the
        // callback fires from either the success or the failure listener.
        HuaweiHiHealth.getConsentsController(context, account)
                .queryAppNameByPkgNames(new ArrayList<>(packageNames))
                .addOnSuccessListener(names -> {
                    if (names != null) {
                        for (Map.Entry<String, String> entry : names.entrySet()) {
                            if (entry.getValue() != null && !entry.getValue().trim().isEmpty()) {
                                fallback.put(entry.getKey(), entry.getValue().trim());
                            }
                        }
                    }
                    callback.onResolved(fallback);
                })
                .addOnFailureListener(ignored -> callback.onResolved(fallback));
    }

    /**
     * Records the chosen source for one metric on one day and adds its count to that metric's
     * totals. A null or empty selection leaves both maps without the metric key. counter must not
     * be null, which deliver ensures by creating one per plan.
     */
    private static void addSource(
            String metricKey,
            Selection selection,
            Map<String, List<String>> packageSources,
            Map<String, List<String>> labelSources,
            Map<String, String> appNames,
            ReportCounter counter,
            String date
    ) {
        if (selection == null || selection.stats.count <= 0) {
            return;
        }
        packageSources.put(metricKey, Collections.singletonList(selection.packageName));
        labelSources.put(metricKey, Collections.singletonList(
                appNames.getOrDefault(selection.packageName, selection.packageName)
        ));
        // Only the chosen source's count is added, and days is a set, so a date counts once per
        // metric however many readings it had.
        counter.records += selection.stats.count;
        counter.days.add(date);
        counter.packages.add(selection.packageName);
    }

    /**
     * Merges the per-metric lists in metric order, keeping each value once at its first position.
     */
    private static List<String> flatten(Map<String, List<String>> sources) {
        LinkedHashSet<String> values = new LinkedHashSet<>();
        for (List<String> value : sources.values()) {
            values.addAll(value);
        }
        return new ArrayList<>(values);
    }

    /**
     * Any package without a resolved name is listed under its package name.
     */
    private static List<String> names(Set<String> packageNames, Map<String, String> appNames) {
        List<String> names = new ArrayList<>();
        for (String packageName : packageNames) {
            names.add(appNames.getOrDefault(packageName, packageName));
        }
        return names;
    }

    /**
     * Rounds half up to one decimal: 72.46 gives 724.6, which rounds to 725 and returns 72.5.
     */
    private static Double round(double value) {
        return Math.round(value * 10) / 10.0;
    }

    /**
     * Builds a time series from the chosen source only, sorted by end time; a null selection gives
     * an empty list.
     */
    private static List<HuaweiHealthData.ValueSample> samples(Selection selection) {
        if (selection == null) {
            return Collections.emptyList();
        }
        List<Reading> readings = new ArrayList<>(selection.stats.readings);
        readings.sort(Comparator.comparingLong(reading -> reading.end));
        // Caps the series at 576 points and keeps the latest by end time; with 600 readings, the
        // first 24 are dropped.
        int maxSamples = 24 * 24;
        if (readings.size() > maxSamples) {
            readings = new ArrayList<>(readings.subList(readings.size() - maxSamples, readings.size()));
        }
        List<HuaweiHealthData.ValueSample> samples = new ArrayList<>();
        for (Reading reading : readings) {
            // The timestamp is the end time, or the start time when the end is not positive,
            // written as an ISO-8601 UTC instant.
            samples.add(new HuaweiHealthData.ValueSample(
                    Instant.ofEpochMilli(positiveTime(reading.end, reading.start)).toString(),
                    round(reading.value)
            ));
        }
        return samples;
    }

    /**
     * Negative epoch values are clamped to 0 first. The result is a yyyy-MM-dd string, which sorts
     * chronologically as text.
     */
    private static String dateOf(long epochMillis) {
        return Instant.ofEpochMilli(Math.max(0, epochMillis)).atZone(LOCAL_ZONE).toLocalDate().toString();
    }

    /**
     * Returns -1 when neither field holds a set value.
     */
    private static int intValue(SamplePoint point, Field first, Field second) {
        Value value = point.getFieldValue(first);
        if (value == null || !value.isSet()) {
            value = point.getFieldValue(second);
        }
        return value == null || !value.isSet() ? -1 : value.asIntValue();
    }

    /**
     * Tries the double, float and int accessors in turn and returns the first that works. NaN
     * marks a value that is unset or that none of them accepts.
     */
    private static double number(Value value) {
        if (value == null || !value.isSet()) {
            return Double.NaN;
        }
        try {
            return value.asDoubleValue();
        } catch (Exception notDouble) {
            try {
                return value.asFloatValue();
            } catch (Exception notFloat) {
                try {
                    return value.asIntValue();
                } catch (Exception notInt) {
                    return Double.NaN;
                }
            }
        }
    }

    /**
     * Prefers the raw collector's package over the collector's own; a missing or blank package is
     * attributed to the health app package.
     */
    private static String sourcePackage(SamplePoint point) {
        DataCollector collector = point.getRawDataCollector();
        if (collector == null) {
            collector = point.getDataCollector();
        }
        String packageName = collector == null ? "" : collector.getPackageName();
        return packageName == null || packageName.trim().isEmpty()
                ? PACKAGE_HUAWEI_HEALTH
                : packageName.trim();
    }

    /**
     * Uses the label from PackageManager; an app that is not installed, or any other error, falls
     * back to the package name, and so does a blank label.
     */
    private static String localAppName(Context context, String packageName) {
        if (PACKAGE_HUAWEI_HEALTH.equals(packageName)) {
            return HuaweiHealthData.SOURCE_LABEL;
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
            CharSequence label = packageManager.getApplicationLabel(info);
            return label == null || label.toString().trim().isEmpty()
                    ? packageName
                    : label.toString().trim();
        } catch (Exception ignored) {
            return packageName;
        }
    }

    /**
     * Any exception from the library is treated as no signed-in account.
     */
    private static AuthHuaweiId currentAccount() {
        try {
            return HuaweiIdAuthManager.getAuthResult();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * This order must match HuaweiHealthRuntime.REQUESTED_SCOPES, because grantedScopeNames pairs
     * the two lists by index.
     */
    private static List<String> requestedScopeUris() {
        return Arrays.asList(
                "https://www.huawei.com/healthkit/step.read",
                "https://www.huawei.com/healthkit/distance.read",
                "https://www.huawei.com/healthkit/calories.read",
                "https://www.huawei.com/healthkit/heartrate.read",
                "https://www.huawei.com/healthkit/stress.read",
                "https://www.huawei.com/healthkit/sleep.read",
                "https://www.huawei.com/healthkit/oxygensaturation.read",
                "https://www.huawei.com/healthkit/historydata.open.week",
                "https://www.huawei.com/healthkit/huaweihealth.link"
        );
    }

    /**
     * Returns an empty list for a null account or null scope list, and skips null scopes and null
     * URIs.
     */
    private static List<String> grantedScopeUris(AuthHuaweiId account) {
        List<String> names = new ArrayList<>();
        if (account == null || account.getAuthorizedScopes() == null) {
            return names;
        }
        for (Scope scope : account.getAuthorizedScopes()) {
            if (scope != null && scope.getScopeUri() != null) {
                names.add(scope.getScopeUri());
            }
        }
        return names;
    }

    /**
     * Keeps each requested scope name whose URI at the same index was granted. REQUESTED_SCOPES
     * must have no more entries than requestedScopeUris, or get throws.
     */
    private static List<String> grantedScopeNames(AuthHuaweiId account) {
        List<String> uris = grantedScopeUris(account);
        List<String> names = new ArrayList<>();
        List<String> requested = requestedScopeUris();
        for (int index = 0; index < HuaweiHealthRuntime.REQUESTED_SCOPES.size(); index += 1) {
            if (uris.contains(requested.get(index))) {
                names.add(HuaweiHealthRuntime.REQUESTED_SCOPES.get(index));
            }
        }
        return names;
    }

    /**
     * Blood-oxygen plans are checked against the oxygen-saturation URI; every other plan is
     * checked against its own scope URI.
     */
    private static boolean isGranted(Plan plan, Set<String> granted) {
        if (plan.mode == MODE_SPO2) {
            return granted.contains("https://www.huawei.com/healthkit/oxygensaturation.read");
        }
        return granted.contains(plan.scope);
    }

    /**
     * Falls back to a fixed message when the error or its message is null.
     */
    private static String safeMessage(Exception error) {
        return error == null || error.getMessage() == null
                ? "HUAWEI Health 请求失败"
                : error.getMessage();
    }

    /**
     * Zero counts as missing here, so a timestamp at the epoch itself also takes the fallback.
     */
    private static long positiveTime(long primary, long fallback) {
        return primary > 0 ? primary : fallback;
    }

    /**
     * Receives the package-to-name map once name resolution is done.
     */
    private interface NameCallback {
        void onResolved(Map<String, String> appNames);
    }

    /**
     * key identifies the metric in every map and report, label is the display text, and scope is
     * the URI checked before reading.
     */
    private static final class Plan {
        final String key;
        final String label;
        final String scope;
        final DataType dataType;
        final Field field;
        final int mode;

        Plan(String key, String label, String scope, DataType dataType, Field field, int mode) {
            this.key = key;
            this.label = label;
            this.scope = scope;
            this.dataType = dataType;
            this.field = field;
            this.mode = mode;
        }
    }

    /**
     * readings keeps insertion order, and seen holds signatures so that a point repeated within a
     * reply, for example in two sample sets, is kept once.
     */
    private static final class Parsed {
        final Plan plan;
        final List<Reading> readings = new ArrayList<>();
        private final Set<String> seen = new HashSet<>();

        Parsed(Plan plan) {
            this.plan = plan;
        }

        void add(Reading reading) {
            // Values are compared to three decimals: 72.0004 and 72.0001 both give 72000 and
            // collide, so only the first is kept.
            String signature = reading.packageName + "|" + reading.start + "|" + reading.end
                    + "|" + Math.round(reading.value * 1000);
            if (seen.add(signature)) {
                readings.add(reading);
            }
        }
    }

    /**
     * date is the local day the reading counts toward; value is the metric value, or minutes for
     * sleep.
     */
    private static final class Reading {
        final String date;
        final double value;
        final String packageName;
        final long start;
        final long end;

        Reading(String date, double value, String packageName, long start, long end) {
            this.date = date;
            this.value = value;
            this.packageName = packageName;
            this.start = start;
            this.end = end;
        }
    }

    /**
     * min and max start at the infinities so the first add replaces them. A Stats is created only
     * to receive an add, so they are finite wherever toDay reads them.
     */
    private static final class Stats {
        int count;
        double sum;
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        final List<Reading> readings = new ArrayList<>();

        void add(Reading reading) {
            double value = reading.value;
            count += 1;
            sum += value;
            min = Math.min(min, value);
            max = Math.max(max, value);
            readings.add(reading);
        }

        double average() {
            return count == 0 ? 0 : sum / count;
        }
    }

    /**
     * The package picked for a metric on one day, together with that package's statistics.
     */
    private static final class Selection {
        final String packageName;
        final Stats stats;

        Selection(String packageName, Stats stats) {
            this.packageName = packageName;
            this.stats = stats;
        }
    }

    /**
     * Totals for one metric across all days: records summed, and dates and packages each kept once
     * in first-seen order.
     */
    private static final class ReportCounter {
        int records;
        final Set<String> days = new LinkedHashSet<>();
        final Set<String> packages = new LinkedHashSet<>();
    }

    /**
     * Statistics for one date, keyed by metric key and then by package; within a metric, packages
     * keep first-seen order.
     */
    private static final class DayBucket {
        private final Map<String, Map<String, Stats>> stats = new HashMap<>();

        void add(Plan plan, Reading reading) {
            stats.computeIfAbsent(plan.key, ignored -> new LinkedHashMap<>())
                    .computeIfAbsent(reading.packageName, ignored -> new Stats())
                    .add(reading);
        }

        /**
         * Packages from every metric, each once, used to decide which app names to resolve.
         */
        Set<String> allPackages() {
            Set<String> values = new LinkedHashSet<>();
            for (Map<String, Stats> metricStats : stats.values()) {
                values.addAll(metricStats.keySet());
            }
            return values;
        }

        /**
         * Each metric is reported from a single source, not summed across packages, so the same
         * steps recorded by two apps are counted once. Counters are updated as a side effect, so
         * deliver must call this exactly once per date before building metric reports.
         */
        HuaweiHealthData.Day toDay(
                String date,
                String generatedAt,
                Map<String, String> appNames,
                Map<String, ReportCounter> counters
        ) {
            Selection steps = select("steps");
            Selection distance = select("distance");
            Selection calories = select("calories");
            Selection altitude = select("altitude");
            Selection heartRate = select("heartRate");
            Selection restingHeartRate = select("restingHeartRate");
            Selection pressure = select("pressure");
            Selection sleep = select("sleep");
            Selection bloodOxygen = select("bloodOxygen");

            Map<String, List<String>> dataSourceIdsByMetric = new LinkedHashMap<>();
            Map<String, List<String>> dataSourceLabelsByMetric = new LinkedHashMap<>();
            addSource("steps", steps, dataSourceIdsByMetric, dataSourceLabelsByMetric, appNames, counters.get("steps"), date);
            addSource("distance", distance, dataSourceIdsByMetric, dataSourceLabelsByMetric, appNames, counters.get("distance"), date);
            addSource("calories", calories, dataSourceIdsByMetric, dataSourceLabelsByMetric, appNames, counters.get("calories"), date);
            addSource("altitude", altitude, dataSourceIdsByMetric, dataSourceLabelsByMetric, appNames, counters.get("altitude"), date);
            addSource("heartRate", heartRate, dataSourceIdsByMetric, dataSourceLabelsByMetric, appNames, counters.get("heartRate"), date);
            addSource("restingHeartRate", restingHeartRate, dataSourceIdsByMetric, dataSourceLabelsByMetric, appNames, counters.get("restingHeartRate"), date);
            addSource("pressure", pressure, dataSourceIdsByMetric, dataSourceLabelsByMetric, appNames, counters.get("pressure"), date);
            addSource("sleep", sleep, dataSourceIdsByMetric, dataSourceLabelsByMetric, appNames, counters.get("sleep"), date);
            addSource("bloodOxygen", bloodOxygen, dataSourceIdsByMetric, dataSourceLabelsByMetric, appNames, counters.get("bloodOxygen"), date);

            // Totals are rounded after summing: steps and sleep minutes to whole numbers clamped
            // at 0, distance and calories to one decimal. A metric with no selection is null.
            return new HuaweiHealthData.Day(
                    date,
                    generatedAt,
                    generatedAt,
                    steps == null ? null : Math.max(0, (int) Math.round(steps.stats.sum)),
                    distance == null ? null : round(distance.stats.sum),
                    calories == null ? null : round(calories.stats.sum),
                    altitude == null ? null : round(altitude.stats.average()),
                    altitude == null ? null : round(altitude.stats.min),
                    altitude == null ? null : round(altitude.stats.max),
                    heartRate == null ? null : (int) Math.round(heartRate.stats.average()),
                    heartRate == null ? null : (int) Math.round(heartRate.stats.min),
                    heartRate == null ? null : (int) Math.round(heartRate.stats.max),
                    restingHeartRate == null ? null : (int) Math.round(restingHeartRate.stats.average()),
                    sleep == null ? null : Math.max(0, (int) Math.round(sleep.stats.sum)),
                    bloodOxygen == null ? null : round(bloodOxygen.stats.average()),
                    bloodOxygen == null ? null : round(bloodOxygen.stats.min),
                    bloodOxygen == null ? null : round(bloodOxygen.stats.max),
                    pressure == null ? null : round(pressure.stats.average()),
                    pressure == null ? null : round(pressure.stats.min),
                    pressure == null ? null : round(pressure.stats.max),
                    samples(heartRate),
                    samples(bloodOxygen),
                    samples(pressure),
                    flatten(dataSourceLabelsByMetric),
                    flatten(dataSourceIdsByMetric),
                    dataSourceLabelsByMetric,
                    dataSourceIdsByMetric
            );
        }

        /**
         * Picks the package with the most readings; a tie goes to the larger sum, and a full tie
         * goes to the first-seen package. A watch with 30 heart readings beats a phone with 12;
         * between two sources with 10 step readings each, the one summing 8,000 beats the one
         * summing 5,000.
         */
        private Selection select(String metricKey) {
            Map<String, Stats> metricStats = stats.get(metricKey);
            if (metricStats == null || metricStats.isEmpty()) {
                return null;
            }
            Map.Entry<String, Stats> best = null;
            for (Map.Entry<String, Stats> entry : metricStats.entrySet()) {
                if (best == null
                        || entry.getValue().count > best.getValue().count
                        || (entry.getValue().count == best.getValue().count
                        && entry.getValue().sum > best.getValue().sum)) {
                    best = entry;
                }
            }
            return best == null ? null : new Selection(best.getKey(), best.getValue());
        }
    }

    /**
     * Joins the parallel reads into one result. Every state change happens under this object's
     * lock.
     */
    private static final class Coordinator {
        private final Context context;
        private final AuthHuaweiId account;
        private final HuaweiHealthData.Access access;
        private final LocalDate startDate;
        private final LocalDate endDate;
        private final HuaweiHealthAdapter.Callback<HuaweiHealthData.SyncResult> callback;
        private final Map<String, Parsed> parsed = new LinkedHashMap<>();
        private final Map<String, HuaweiHealthData.MetricReport> unavailable = new LinkedHashMap<>();
        /**
         * pending counts reads launched and not yet returned; startFinished and finished together
         * let delivery start only once, and only after launching is over.
         */
        private int pending;
        private boolean startFinished;
        private boolean finished;

        Coordinator(
                Context context,
                AuthHuaweiId account,
                HuaweiHealthData.Access access,
                LocalDate startDate,
                LocalDate endDate,
                HuaweiHealthAdapter.Callback<HuaweiHealthData.SyncResult> callback
        ) {
            this.context = context;
            this.account = account;
            this.access = access;
            this.startDate = startDate;
            this.endDate = endDate;
            this.callback = callback;
        }

        synchronized void started() {
            pending += 1;
        }

        synchronized void unauthorized(Plan plan) {
            unavailable.put(plan.key, new HuaweiHealthData.MetricReport(
                    plan.key,
                    plan.label,
                    "unauthorized",
                    0,
                    0,
                    Collections.emptyList(),
                    Collections.emptyList(),
                    "未授权"
            ));
        }

        synchronized void completed(Plan plan, Parsed result) {
            parsed.put(plan.key, result);
            pending -= 1;
            maybeFinish();
        }

        synchronized void failed(Plan plan, String message) {
            unavailable.put(plan.key, new HuaweiHealthData.MetricReport(
                    plan.key,
                    plan.label,
                    "failed",
                    0,
                    0,
                    Collections.emptyList(),
                    Collections.emptyList(),
                    message
            ));
            pending -= 1;
            maybeFinish();
        }

        synchronized void startFinished() {
            startFinished = true;
            maybeFinish();
        }

        /**
         * Returns unless launching is done, nothing is pending and no earlier call has finished.
         * Name resolution may complete later, so deliver can run after this lock is released.
         */
        private void maybeFinish() {
            if (!startFinished || pending > 0 || finished) {
                return;
            }
            finished = true;
            Map<String, DayBucket> byDay = HuaweiHealthSdkAdapter.aggregate(parsed);
            Set<String> packages = new LinkedHashSet<>();
            for (DayBucket bucket : byDay.values()) {
                packages.addAll(bucket.allPackages());
            }
            resolveAppNames(context, account, packages, appNames -> deliver(byDay, appNames));
        }

        /**
         * A counter exists for every plan before toDay runs, so its counters.get calls never
         * return null.
         */
        private void deliver(Map<String, DayBucket> byDay, Map<String, String> appNames) {
            String generatedAt = Instant.now().toString();
            List<HuaweiHealthData.Day> days = new ArrayList<>();
            Map<String, ReportCounter> counters = new LinkedHashMap<>();
            for (Plan plan : PLANS) {
                counters.put(plan.key, new ReportCounter());
            }
            // Dates sort as text, which is chronological for the yyyy-MM-dd form.
            List<String> orderedDates = new ArrayList<>(byDay.keySet());
            orderedDates.sort(Comparator.naturalOrder());
            for (String date : orderedDates) {
                days.add(byDay.get(date).toDay(date, generatedAt, appNames, counters));
            }

            List<HuaweiHealthData.MetricReport> metrics = new ArrayList<>();
            int successful = 0;
            int unauthorizedOrFailed = 0;
            // A plan that was unauthorized or failed keeps that report. Any other plan reports
            // success if toDay counted records for it, and no_data otherwise.
            for (Plan plan : PLANS) {
                HuaweiHealthData.MetricReport failedOrUnauthorized = unavailable.get(plan.key);
                if (failedOrUnauthorized != null) {
                    metrics.add(failedOrUnauthorized);
                    unauthorizedOrFailed += 1;
                    continue;
                }
                ReportCounter counter = counters.get(plan.key);
                boolean hasData = counter.records > 0;
                if (hasData) {
                    successful += 1;
                }
                metrics.add(new HuaweiHealthData.MetricReport(
                        plan.key,
                        plan.label,
                        hasData ? "success" : "no_data",
                        counter.records,
                        counter.days.size(),
                        HuaweiHealthSdkAdapter.names(counter.packages, appNames),
                        new ArrayList<>(counter.packages),
                        hasData ? "" : "已授权但没有数据"
                ));
            }

            // With no successes, any unavailable metric makes the result failed, and otherwise it
            // is no_data. Any success alongside an unavailable or empty metric is partial, so 7
            // successes and 2 empty plans out of 9 give partial.
            String status;
            if (successful == 0) {
                status = unauthorizedOrFailed > 0 ? "failed" : "no_data";
            } else if (unauthorizedOrFailed > 0 || successful < PLANS.size()) {
                status = "partial";
            } else {
                status = "success";
            }

            callback.onSuccess(new HuaweiHealthData.SyncResult(
                    access,
                    days,
                    new HuaweiHealthData.SyncReport(
                            status,
                            startDate.toString(),
                            endDate.toString(),
                            generatedAt,
                            metrics
                    )
            ));
        }
    }
}
