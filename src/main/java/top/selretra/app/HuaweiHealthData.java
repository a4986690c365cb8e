/*
 * Holds the HUAWEI Health value types and the pure logic that grades authorization and folds
 * per-day records into a short, date-ordered window. authorization counts how many requested
 * scopes were granted and picks one of three Access states from that count. normalizeRecentDays
 * merges Day records that share a date field by field, sorts them by date string and keeps only
 * the newest, capped at MAX_DAYS; SyncResult passes its day list through it on construction.
 * Constructors replace null strings with defaults and rebuild lists and maps as unmodifiable,
 * de-duplicated copies, so instances are read-only once built.
 */
package top.selretra.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

final class HuaweiHealthData {
    static final String SOURCE = "huawei_health";
    static final String SOURCE_LABEL = "HUAWEI Health";
    static final String METRIC_STEPS = "steps";
    static final String METRIC_DISTANCE = "distance";
    static final String METRIC_CALORIES = "calories";
    static final String METRIC_ALTITUDE = "altitude";
    static final String METRIC_HEART_RATE = "heartRate";
    static final String METRIC_RESTING_HEART_RATE = "restingHeartRate";
    static final String METRIC_PRESSURE = "pressure";
    static final String METRIC_SLEEP = "sleep";
    static final String METRIC_BLOOD_OXYGEN = "bloodOxygen";
    /**
     * Upper bound on the days normalizeRecentDays returns, and the limit SyncResult always
     * applies.
     */
    static final int MAX_DAYS = 7;

    private HuaweiHealthData() {
    }

    /**
     * Both lists first lose duplicates and empty strings. Example: requested [a, b, c] with
     * granted [b, c, x] counts 2 of 3, so the state is partial; granted [x] counts 0, giving
     * authorization_required. An empty or null requested list also counts 0 and yields
     * authorization_required.
     */
    static Access authorization(List<String> requestedScopes, List<String> grantedScopes) {
        List<String> requested = immutableStrings(requestedScopes);
        List<String> granted = immutableStrings(grantedScopes);
        int grantedRequested = 0;
        for (String scope : requested) {
            if (granted.contains(scope)) grantedRequested += 1;
        }
        if (grantedRequested == 0) return new Access("authorization_required", "请授权读取 HUAWEI Health 数据", requested, granted);
        if (grantedRequested < requested.size()) return new Access("partial", "已授权部分指标，可先同步已授权数据", requested, granted);
        return new Access("ready", "HUAWEI Health 已连接", requested, granted);
    }

    static List<Day> normalizeRecentDays(List<Day> source, int limit) {
        // Clamps limit into 1..MAX_DAYS: 0 or a negative value becomes 1, and 30 becomes 7.
        int safeLimit = Math.max(1, Math.min(MAX_DAYS, limit));
        Map<String, Day> merged = new LinkedHashMap<>();
        if (source != null) {
            for (Day day : source) {
                // Null days and days with an empty date are skipped. A later entry for the same
                // date is merged over the earlier one, so its non-null fields win.
                if (day == null || day.date.isEmpty()) continue;
                Day previous = merged.get(day.date);
                merged.put(day.date, previous == null ? day : merge(previous, day));
            }
        }
        List<Day> result = new ArrayList<>(merged.values());
        // Dates are compared as strings, which matches calendar order for zero-padded formats such
        // as yyyy-MM-dd.
        result.sort(Comparator.comparing(day -> day.date));
        // Keeps the last safeLimit entries, which are the newest dates. With 9 dates and a limit
        // of 7, the sublist covers indices 2..8. It is copied so the result does not keep a view
        // of the larger list.
        if (result.size() <= safeLimit) return Collections.unmodifiableList(result);
        result = new ArrayList<>(result.subList(result.size() - safeLimit, result.size()));
        return Collections.unmodifiableList(result);
    }

