/*
 * Reads recent days of steps, heart rate, resting heart rate, sleep and blood oxygen from Health
 * Connect and turns them into per-day totals plus a per-metric sync report, all through callbacks.
 * getAccess checks the SDK status and granted permissions first. readRecentDaysWithReport then
 * uses that result to pick which aggregate request and paged record reads to start, and a shared
 * pending counter builds the report once every started part has finished. await drives the
 * client's Kotlin suspend calls from Java and hands either an immediate or a later result to a
 * Callback at most once. Shared preferences keep the last sync time, the last error and the last
 * seven-day sync, which set how many days a background sync should read.
 */
package top.selretra.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.health.connect.client.HealthConnectClient;
import androidx.health.connect.client.HealthConnectFeatures;
import androidx.health.connect.client.aggregate.AggregateMetric;
import androidx.health.connect.client.aggregate.AggregationResult;
import androidx.health.connect.client.aggregate.AggregationResultGroupedByPeriod;
import androidx.health.connect.client.permission.HealthPermission;
import androidx.health.connect.client.records.HeartRateRecord;
import androidx.health.connect.client.records.OxygenSaturationRecord;
import androidx.health.connect.client.records.Record;
import androidx.health.connect.client.records.RestingHeartRateRecord;
import androidx.health.connect.client.records.SleepSessionRecord;
import androidx.health.connect.client.records.StepsRecord;
import androidx.health.connect.client.records.metadata.DataOrigin;
import androidx.health.connect.client.request.AggregateGroupByPeriodRequest;
import androidx.health.connect.client.request.ReadRecordsRequest;
import androidx.health.connect.client.response.ReadRecordsResponse;
import androidx.health.connect.client.time.TimeRangeFilter;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.JvmClassMappingKt;

/**
 * Holds only static members; the private constructor blocks instances.
 */
final class HealthConnectRuntime {
    /**
     * getAccess checks these permission strings against the granted set, and readAuthorizedDays
     * uses them to choose which metrics to read; each metric report also carries its permission.
     */
    static final String PERMISSION_STEPS = "android.permission.health.READ_STEPS";
    static final String PERMISSION_HEART_RATE = "android.permission.health.READ_HEART_RATE";
    static final String PERMISSION_RESTING_HEART_RATE = "android.permission.health.READ_RESTING_HEART_RATE";
    static final String PERMISSION_SLEEP = "android.permission.health.READ_SLEEP";
    static final String PERMISSION_OXYGEN = "android.permission.health.READ_OXYGEN_SATURATION";

    /**
     * Preference file for the sync bookkeeping that recordSync writes and lastSyncedAt, lastError
     * and recommendedBackgroundDays read.
     */
    private static final String PREFS = "selretra_health_connect";
    private static final String KEY_LAST_SYNCED_AT = "last_synced_at";
    private static final String KEY_LAST_ERROR = "last_error";
    private static final String KEY_LAST_FULL_SYNCED_AT = "last_full_synced_at";
    /**
     * Package id of the provider, used in the store link built by providerInstallIntent.
     */
    private static final String HEALTH_CONNECT_PROVIDER = "com.google.android.apps.healthdata";
    private static final String PLAY_STORE_PACKAGE = "com.android.vending";
    /**
     * The five base read permissions in a fixed insertion order; requestedPermissions copies this
     * set before adding optional ones, so the shared set itself is never changed.
     */
    private static final Set<String> REQUESTED_PERMISSIONS = Collections.unmodifiableSet(new LinkedHashSet<>(
        Arrays.asList(
            PERMISSION_STEPS,
            PERMISSION_HEART_RATE,
            PERMISSION_RESTING_HEART_RATE,
            PERMISSION_SLEEP,
            PERMISSION_OXYGEN
        )
    ));

    /**
     * Result sink for every asynchronous method here; await lets no more than one of the two calls
     * through per request. Error codes come from this class, such as client_error or read_failed,
     * or are passed on unchanged from a lower step.
     */
    interface Callback<T> {
        void onSuccess(T value);
        void onError(String code, String message);
    }

    private HealthConnectRuntime() {
    }

    /**
     * Returns the base permissions, plus the background-read permission when the SDK is available
     * and the client reports that feature as available. Any runtime failure while asking for
     * features leaves only the base five. getAccess treats the returned set as what must be
     * granted for the ready state.
     */
    static Set<String> requestedPermissions(Context context) {
        Set<String> permissions = new LinkedHashSet<>(REQUESTED_PERMISSIONS);
        if (sdkStatus(context) == HealthConnectClient.SDK_AVAILABLE) {
            try {
                if (HealthConnectClient.getOrCreate(context.getApplicationContext()).getFeatures()
                    .getFeatureStatus(HealthConnectFeatures.FEATURE_READ_HEALTH_DATA_IN_BACKGROUND)
                    == HealthConnectFeatures.FEATURE_STATUS_AVAILABLE) {
                    permissions.add(HealthPermission.PERMISSION_READ_HEALTH_DATA_IN_BACKGROUND);
                }
            } catch (RuntimeException ignored) {
                // Background reading is optional; keep the base permissions.
            }
        }
        return Collections.unmodifiableSet(permissions);
    }

    /**
     * Wraps the status check so that a runtime failure reads as SDK_UNAVAILABLE, which getAccess
     * and settingsIntent then handle like a phone without Health Connect.
     */
    static int sdkStatus(Context context) {
        try {
            return HealthConnectClient.getSdkStatus(context.getApplicationContext());
        } catch (RuntimeException exception) {
            return HealthConnectClient.SDK_UNAVAILABLE;
        }
    }

