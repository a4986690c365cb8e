/*
 * Carries Health Connect readings and permission state between HealthConnectRuntime and the plugin
 * bridge, using per-day aggregates, per-metric read reports, a whole-sync report and a permission
 * snapshot. Day and MetricReport are mutable accumulators whose add methods are synchronized.
 * SyncReport and Access copy their collections into read-only ones when they are built.
 * normalizeRecentDays trims a date-keyed map of Days to a recent window and sorts it by date. The
 * metric key strings and SOURCE are the values the plugin sends to JavaScript.
 */
package top.selretra.app;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class HealthConnectData {
    /**
     * The plugin sends this as the source field of every successful sync response.
     */
    static final String SOURCE = "health_connect";
    static final String METRIC_STEPS = "steps";
    static final String METRIC_HEART_RATE = "heartRate";
    static final String METRIC_RESTING_HEART_RATE = "restingHeartRate";
    static final String METRIC_SLEEP = "sleep";
    static final String METRIC_BLOOD_OXYGEN = "bloodOxygen";
    /**
     * This caps the window kept by normalizeRecentDays, and syncRecentDays uses it as the default
     * day count.
     */
    static final int MAX_DAYS = 7;

    private HealthConnectData() {}

    /**
     * Keeps the Days whose key parses as an ISO date inside an inclusive window that ends at today
     * and spans requestedDays days, clamped to 1..MAX_DAYS. A null map gives an empty list.
     */
    static List<Day> normalizeRecentDays(Map<String, Day> daysByDate, LocalDate today, int requestedDays) {
        // A null today falls back to the current date in the system default zone.
        LocalDate end = today != null ? today : LocalDate.now();
        // With 3 the window is today minus 2 through today. 0 or a negative value keeps only
        // today, and 30 becomes 7.
        int safeDays = Math.max(1, Math.min(MAX_DAYS, requestedDays));
        LocalDate start = end.minusDays(safeDays - 1L);
        ArrayList<Day> days = new ArrayList<>();
        if (daysByDate != null) {
            // The loop walks a copy of the map, which keeps the same iteration order.
            Map<String, Day> snapshot = new LinkedHashMap<>(daysByDate);
            for (Map.Entry<String, Day> entry : snapshot.entrySet()) {
                try {
                    LocalDate date = LocalDate.parse(entry.getKey());
                    // Both ends of the window are inclusive.
                    if (!date.isBefore(start) && !date.isAfter(end)) {
                        days.add(entry.getValue());
                    }
                } catch (RuntimeException ignored) {
                    // Entries whose key is not a valid date are skipped.
                }
            }
        }
        // The sort uses each Day's own date field rather than the map key, so every value must be
        // a non-null Day with a non-null date. ISO yyyy-MM-dd strings sort lexically in date
        // order.
        days.sort((left, right) -> left.date.compareTo(right.date));
        return days;
    }

    /**
     * Per-day aggregate. A numeric field stays null when no value was read, and dayObject passes
     * that null through to JavaScript.
     */
    static final class Day {
        final String date;
        /**
         * collectedAt and importedAt start as empty strings, not null.
         */
        String collectedAt = "";
        Integer steps;
        Integer heartRateAverage;
        Integer heartRateMinimum;
        Integer heartRateMaximum;
        Integer restingHeartRate;
        Integer sleepMinutes;
        Double bloodOxygenAverage;
        Double bloodOxygenMinimum;
        Double bloodOxygenMaximum;
        final List<ValueSample> bloodOxygenSamples = new ArrayList<>();
        final Set<String> sourcePackages = new LinkedHashSet<>();
        final Set<String> sourceApps = new LinkedHashSet<>();
        /**
         * addOrigin fills these per-metric-key origin sets alongside the day-wide sets above.
         */
        final Map<String, Set<String>> metricSourcePackages = new LinkedHashMap<>();
        final Map<String, Set<String>> metricSourceApps = new LinkedHashMap<>();
        String importedAt = "";

        Day(String date) {
            this.date = date;
        }

        /**
         * Only average heart rate, resting heart rate, sleep and average oxygen count here, so
         * steps or min/max values alone return false.
         */
        boolean hasHealthMetrics() {
            return heartRateAverage != null
                || restingHeartRate != null
                || sleepMinutes != null
                || bloodOxygenAverage != null;
        }

        /**
         * Adds a non-empty package or app name both to the day-wide set and to the set for this
         * metric key, creating that set on first use. Repeats are ignored, and first-seen order is
         * kept.
         */
        synchronized void addOrigin(String metric, String packageName, String appName) {
            if (packageName != null && !packageName.isEmpty()) {
                sourcePackages.add(packageName);
                metricSourcePackages
                    .computeIfAbsent(metric, ignored -> new LinkedHashSet<>())
                    .add(packageName);
            }
            if (appName != null && !appName.isEmpty()) {
                sourceApps.add(appName);
                metricSourceApps
                    .computeIfAbsent(metric, ignored -> new LinkedHashSet<>())
                    .add(appName);
            }
        }
    }

    static final class ValueSample {
        final String at;
        final double value;

        ValueSample(String at, double value) {
            this.at = at;
            this.value = value;
        }
    }

    /**
     * Outcome of one sync. The constructor copies days and metrics into unmodifiable lists and
     * turns null into an empty list.
     */
    static final class SyncReport {
        final String accessState;
        final String syncStatus;
        final String message;
        final String fromDate;
        final String toDate;
        final int readMetricCount;
        final List<Day> days;
        final List<MetricReport> metrics;

        SyncReport(
            String accessState,
            String syncStatus,
            String message,
            String fromDate,
            String toDate,
            int readMetricCount,
            List<Day> days,
            List<MetricReport> metrics
        ) {
            this.accessState = accessState;
            this.syncStatus = syncStatus;
            this.message = message;
            this.fromDate = fromDate;
            this.toDate = toDate;
            this.readMetricCount = readMetricCount;
            this.days = Collections.unmodifiableList(new ArrayList<>(days != null ? days : Collections.emptyList()));
            this.metrics = Collections.unmodifiableList(new ArrayList<>(metrics != null ? metrics : Collections.emptyList()));
        }
    }

    /**
     * Per-metric summary. Its state begins as unsupported, not_authorized or pending, and a
     * pending state later becomes data, authorized_no_data or read_error.
     */
    static final class MetricReport {
        final String key;
        final String label;
        final String permission;
        final String countUnit;
        final boolean supported;
        final Set<String> dates = new LinkedHashSet<>();
        final Set<String> sourcePackages = new LinkedHashSet<>();
        final Set<String> sourceApps = new LinkedHashSet<>();
        int recordCount;
        int potentialDuplicateRecords;
        int excludedSelfRecords;
        String state;
        String error = "";

        MetricReport(
            String key,
            String label,
            String permission,
            String countUnit,
            boolean supported,
            boolean authorized
        ) {
            this.key = key;
            this.label = label;
            // A null permission is stored as an empty string.
            this.permission = permission == null ? "" : permission;
            this.countUnit = countUnit;
            this.supported = supported;
            // unsupported takes precedence over the authorized flag.
            state = !supported ? "unsupported" : (authorized ? "pending" : "not_authorized");
        }

        /**
         * Negative record counts count as zero. Example: calling with (d, p, a, 5, true) and then
         * (d, p, a, -2, false) leaves recordCount at 5, potentialDuplicateRecords at 5 and one
         * date. The distinct dates later become dayCount.
         */
        synchronized void addRecord(
            String date,
            String packageName,
            String appName,
            int records,
            boolean potentialDuplicate
        ) {
            recordCount += Math.max(0, records);
            if (date != null && !date.isEmpty()) {
                dates.add(date);
            }
            if (packageName != null && !packageName.isEmpty()) {
                sourcePackages.add(packageName);
            }
            if (appName != null && !appName.isEmpty()) {
                sourceApps.add(appName);
            }
            if (potentialDuplicate) {
                potentialDuplicateRecords += Math.max(0, records);
            }
        }

        /**
         * Tracks records that were left out instead of counted; negative input adds zero.
         */
        synchronized void excludeSelf(int records) {
            excludedSelfRecords += Math.max(0, records);
        }

        /**
         * This works from any state. Because finish only changes pending, a metric marked
         * read_error keeps that state.
         */
        synchronized void markError(String message) {
            state = "read_error";
            error = message == null ? "" : message;
        }

        /**
         * Only a pending metric settles here. A metric with zero records but at least one date
         * still becomes data, and authorized_no_data needs both zero records and no dates.
         */
        synchronized void finish() {
            if (!"pending".equals(state)) {
                return;
            }
            state = recordCount <= 0 && dates.isEmpty() ? "authorized_no_data" : "data";
        }
    }

    static final class Access {
        final String state;
        final String message;
        final Set<String> requestedPermissions;
        final Set<String> grantedPermissions;

        Access(
            String state,
            String message,
            Set<String> requestedPermissions,
            Set<String> grantedPermissions
        ) {
            // A null state becomes "unknown", and a null message becomes empty.
            this.state = state == null ? "unknown" : state;
            this.message = message == null ? "" : message;
            this.requestedPermissions = immutableSet(requestedPermissions);
            this.grantedPermissions = immutableSet(grantedPermissions);
        }

        /**
         * True when at least one of the five read permissions is granted. Any other granted entry
         * is ignored.
         */
        boolean canReadAny() {
            return grantedPermissions.contains(HealthConnectRuntime.PERMISSION_STEPS)
                || grantedPermissions.contains(HealthConnectRuntime.PERMISSION_HEART_RATE)
                || grantedPermissions.contains(HealthConnectRuntime.PERMISSION_RESTING_HEART_RATE)
                || grantedPermissions.contains(HealthConnectRuntime.PERMISSION_SLEEP)
                || grantedPermissions.contains(HealthConnectRuntime.PERMISSION_OXYGEN);
        }

        boolean canRead(String permission) {
            return grantedPermissions.contains(permission);
        }

        /**
         * Returns requested minus granted, in requested order, as a new mutable set.
         */
        Set<String> missingPermissions() {
            Set<String> missing = new LinkedHashSet<>(requestedPermissions);
            missing.removeAll(grantedPermissions);
            return missing;
        }
    }

    /**
     * Makes a read-only ordered copy and treats null as empty.
     */
    private static Set<String> immutableSet(Set<String> values) {
        return Collections.unmodifiableSet(new LinkedHashSet<>(values != null ? values : Collections.emptySet()));
    }
}