    /**
     * The second record takes priority. Scalars keep its value unless that value is null, and
     * timestamps keep the lexicographically greater one. Sample lists are merged and
     * de-duplicated, and source lists and per-metric source maps are unioned in order. The result
     * goes through the Day constructor, so its collections end up unmodifiable.
     */
    private static Day merge(Day first, Day second) {
        return new Day(
                first.date,
                later(first.collectedAt, second.collectedAt), later(first.importedAt, second.importedAt),
                choose(first.steps, second.steps), choose(first.distanceMeters, second.distanceMeters), choose(first.calories, second.calories),
                choose(first.altitudeAverage, second.altitudeAverage), choose(first.altitudeMinimum, second.altitudeMinimum), choose(first.altitudeMaximum, second.altitudeMaximum),
                choose(first.heartRateAverage, second.heartRateAverage), choose(first.heartRateMinimum, second.heartRateMinimum), choose(first.heartRateMaximum, second.heartRateMaximum), choose(first.restingHeartRate, second.restingHeartRate),
                choose(first.sleepMinutes, second.sleepMinutes),
                choose(first.bloodOxygenAverage, second.bloodOxygenAverage), choose(first.bloodOxygenMinimum, second.bloodOxygenMinimum), choose(first.bloodOxygenMaximum, second.bloodOxygenMaximum),
                choose(first.pressureAverage, second.pressureAverage), choose(first.pressureMinimum, second.pressureMinimum), choose(first.pressureMaximum, second.pressureMaximum),
                mergeSamples(first.heartRateSamples, second.heartRateSamples), mergeSamples(first.bloodOxygenSamples, second.bloodOxygenSamples), mergeSamples(first.pressureSamples, second.pressureSamples),
                union(first.sourceApps, second.sourceApps), union(first.sourcePackages, second.sourcePackages),
                mergeMaps(first.metricSourceApps, second.metricSourceApps), mergeMaps(first.metricSourcePackages, second.metricSourcePackages)
        );
    }

    // Returns the lexicographically greater value, preferring the second on ties.
    private static String later(String first, String second) {
        // String.valueOf turns a null into the text "null" for the comparison. Day never passes
        // null here, because its constructor replaces null timestamps with strings.
        return String.valueOf(second).compareTo(String.valueOf(first)) >= 0 ? second : first;
    }

    /**
     * A null second value never overwrites a present first one. Any present second value replaces
     * the first, so a second 0 replaces a first 5.
     */
    private static <T> T choose(T first, T second) {
        return second != null ? second : first;
    }

    /**
     * Either map may be null. Keys from first keep their position and new keys from second are
     * appended. For a shared key the two lists are unioned, with first's items first.
     */
    private static Map<String, List<String>> mergeMaps(Map<String, List<String>> first, Map<String, List<String>> second) {
        Map<String, List<String>> result = new LinkedHashMap<>();
        if (first != null) result.putAll(first);
        if (second != null) {
            for (Map.Entry<String, List<String>> entry : second.entrySet()) {
                result.put(entry.getKey(), union(result.get(entry.getKey()), entry.getValue()));
            }
        }
        return result;
    }

    /**
     * Order-preserving union that drops duplicates and the empty string. For example, [a, "", b]
     * and [b, c] give [a, b, c]. It always returns a new mutable list.
     */
    private static List<String> union(List<String> first, List<String> second) {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        if (first != null) result.addAll(first);
        if (second != null) result.addAll(second);
        result.remove("");
        return new ArrayList<>(result);
    }

    /**
     * A null input yields an empty read-only list.
     */
    private static List<String> immutableStrings(List<String> values) {
        return Collections.unmodifiableList(union(Collections.emptyList(), values));
    }

    private static List<ValueSample> immutableSamples(List<ValueSample> values) {
        return Collections.unmodifiableList(mergeSamples(Collections.emptyList(), values));
    }