    /**
     * Reports a missing or outdated Health Connect through onSuccess; only a client creation
     * failure or a failed permission query reaches onError. When an update is required, the state
     * is update_required only if a store page for the provider can be opened, otherwise
     * unavailable. In both cases the granted set is empty, so nothing counts as readable.
     */
    static void getAccess(Context context, Callback<HealthConnectData.Access> callback) {
        Set<String> requested = requestedPermissions(context);
        int status = sdkStatus(context);
        if (status == HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED) {
            if (!canInstallOrUpdateProvider(context)) {
                callback.onSuccess(new HealthConnectData.Access(
                    "unavailable",
                    "当前手机不支持 Health Connect，将继续使用已绑定硬件或手机健康平台",
                    requested,
                    Collections.emptySet()
                ));
                return;
            }
            callback.onSuccess(new HealthConnectData.Access(
                "update_required",
                "需要安装或更新 Health Connect",
                requested,
                Collections.emptySet()
            ));
            return;
        }
        if (status != HealthConnectClient.SDK_AVAILABLE) {
            callback.onSuccess(new HealthConnectData.Access(
                "unavailable",
                "当前手机不支持 Health Connect，将继续使用其他数据来源",
                requested,
                Collections.emptySet()
            ));
            return;
        }

        // From here on the SDK is available, so the client can be created and the granted
        // permissions are fetched through await.
        HealthConnectClient client;
        try {
            client = HealthConnectClient.getOrCreate(context.getApplicationContext());
        } catch (RuntimeException exception) {
            callback.onError("client_error", safeMessage(exception));
            return;
        }

        await(
            continuation -> client.getPermissionController().getGrantedPermissions(continuation),
            new Callback<Set<String>>() {
                @Override
                public void onSuccess(Set<String> granted) {
                    // A null granted set is treated as empty, so the state falls to
                    // authorization_required.
                    Set<String> safeGranted = granted == null ? Collections.emptySet() : granted;
                    // all and any are computed over the requested set, which may include the
                    // background permission. Example: all five base permissions granted but the
                    // requested background permission not granted gives all false and any true, so
                    // the state is partial, not ready.
                    boolean all = true;
                    boolean any = false;
                    for (String permission : requested) {
                        boolean contains = safeGranted.contains(permission);
                        all = all && contains;
                        any = any || contains;
                    }
                    String state = all ? "ready" : any ? "partial" : "authorization_required";
                    String message = all
                        ? "Health Connect 已连接"
                        : any
                        ? "已授权部分健康数据，其他指标继续使用可用数据来源"
                        : "需要授权读取健康数据";
                    callback.onSuccess(new HealthConnectData.Access(state, message, requested, safeGranted));
                }

                @Override
                public void onError(String code, String message) {
                    callback.onError(code, message);
                }
            }
        );
    }

    /**
     * Same read as readRecentDaysWithReport, passing on only the day list and dropping the
     * per-metric report.
     */
    static void readRecentDays(Context context, int days, Callback<List<HealthConnectData.Day>> callback) {
        readRecentDaysWithReport(context, days, new Callback<HealthConnectData.SyncReport>() {
            @Override
            public void onSuccess(HealthConnectData.SyncReport report) {
                callback.onSuccess(report.days);
            }

            @Override
            public void onError(String code, String message) {
                callback.onError(code, message);
            }
        });
    }

    static void readRecentDaysWithReport(
        Context context,
        int requestedDays,
        Callback<HealthConnectData.SyncReport> callback
    ) {
        // Clamps the day count into 1..MAX_DAYS, so 0 or a negative request reads one day (today)
        // and an oversized request reads MAX_DAYS.
        int days = Math.max(1, Math.min(HealthConnectData.MAX_DAYS, requestedDays));
        getAccess(context, new Callback<HealthConnectData.Access>() {
            @Override
            public void onSuccess(HealthConnectData.Access access) {
                // With nothing readable, no client read is made; the report still lists every
                // metric, with no days.
                if (!access.canReadAny()) {
                    callback.onSuccess(emptyReport(access, days));
                    return;
                }
                readAuthorizedDays(context, days, access, callback);
            }

            @Override
            public void onError(String code, String message) {
                callback.onError(code, message);
            }
        });
    }

    /**
     * Starts one grouped aggregate request and one paged record read per readable metric without
     * waiting between them, and all of them write into a shared totals map and shared metric
     * reports. Aggregates give the daily values for steps, heart rate, resting heart rate and
     * sleep. Record reads give per-source attribution, and for oxygen also the values, since
     * oxygen is not aggregated here. The callback gets the report only after every started part
     * has called onPartDone.
     */
    private static void readAuthorizedDays(
        Context context,
        int days,
        HealthConnectData.Access access,
        Callback<HealthConnectData.SyncReport> callback
    ) {
        HealthConnectClient client;
        try {
            client = HealthConnectClient.getOrCreate(context.getApplicationContext());
        } catch (RuntimeException exception) {
            callback.onError("client_error", safeMessage(exception));
            return;
        }

        // The window is whole local days ending today. Example: days 7 puts startDate six days
        // before today and endTime at the midnight after today, covering seven full days.
        LocalDate endDate = LocalDate.now();
        LocalDate startDate = endDate.minusDays(days - 1L);
        LocalDateTime startTime = startDate.atStartOfDay();
        LocalDateTime endTime = endDate.plusDays(1).atStartOfDay();
        // Day rows keyed by ISO date string. Callbacks from different reads fill it and can
        // complete on other threads, so it is a synchronized map and day() locks it for
        // get-or-create.
        Map<String, HealthConnectData.Day> totals = Collections.synchronizedMap(
            new LinkedHashMap<>()
        );
        // One report per metric, including the two unsupported ones; reportsByKey lets each read
        // callback find its report by key, so the keys used below must match those set in
        // metricReports.
        List<HealthConnectData.MetricReport> metricReports = metricReports(access);
        Map<String, HealthConnectData.MetricReport> reportsByKey = new LinkedHashMap<>();
        for (HealthConnectData.MetricReport report : metricReports) {
            reportsByKey.put(report.key, report);
        }
        // A single aggregate request asks for every granted metric at once, so one failure there
        // marks all aggregated metrics through markAggregateErrors. Oxygen is never added;
        // mergeOxygen computes it from records.
        Set<AggregateMetric<?>> metrics = new LinkedHashSet<>();
        if (access.canRead(PERMISSION_STEPS)) {
            metrics.add(StepsRecord.COUNT_TOTAL);
        }
        if (access.canRead(PERMISSION_HEART_RATE)) {
            metrics.add(HeartRateRecord.BPM_AVG);
            metrics.add(HeartRateRecord.BPM_MIN);
            metrics.add(HeartRateRecord.BPM_MAX);
        }
        if (access.canRead(PERMISSION_RESTING_HEART_RATE)) {
            metrics.add(RestingHeartRateRecord.BPM_AVG);
        }
        if (access.canRead(PERMISSION_SLEEP)) {
            metrics.add(SleepSessionRecord.SLEEP_DURATION_TOTAL);
        }

        // This count must equal the number of requests and reads issued below, since each callback
        // runs onPartDone exactly once. Any mismatch either never delivers the report or delivers it
        // early. The count is one shared aggregate request if any metric was added, plus one
        // record read per readable permission. Oxygen has no aggregate metric but still has a
        // read. Example: with only steps and oxygen readable, 1 + 1 + 1 = 3.
        int pendingCount = (metrics.isEmpty() ? 0 : 1)
            + (access.canRead(PERMISSION_STEPS) ? 1 : 0)
            + (access.canRead(PERMISSION_HEART_RATE) ? 1 : 0)
            + (access.canRead(PERMISSION_RESTING_HEART_RATE) ? 1 : 0)
            + (access.canRead(PERMISSION_SLEEP) ? 1 : 0)
            + (access.canRead(PERMISSION_OXYGEN) ? 1 : 0);
        // Reached only when no permission is readable; the report is built at once with no days.
        if (pendingCount == 0) {
            callback.onSuccess(buildReport(access, endDate, days, Collections.emptyList(), metricReports, false));
            return;
        }

        // pending counts down once per finished part. aggregateFailed records an aggregate error
        // so that buildReport sees a problem even when every record read succeeded.
        AtomicInteger pending = new AtomicInteger(pendingCount);
        AtomicBoolean aggregateFailed = new AtomicBoolean(false);
        // Runs after every part, on success or error; only the call that brings pending to zero
        // builds the report, so it is delivered once and after the last part.
        Runnable onPartDone = () -> {
            if (pending.decrementAndGet() != 0) {
                return;
            }
            List<HealthConnectData.Day> normalizedDays = HealthConnectData.normalizeRecentDays(totals, endDate, days);
            // All days share one import timestamp, and a day whose collectedAt is still empty
            // takes that timestamp as its collectedAt too.
            String importedAt = Instant.now().toString();
            for (HealthConnectData.Day day : normalizedDays) {
                day.importedAt = importedAt;
                if (day.collectedAt == null || day.collectedAt.isEmpty()) {
                    day.collectedAt = importedAt;
                }
            }
            callback.onSuccess(buildReport(
                access,
                endDate,
                days,
                normalizedDays,
                metricReports,
                aggregateFailed.get()
            ));
        };

        if (!metrics.isEmpty()) {
            // Buckets are one local day each over the same window, so each result period lines up
            // with a totals date; the empty set applies no data-origin filter.
            AggregateGroupByPeriodRequest aggregateRequest = new AggregateGroupByPeriodRequest(
                metrics,
                TimeRangeFilter.between(startTime, endTime),
                Period.ofDays(1),
                Collections.emptySet()
            );
            await(
                aggregateContinuation -> client.aggregateGroupByPeriod(aggregateRequest, aggregateContinuation),
                new Callback<List<AggregationResultGroupedByPeriod>>() {
                    @Override
                    public void onSuccess(List<AggregationResultGroupedByPeriod> value) {
                        // A null list is treated as no data, and the part still counts as done.
                        if (value != null) {
                            for (AggregationResultGroupedByPeriod period : value) {
                                mergeAggregate(totals, period);
                            }
                        }
                        onPartDone.run();
                    }

                    @Override
                    public void onError(String code, String message) {
                        // The aggregate error goes to every aggregated metric the access can read,
                        // and never to oxygen.
                        aggregateFailed.set(true);
                        markAggregateErrors(reportsByKey, access, code + ":" + message);
                        onPartDone.run();
                    }
                }
            );
        }

        // Record reads use instants from the same local window in the system zone, so records and
        // aggregates cover the same days.
        Instant start = startTime.atZone(ZoneId.systemDefault()).toInstant();
        Instant end = endTime.atZone(ZoneId.systemDefault()).toInstant();
        if (access.canRead(PERMISSION_STEPS)) {
            ReadRecordsRequest<StepsRecord> request = readRequest(StepsRecord.class, start, end);
            readAllPages(
                client, request, new ArrayList<>(),
                new Callback<List<StepsRecord>>() {
                    @Override
                    public void onSuccess(List<StepsRecord> value) {
                        // Steps records only add source attribution here; the step counts
                        // themselves come from the aggregate.
                        auditSteps(context, totals, reportsByKey.get("steps"), value);
                        onPartDone.run();
                    }

                    @Override
                    public void onError(String code, String message) {
                        // A read error marks only this metric's report and still counts the part
                        // as done, so the other metrics can still succeed.
                        reportsByKey.get("steps").markError(code + ":" + message);
                        onPartDone.run();
                    }
                }
            );
        }
        if (access.canRead(PERMISSION_HEART_RATE)) {
            ReadRecordsRequest<HeartRateRecord> request = readRequest(HeartRateRecord.class, start, end);
            readAllPages(
                client, request, new ArrayList<>(),
                new Callback<List<HeartRateRecord>>() {
                    @Override
                    public void onSuccess(List<HeartRateRecord> value) {
                        // Each heart-rate record counts by its number of samples rather than as
                        // one record.
                        auditHeartRate(context, totals, reportsByKey.get("heartRate"), value);
                        onPartDone.run();
                    }

                    @Override
                    public void onError(String code, String message) {
                        reportsByKey.get("heartRate").markError(code + ":" + message);
                        onPartDone.run();
                    }
                }
            );
        }
        if (access.canRead(PERMISSION_RESTING_HEART_RATE)) {
            ReadRecordsRequest<RestingHeartRateRecord> request =
                readRequest(RestingHeartRateRecord.class, start, end);
            readAllPages(
                client, request, new ArrayList<>(),
                new Callback<List<RestingHeartRateRecord>>() {
                    @Override
                    public void onSuccess(List<RestingHeartRateRecord> value) {
                        auditRestingHeartRate(
                            context,
                            totals,
                            reportsByKey.get("restingHeartRate"),
                            value
                        );
                        onPartDone.run();
                    }

                    @Override
                    public void onError(String code, String message) {
                        reportsByKey.get("restingHeartRate").markError(code + ":" + message);
                        onPartDone.run();
                    }
                }
            );
        }
        if (access.canRead(PERMISSION_SLEEP)) {
            ReadRecordsRequest<SleepSessionRecord> request =
                readRequest(SleepSessionRecord.class, start, end);
            readAllPages(
                client, request, new ArrayList<>(),
                new Callback<List<SleepSessionRecord>>() {
                    @Override
                    public void onSuccess(List<SleepSessionRecord> value) {
                        auditSleep(context, totals, reportsByKey.get("sleep"), value);
                        onPartDone.run();
                    }

                    @Override
                    public void onError(String code, String message) {
                        reportsByKey.get("sleep").markError(code + ":" + message);
                        onPartDone.run();
                    }
                }
            );
        }
        if (access.canRead(PERMISSION_OXYGEN)) {
            ReadRecordsRequest<OxygenSaturationRecord> request =
                readRequest(OxygenSaturationRecord.class, start, end);
            readAllPages(
                client, request, new ArrayList<>(),
                new Callback<List<OxygenSaturationRecord>>() {
                    @Override
                    public void onSuccess(List<OxygenSaturationRecord> value) {
                        // Oxygen values come from these records, not from an aggregate, so this
                        // read both fills the day values and attributes sources.
                        mergeOxygen(context, totals, reportsByKey.get("bloodOxygen"), value);
                        onPartDone.run();
                    }

                    @Override
                    public void onError(String code, String message) {
                        reportsByKey.get("bloodOxygen").markError(code + ":" + message);
                        onPartDone.run();
                    }
                }
            );
        }
    }