    // Deduplicates samples by timestamp and value, then sorts them by timestamp.
    private static List<ValueSample> mergeSamples(List<ValueSample> first, List<ValueSample> second) {
        // The key joins timestamp and value, so two samples at the same time with different values
        // are both kept. An identical pair keeps the sample object seen last. Samples with an
        // empty timestamp are dropped. List.sort is stable, so samples with equal timestamps stay
        // in insertion order.
        Map<String, ValueSample> result = new LinkedHashMap<>();
        if (first != null) for (ValueSample sample : first) if (sample != null && !sample.at.isEmpty()) result.put(sample.at + "|" + sample.value, sample);
        if (second != null) for (ValueSample sample : second) if (sample != null && !sample.at.isEmpty()) result.put(sample.at + "|" + sample.value, sample);
        List<ValueSample> list = new ArrayList<>(result.values());
        list.sort(Comparator.comparing(sample -> sample.at));
        return list;
    }

    /**
     * Each value list is de-duplicated and made read-only. The outer map is a new LinkedHashMap,
     * so key order follows the input map's iteration order.
     */
    private static Map<String, List<String>> immutableStringMap(Map<String, List<String>> values) {
        Map<String, List<String>> result = new LinkedHashMap<>();
        if (values != null) for (Map.Entry<String, List<String>> entry : values.entrySet()) result.put(entry.getKey(), immutableStrings(entry.getValue()));
        return Collections.unmodifiableMap(result);
    }

    /**
     * Authorization snapshot serialized by the plugin. A null state becomes unavailable and a null
     * message becomes empty.
     */
    static final class Access {
        final String state;
        final String message;
        final List<String> requestedScopes;
        final List<String> grantedScopes;

        Access(String state, String message, List<String> requestedScopes, List<String> grantedScopes) {
            this.state = state == null ? "unavailable" : state;
            this.message = message == null ? "" : message;
            this.requestedScopes = immutableStrings(requestedScopes);
            this.grantedScopes = immutableStrings(grantedScopes);
        }
    }

    /**
     * One calendar day of metrics. A null scalar field means no data, which choose relies on when
     * merging and the plugin relies on when omitting keys.
     */
    static final class Day {
        final String date;
        final String collectedAt;
        final String importedAt;
        final Integer steps;
        final Double distanceMeters;
        final Double calories;
        final Double altitudeAverage;
        final Double altitudeMinimum;
        final Double altitudeMaximum;
        final Integer heartRateAverage;
        final Integer heartRateMinimum;
        final Integer heartRateMaximum;
        final Integer restingHeartRate;
        final Integer sleepMinutes;
        final Double bloodOxygenAverage;
        final Double bloodOxygenMinimum;
        final Double bloodOxygenMaximum;
        final Double pressureAverage;
        final Double pressureMinimum;
        final Double pressureMaximum;
        final List<ValueSample> heartRateSamples;
        final List<ValueSample> bloodOxygenSamples;
        final List<ValueSample> pressureSamples;
        final List<String> sourceApps;
        final List<String> sourcePackages;
        final Map<String, List<String>> metricSourceApps;
        final Map<String, List<String>> metricSourcePackages;