    /**
     * Builds a request for one record type over the whole window, with no data-origin filter and
     * no page token, so reading starts at the first page.
     */
    private static <T extends Record> ReadRecordsRequest<T> readRequest(
        Class<T> recordType,
        Instant start,
        Instant end
    ) {
        // The reader needs a Kotlin class. Reads are ascending, in pages of up to 1000 records
        // that readAllPages follows.
        return new ReadRecordsRequest<>(
            JvmClassMappingKt.getKotlinClass(recordType),
            TimeRangeFilter.between(start, end),
            Collections.emptySet(),
            true,
            1000,
            null
        );
    }

    /**
     * Reads the request's page and every later one its page token names, then hands all their
     * records over at once. A failed page fails the whole read.
     */
    private static <T extends Record> void readAllPages(
        HealthConnectClient client,
        ReadRecordsRequest<T> request,
        List<T> records,
        Callback<List<T>> callback
    ) {
        // records is the same list on every page, so each page appends to what earlier pages read.
        // A missing or empty token ends the chain and hands over the full list. Example: pages of
        // 1000 and 240 records give one onSuccess with 1240.
        await(
            continuation -> client.readRecords(request, continuation),
            new Callback<ReadRecordsResponse<T>>() {
                @Override
                public void onSuccess(ReadRecordsResponse<T> value) {
                    String next = value == null ? null : value.getPageToken();
                    if (value != null) {
                        records.addAll(value.getRecords());
                    }
                    if (next == null || next.isEmpty()) {
                        callback.onSuccess(records);
                        return;
                    }
                    // The next request copies every setting from the current one and changes only
                    // the page token, so all pages read the same type, window, order and size.
                    ReadRecordsRequest<T> nextPage = new ReadRecordsRequest<>(request.getRecordType(),
                        request.getTimeRangeFilter(), request.getDataOriginFilter(), request.getAscendingOrder(),
                        request.getPageSize(), next);
                    readAllPages(client, nextPage, records, callback);
                }

                @Override
                public void onError(String code, String message) {
                    callback.onError(code, message);
                }
            }
        );
    }

    /**
     * Writes one aggregate bucket into the day for its start date. Each value is set only when
     * present and is clamped: steps to 0..200000, heart rates to 30..240 bpm, sleep to 0..1440
     * minutes. Example: a sleep total of 7 h 30 min becomes 450, and an average of 250 bpm is
     * stored as 240.
     */
    private static void mergeAggregate(
        Map<String, HealthConnectData.Day> totals,
        AggregationResultGroupedByPeriod period
    ) {
        if (period == null) {
            return;
        }
        // The bucket start is a local date-time, so its date string has the same form as the keys
        // the record reads use.
        HealthConnectData.Day day = day(totals, period.getStartTime().toLocalDate().toString());
        AggregationResult result = period.getResult();
        Long steps = result.get(StepsRecord.COUNT_TOTAL);
        Long heartAverage = result.get(HeartRateRecord.BPM_AVG);
        Long heartMinimum = result.get(HeartRateRecord.BPM_MIN);
        Long heartMaximum = result.get(HeartRateRecord.BPM_MAX);
        Long restingAverage = result.get(RestingHeartRateRecord.BPM_AVG);
        Duration sleep = result.get(SleepSessionRecord.SLEEP_DURATION_TOTAL);
        if (steps != null) {
            day.steps = clampInt(steps, 0, 200000);
        }
        if (heartAverage != null) {
            day.heartRateAverage = clampInt(heartAverage, 30, 240);
        }
        if (heartMinimum != null) {
            day.heartRateMinimum = clampInt(heartMinimum, 30, 240);
        }
        if (heartMaximum != null) {
            day.heartRateMaximum = clampInt(heartMaximum, 30, 240);
        }
        if (restingAverage != null) {
            day.restingHeartRate = clampInt(restingAverage, 30, 240);
        }
        if (sleep != null) {
            day.sleepMinutes = clampInt(sleep.toMinutes(), 0, 1440);
        }
        // collectedAt is set even when every value in this bucket was null.
        day.collectedAt = Instant.now().toString();
    }

    /**
     * Counts each steps record once toward its source app and the day of its start time in the
     * system zone.
     */
    private static void auditSteps(
        Context context,
        Map<String, HealthConnectData.Day> totals,
        HealthConnectData.MetricReport report,
        List<StepsRecord> records
    ) {
        if (records == null) {
            return;
        }
        ZoneId zone = ZoneId.systemDefault();
        for (StepsRecord record : records) {
            addOrigin(
                context,
                totals,
                report,
                "steps",
                record.getStartTime().atZone(zone).toLocalDate().toString(),
                record.getMetadata().getDataOrigin(),
                1
            );
        }
    }

    /**
     * Works like auditSteps, except the count is the sample count, so a record with 60 samples
     * adds 60.
     */
    private static void auditHeartRate(
        Context context,
        Map<String, HealthConnectData.Day> totals,
        HealthConnectData.MetricReport report,
        List<HeartRateRecord> records
    ) {
        if (records == null) {
            return;
        }
        ZoneId zone = ZoneId.systemDefault();
        for (HeartRateRecord record : records) {
            addOrigin(
                context,
                totals,
                report,
                "heartRate",
                record.getStartTime().atZone(zone).toLocalDate().toString(),
                record.getMetadata().getDataOrigin(),
                record.getSamples().size()
            );
        }
    }

    /**
     * Resting heart rate is an instant record, so its date comes from getTime rather than from a
     * start time.
     */
    private static void auditRestingHeartRate(
        Context context,
        Map<String, HealthConnectData.Day> totals,
        HealthConnectData.MetricReport report,
        List<RestingHeartRateRecord> records
    ) {
        if (records == null) {
            return;
        }
        ZoneId zone = ZoneId.systemDefault();
        for (RestingHeartRateRecord record : records) {
            addOrigin(
                context,
                totals,
                report,
                "restingHeartRate",
                record.getTime().atZone(zone).toLocalDate().toString(),
                record.getMetadata().getDataOrigin(),
                1
            );
        }
    }

    /**
     * A session is dated by its start, so one that starts late in the evening belongs to that day
     * even if it runs past midnight.
     */
    private static void auditSleep(
        Context context,
        Map<String, HealthConnectData.Day> totals,
        HealthConnectData.MetricReport report,
        List<SleepSessionRecord> records
    ) {
        if (records == null) {
            return;
        }
        ZoneId zone = ZoneId.systemDefault();
        for (SleepSessionRecord record : records) {
            addOrigin(
                context,
                totals,
                report,
                "sleep",
                record.getStartTime().atZone(zone).toLocalDate().toString(),
                record.getMetadata().getDataOrigin(),
                1
            );
        }
    }