        Day(String date, String collectedAt, String importedAt,
            Integer steps, Double distanceMeters, Double calories,
            Double altitudeAverage, Double altitudeMinimum, Double altitudeMaximum,
            Integer heartRateAverage, Integer heartRateMinimum, Integer heartRateMaximum,
            Integer restingHeartRate, Integer sleepMinutes,
            Double bloodOxygenAverage, Double bloodOxygenMinimum, Double bloodOxygenMaximum,
            Double pressureAverage, Double pressureMinimum, Double pressureMaximum,
            List<ValueSample> heartRateSamples, List<ValueSample> bloodOxygenSamples, List<ValueSample> pressureSamples,
            List<String> sourceApps, List<String> sourcePackages,
            Map<String, List<String>> metricSourceApps, Map<String, List<String>> metricSourcePackages) {
            this.date = date == null ? "" : date;
            this.collectedAt = collectedAt == null ? "" : collectedAt;
            // Falls back to the already normalized collectedAt, so importedAt is empty only when
            // both timestamps are missing.
            this.importedAt = importedAt == null ? this.collectedAt : importedAt;
            this.steps = steps; this.distanceMeters = distanceMeters; this.calories = calories;
            this.altitudeAverage = altitudeAverage; this.altitudeMinimum = altitudeMinimum; this.altitudeMaximum = altitudeMaximum;
            this.heartRateAverage = heartRateAverage; this.heartRateMinimum = heartRateMinimum; this.heartRateMaximum = heartRateMaximum;
            this.restingHeartRate = restingHeartRate; this.sleepMinutes = sleepMinutes;
            this.bloodOxygenAverage = bloodOxygenAverage; this.bloodOxygenMinimum = bloodOxygenMinimum; this.bloodOxygenMaximum = bloodOxygenMaximum;
            this.pressureAverage = pressureAverage; this.pressureMinimum = pressureMinimum; this.pressureMaximum = pressureMaximum;
            this.heartRateSamples = immutableSamples(heartRateSamples);
            this.bloodOxygenSamples = immutableSamples(bloodOxygenSamples);
            this.pressureSamples = immutableSamples(pressureSamples);
            this.sourceApps = immutableStrings(sourceApps); this.sourcePackages = immutableStrings(sourcePackages);
            this.metricSourceApps = immutableStringMap(metricSourceApps); this.metricSourcePackages = immutableStringMap(metricSourcePackages);
        }

        /**
         * Checks only the heart rate, blood oxygen and pressure averages, resting heart rate and
         * sleep. Steps, distance, calories, altitude and the minimum and maximum fields do not
         * count.
         */
        boolean hasHealthMetrics() {
            return heartRateAverage != null || restingHeartRate != null || sleepMinutes != null
                || bloodOxygenAverage != null || pressureAverage != null;
        }
    }

    /**
     * A null timestamp becomes empty, and mergeSamples then drops the sample from any Day built
     * with it.
     */
    static final class ValueSample {
        final String at;
        final double value;

        ValueSample(String at, double value) {
            this.at = at == null ? "" : at;
            this.value = value;
        }
    }

    static final class SyncReport {
        final String state;
        final String rangeStart;
        final String rangeEnd;
        final String syncedAt;
        final List<MetricReport> metrics;

        /**
         * A null state defaults to failed. The metrics list is copied before it is wrapped, so
         * later changes to the caller's list do not show through.
         */
        SyncReport(String state, String rangeStart, String rangeEnd, String syncedAt, List<MetricReport> metrics) {
            this.state = state == null ? "failed" : state;
            this.rangeStart = rangeStart == null ? "" : rangeStart;
            this.rangeEnd = rangeEnd == null ? "" : rangeEnd;
            this.syncedAt = syncedAt == null ? "" : syncedAt;
            this.metrics = metrics == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(metrics));
        }
    }

    static final class MetricReport {
        final String key;
        final String label;
        final String state;
        final int recordCount;
        final int dayCount;
        final List<String> sourceApps;
        final List<String> sourcePackages;
        final String message;

        MetricReport(String key, String label, String state, int recordCount, int dayCount,
                     List<String> sourceApps, List<String> sourcePackages, String message) {
            this.key = key; this.label = label; this.state = state;
            // Negative counts are clamped to zero. key, label and state are stored as given and
            // may be null.
            this.recordCount = Math.max(0, recordCount); this.dayCount = Math.max(0, dayCount);
            this.sourceApps = immutableStrings(sourceApps); this.sourcePackages = immutableStrings(sourcePackages);
            this.message = message == null ? "" : message;
        }
    }

    static final class SyncResult {
        final Access access;
        final List<Day> days;
        final SyncReport report;

        SyncResult(Access access, List<Day> days, SyncReport report) {
            this.access = access;
            // Days are normalized on construction, so the result never holds more than MAX_DAYS
            // merged, date-sorted entries, whatever list is passed in.
            this.days = HuaweiHealthData.normalizeRecentDays(days, MAX_DAYS);
            this.report = report;
        }
    }
}