    /**
     * Unlike the audits, this fills in the oxygen values themselves. Each sample passes a range
     * check, a duplicate check and a self-origin check before it is stored and attributed. The
     * daily sum, minimum, maximum and count are then turned into rounded day values.
     */
    private static void mergeOxygen(
        Context context,
        Map<String, HealthConnectData.Day> totals,
        HealthConnectData.MetricReport report,
        List<OxygenSaturationRecord> records
    ) {
        if (records == null) {
            return;
        }
        Map<String, double[]> daily = new LinkedHashMap<>();
        Set<String> seen = new LinkedHashSet<>();
        ZoneId zone = ZoneId.systemDefault();
        for (OxygenSaturationRecord record : records) {
            double value = record.getPercentage().getValue();
            // Values that are not finite or fall outside 50..100 percent are dropped without being
            // counted anywhere.
            if (!Double.isFinite(value) || value < 50 || value > 100) {
                continue;
            }
            // A duplicate is a sample with the same millisecond and the same value to one decimal.
            // For example, 97.34 and 97.31 at the same instant both give a key ending in :973, so
            // the second is skipped.
            String sampleKey = record.getTime().toEpochMilli() + ":" + Math.round(value * 10);
            if (!seen.add(sampleKey)) {
                continue;
            }
            String date = record.getTime().atZone(zone).toLocalDate().toString();
            String pkg = originPackage(record.getMetadata().getDataOrigin());
            // Samples written by this app are counted through excludeSelf and kept out of the days
            // and the attribution. The duplicate check comes first, so a repeated self sample is
            // not counted twice.
            if (isSelfOrigin(context, pkg)) {
                report.excludeSelf(1);
                continue;
            }
            HealthConnectData.Day day = day(totals, date);
            day.bloodOxygenSamples.add(new HealthConnectData.ValueSample(record.getTime().toString(), value));
            String label = appLabel(context, pkg);
            report.addRecord(date, pkg, label, 1, isPotentialRingOrigin(pkg, label));
            day.addOrigin("bloodOxygen", pkg, label);
            day.collectedAt = Instant.now().toString();
            // Per-date accumulator with index 0 the sum, 1 the minimum, 2 the maximum and 3 the
            // count; minimum and maximum start at the infinities so the first sample replaces
            // both.
            double[] values = daily.computeIfAbsent(
                date,
                ignored -> new double[]{0, Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY, 0}
            );
            values[0] += value;
            values[1] = Math.min(values[1], value);
            values[2] = Math.max(values[2], value);
            values[3] += 1;
        }
        // Each entry holds at least one sample, so the count is never zero. Example: 97, 98 and
        // 96.5 give a sum of 291.5 over 3, an average of 97.17 rounded to 97.2, a minimum of 96.5
        // and a maximum of 98.
        for (Map.Entry<String, double[]> entry : daily.entrySet()) {
            HealthConnectData.Day day = day(totals, entry.getKey());
            double[] values = entry.getValue();
            day.bloodOxygenAverage = roundOne(values[0] / values[3]);
            day.bloodOxygenMinimum = roundOne(values[1]);
            day.bloodOxygenMaximum = roundOne(values[2]);
        }
    }

    /**
     * Attribution step shared by the audits. Self-written records only raise the report's excluded
     * count. Any other records are added to the report under their date, package and label,
     * flagged if they look like a ring source, and the package is recorded on the day for this
     * metric.
     */
    private static void addOrigin(
        Context context,
        Map<String, HealthConnectData.Day> totals,
        HealthConnectData.MetricReport report,
        String metric,
        String date,
        DataOrigin origin,
        int records
    ) {
        String pkg = originPackage(origin);
        if (isSelfOrigin(context, pkg)) {
            report.excludeSelf(records);
            return;
        }
        String label = appLabel(context, pkg);
        report.addRecord(date, pkg, label, records, isPotentialRingOrigin(pkg, label));
        day(totals, date).addOrigin(metric, pkg, label);
    }

    /**
     * Yields the trimmed package name, or an empty string when the origin or its name is null;
     * appLabel turns the empty string into the unknown-source label.
     */
    private static String originPackage(DataOrigin origin) {
        return origin == null || origin.getPackageName() == null ? "" : origin.getPackageName().trim();
    }

    /**
     * Compares against this app's own package name.
     */
    private static boolean isSelfOrigin(Context context, String pkg) {
        return pkg != null && pkg.equals(context.getApplicationContext().getPackageName());
    }

    /**
     * Resolves a readable source name: a fixed label for an empty package and for the android
     * system package, otherwise the installed app's label. It falls back to the package name when
     * the app is not installed, the lookup fails or the label is blank.
     */
    private static String appLabel(Context context, String pkg) {
        if (pkg == null || pkg.isEmpty()) {
            return "未知来源应用";
        }
        if ("android".equals(pkg)) return "本机系统计步";
        PackageManager packageManager = context.getApplicationContext().getPackageManager();
        try {
            CharSequence label = packageManager.getApplicationLabel(packageManager.getApplicationInfo(pkg, 0));
            String safeLabel = label == null ? "" : label.toString().trim();
            return safeLabel.isEmpty() ? pkg : safeLabel;
        } catch (PackageManager.NameNotFoundException | RuntimeException ignored) {
            return pkg;
        }
    }

    /**
     * Lowercases the package and label together and matches them against a fixed list of
     * substrings; a hit in either one flags the source as a possible ring. Null parts count as
     * empty.
     */
    private static boolean isPotentialRingOrigin(String pkg, String label) {
        String haystack = ((pkg == null ? "" : pkg) + " " + (label == null ? "" : label)).toLowerCase();
        return haystack.contains("rwfit")
            || haystack.contains("rw fit")
            || haystack.contains("rw-fit")
            || haystack.contains("dhfit")
            || haystack.contains("dawnhon")
            || haystack.contains("smart ring")
            || haystack.contains("智能指环");
    }

    /**
     * Builds fresh reports in a fixed order. The five supported metrics come first, each readable
     * only if its permission is granted, then HRV and pressure, which are unsupported and never
     * readable. The keys must match those used in readAuthorizedDays and markAggregateErrors.
     */
    private static List<HealthConnectData.MetricReport> metricReports(HealthConnectData.Access access) {
        List<HealthConnectData.MetricReport> reports = new ArrayList<>();
        reports.add(new HealthConnectData.MetricReport(
            "steps", "步数", PERMISSION_STEPS, "条", true,
            access.canRead(PERMISSION_STEPS)
        ));
        reports.add(new HealthConnectData.MetricReport(
            "heartRate", "心率", PERMISSION_HEART_RATE, "条", true,
            access.canRead(PERMISSION_HEART_RATE)
        ));
        reports.add(new HealthConnectData.MetricReport(
            "restingHeartRate", "静息心率", PERMISSION_RESTING_HEART_RATE, "条", true,
            access.canRead(PERMISSION_RESTING_HEART_RATE)
        ));
        reports.add(new HealthConnectData.MetricReport(
            "sleep", "睡眠", PERMISSION_SLEEP, "段", true,
            access.canRead(PERMISSION_SLEEP)
        ));
        reports.add(new HealthConnectData.MetricReport(
            "bloodOxygen", "血氧", PERMISSION_OXYGEN, "条", true,
            access.canRead(PERMISSION_OXYGEN)
        ));
        reports.add(new HealthConnectData.MetricReport("hrv", "HRV", "", "条", false, false));
        reports.add(new HealthConnectData.MetricReport("pressure", "压力", "", "条", false, false));
        return reports;
    }

    /**
     * Report for when nothing can be read: every metric finished with no records, no days, and a
     * range that ends today.
     */
    private static HealthConnectData.SyncReport emptyReport(HealthConnectData.Access access, int days) {
        LocalDate endDate = LocalDate.now();
        List<HealthConnectData.MetricReport> reports = metricReports(access);
        for (HealthConnectData.MetricReport report : reports) {
            report.finish();
        }
        return buildReport(access, endDate, days, Collections.emptyList(), reports, false);
    }

    /**
     * Finishes every report, then derives the overall status. A metric succeeds when its state is
     * data, and a problem is any supported metric without data or a failed aggregate. Example:
     * steps and sleep with data and heart rate without gives a count of 2 and partial_success; no
     * metric with data gives no_data whatever else happened.
     */
    private static HealthConnectData.SyncReport buildReport(
        HealthConnectData.Access access,
        LocalDate endDate,
        int days,
        List<HealthConnectData.Day> normalizedDays,
        List<HealthConnectData.MetricReport> reports,
        boolean aggregateFailed
    ) {
        int successMetricCount = 0;
        boolean hasProblem = aggregateFailed;
        for (HealthConnectData.MetricReport report : reports) {
            report.finish();
            if ("data".equals(report.state)) {
                successMetricCount += 1;
            }
            // Unsupported metrics such as HRV and pressure never count as a problem.
            if (report.supported && !"data".equals(report.state)) {
                hasProblem = true;
            }
        }
        String status = successMetricCount == 0 ? "no_data" : hasProblem ? "partial_success" : "success";
        String message = "success".equals(status)
            ? "本次同步成功"
            : "partial_success".equals(status)
            ? "本次同步部分成功"
            : "本次没有读取到可用数据";
        // The start date uses the same days minus one step as readAuthorizedDays, with days
        // floored at 1.
        return new HealthConnectData.SyncReport(
            access.state,
            status,
            message,
            endDate.minusDays(Math.max(1, days) - 1L).toString(),
            endDate.toString(),
            successMetricCount,
            normalizedDays,
            reports
        );
    }

    /**
     * Marks the aggregate failure on each readable metric that was part of the shared aggregate
     * request; oxygen is skipped because it was not in it.
     */
    private static void markAggregateErrors(
        Map<String, HealthConnectData.MetricReport> reports,
        HealthConnectData.Access access,
        String message
    ) {
        if (access.canRead(PERMISSION_STEPS)) reports.get("steps").markError(message);
        if (access.canRead(PERMISSION_HEART_RATE)) reports.get("heartRate").markError(message);
        if (access.canRead(PERMISSION_RESTING_HEART_RATE)) {
            reports.get("restingHeartRate").markError(message);
        }
        if (access.canRead(PERMISSION_SLEEP)) reports.get("sleep").markError(message);
    }

    /**
     * Picks where to send the user. When an update is required, it returns the store install page,
     * or null if no store can open it. Otherwise it returns the data management screen when an
     * activity resolves it, and null if not. Callers must handle null.
     */
    static Intent settingsIntent(Context context) {
        if (sdkStatus(context) == HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED) {
            return providerInstallIntent(context);
        }
        try {
            Intent managedIntent = HealthConnectClient.getHealthConnectManageDataIntent(context.getApplicationContext());
            if (canResolve(context, managedIntent)) {
                return managedIntent;
            }
        } catch (RuntimeException ignored) {
            // Fall through to null.
        }
        return null;
    }

    /**
     * Installing or updating the provider counts as possible only when the store link resolves to
     * an activity on this device.
     */
    private static boolean canInstallOrUpdateProvider(Context context) {
        return providerInstallIntent(context) != null;
    }

    /**
     * The link opens the provider's store page and passes an onboarding url parameter along;
     * pinning the intent to the store package makes resolution fail when that app is absent.
     */
    private static Intent providerInstallIntent(Context context) {
        Intent intent = new Intent(
            Intent.ACTION_VIEW,
            Uri.parse("market://details?id=" + HEALTH_CONNECT_PROVIDER + "&url=healthconnect%3A%2F%2Fonboarding")
        );
        intent.setPackage(PLAY_STORE_PACKAGE);
        return canResolve(context, intent) ? intent : null;
    }

    /**
     * A null intent, or a runtime failure during resolution, counts as not resolvable.
     */
    private static boolean canResolve(Context context, Intent intent) {
        if (intent == null) {
            return false;
        }
        try {
            return intent.resolveActivity(context.getPackageManager()) != null;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Passing 0 days means a success recorded here never counts as a full sync.
     */
    static void recordSync(Context context, boolean success, String errorCode) {
        recordSync(context, success, errorCode, 0);
    }

    /**
     * A success stores the time and clears the last error; only a read of 7 or more days also sets
     * the full-sync time. A failure keeps the last success time and stores the error code, or
     * sync_failed when none is given. apply writes the changes in the background.
     */
    static void recordSync(Context context, boolean success, String errorCode, int recentDays) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        if (success) {
            long now = System.currentTimeMillis();
            editor.putLong(KEY_LAST_SYNCED_AT, now).remove(KEY_LAST_ERROR);
            if (recentDays >= 7) {
                editor.putLong(KEY_LAST_FULL_SYNCED_AT, now);
            }
        } else {
            editor.putString(KEY_LAST_ERROR, errorCode == null ? "sync_failed" : errorCode);
        }
        editor.apply();
    }

    /**
     * 0 means no success has been recorded.
     */
    static long lastSyncedAt(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(KEY_LAST_SYNCED_AT, 0L);
    }

    /**
     * Returns an empty string when no error is stored, including after a later success cleared it.
     */
    static String lastError(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_LAST_ERROR, "");
    }

    /**
     * Asks for 7 days when no full sync is recorded or the last one is at least 24 hours old, and
     * otherwise 2. Example: a full sync 5 hours ago gives 2, and one 25 hours ago gives 7.
     */
    static int recommendedBackgroundDays(Context context) {
        long lastFull = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(KEY_LAST_FULL_SYNCED_AT, 0L);
        long now = System.currentTimeMillis();
        return lastFull <= 0L || now - lastFull >= 24L * 60L * 60L * 1000L ? 7 : 2;
    }

    /**
     * Gets or creates under the map's lock, so two callbacks asking for the same new date share
     * one Day instead of one replacing the other.
     */
    private static HealthConnectData.Day day(Map<String, HealthConnectData.Day> totals, String date) {
        synchronized (totals) {
            HealthConnectData.Day day = totals.get(date);
            if (day != null) {
                return day;
            }
            day = new HealthConnectData.Day(date);
            totals.put(date, day);
            return day;
        }
    }

    /**
     * Clamps in long before the cast, so a huge value cannot wrap when narrowed to int.
     */
    private static int clampInt(long value, int min, int max) {
        return (int) Math.max(min, Math.min(max, value));
    }

    /**
     * Rounds half up to one decimal, for example 97.166 to 97.2.
     */
    private static double roundOne(double value) {
        return Math.round(value * 10.0d) / 10.0d;
    }

    /**
     * Falls back to a fixed generic failure text when there is no message or it is blank.
     */
    private static String safeMessage(Throwable throwable) {
        String message = throwable == null ? "" : throwable.getMessage();
        return message == null || message.trim().isEmpty() ? "Health Connect 读取失败" : message.trim();
    }

    /**
     * Shape of a Kotlin suspend function as seen from Java: it takes a continuation and returns
     * either the result or the COROUTINE_SUSPENDED marker.
     */
    private interface SuspendCall<T> {
        Object invoke(Continuation<? super T> continuation);
    }

    /**
     * Runs a suspend call and delivers its outcome to the callback at most once. If the call
     * returns at once, the value goes straight to onSuccess; if it suspends, resumeWith delivers
     * it later. The completed flag decides which path wins, so a late resume after an immediate
     * return is ignored. Every failure is reported with the code read_failed.
     */
    private static <T> void await(SuspendCall<T> call, Callback<T> callback) {
        AtomicBoolean completed = new AtomicBoolean(false);
        Continuation<T> continuation = new Continuation<T>() {
            @Override
            public CoroutineContext getContext() {
                // No dispatcher is supplied, so the callback runs on whichever thread resumes the
                // continuation.
                return EmptyCoroutineContext.INSTANCE;
            }

            @Override
            public void resumeWith(Object result) {
                if (!completed.compareAndSet(false, true)) {
                    return;
                }
                try {
                    // A failed Result rethrows its exception here, and the catch turns it into
                    // onError; otherwise the result object is the value itself.
                    ResultKt.throwOnFailure(result);
                    @SuppressWarnings("unchecked")
                    T value = (T) result;
                    callback.onSuccess(value);
                } catch (Throwable throwable) {
                    callback.onError("read_failed", safeMessage(throwable));
                }
            }
        };
        try {
            Object result = call.invoke(continuation);
            // Any return other than the marker means the call finished without suspending, so
            // resumeWith will not deliver this result.
            if (result != IntrinsicsKt.getCOROUTINE_SUSPENDED() && completed.compareAndSet(false, true)) {
                @SuppressWarnings("unchecked")
                T value = (T) result;
                callback.onSuccess(value);
            }
        } catch (Throwable throwable) {
            if (completed.compareAndSet(false, true)) {
                callback.onError("read_failed", safeMessage(throwable));
            }
        }
    }
}
