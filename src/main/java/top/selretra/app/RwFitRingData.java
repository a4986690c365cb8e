/*
 * Gathers synced step, sleep, heart-rate, blood-oxygen, HRV and pressure batches into per-date Day
 * records, using the Asia/Shanghai calendar and keeping only the last seven dates. Callers obtain
 * an instance through create(), pass batch lists to the add methods and then read recentDays or
 * the today and latest queries. Each item is given a date by dateOf or sleepDate. day() rejects
 * dates outside the window and otherwise lazily creates a Day in a sorted map. The Day then keeps
 * totals, running statistics and capped sample lists. Timestamps may arrive in seconds or
 * milliseconds, and normalizeEpoch turns both into seconds.
 */
package top.selretra.app;

import com.example.blesdk.bean.sync.BloodOxyItemBean;
import com.example.blesdk.bean.sync.BloodOxySyncBean;
import com.example.blesdk.bean.sync.HeartRateItemBean;
import com.example.blesdk.bean.sync.HeartRateSyncBean;
import com.example.blesdk.bean.sync.HrvItemBean;
import com.example.blesdk.bean.sync.HrvSyncBean;
import com.example.blesdk.bean.sync.PressureItemBean;
import com.example.blesdk.bean.sync.PressureSyncBean;
import com.example.blesdk.bean.sync.SleepItemBean;
import com.example.blesdk.bean.sync.SleepSyncBean;
import com.example.blesdk.bean.sync.StepItemBean;
import com.example.blesdk.bean.sync.StepSyncBean;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class RwFitRingData {
    static final String SOURCE = "rwfit_ring";
    static final int MAX_DAYS = 7;
    /**
     * Per-list cap enforced by addBounded; once a list exceeds it, the earliest inserted entry is
     * dropped.
     */
    static final int MAX_SAMPLES_PER_DAY = 576;

    private static final ZoneId CHINA = ZoneId.of("Asia/Shanghai");
    private final Map<String, Day> byDate = new TreeMap<>();
    /**
     * Fixed at construction as today minus six days, so the window covers seven dates inclusive;
     * an instance kept past midnight keeps this start while day() checks the upper bound against
     * the current date.
     */
    private final LocalDate earliest = LocalDate.now(CHINA).minusDays(MAX_DAYS - 1L);

    private RwFitRingData() {}

    /**
     * One calendar date of data; Integer totals stay null until some batch reports them, which
     * lets callers tell "not reported" from a reported zero.
     */
    static final class Day {
        final String date;
        Integer steps, calories, distanceMeters, sleepMinutes;
        /**
         * Latest epoch second seen through touch across all inputs for this date, or 0 if none.
         */
        long collectedAtSeconds;
        final List<StepSample> stepSamples = new ArrayList<>();
        final List<SleepStage> sleepStages = new ArrayList<>();
        final List<ValueSample> heartRateSamples = new ArrayList<>();
        final List<ValueSample> bloodOxygenSamples = new ArrayList<>();
        final List<ValueSample> hrvSamples = new ArrayList<>();
        final List<ValueSample> pressureSamples = new ArrayList<>();
        Integer heartRateAverage, heartRateMinimum, heartRateMaximum;
        /**
         * Running count and total behind each average, so the average is recomputed on every
         * accepted value without rescanning the sample lists.
         */
        private int heartRateCount;
        private long heartRateTotal;
        Double bloodOxygenAverage, bloodOxygenMinimum, bloodOxygenMaximum;
        private int bloodOxygenCount;
        private long bloodOxygenTotal;
        Double hrvAverage, hrvMinimum, hrvMaximum;
        private int hrvCount; private double hrvTotal;
        Double pressureAverage, pressureMinimum, pressureMaximum;
        private int pressureCount; private double pressureTotal;

        Day(String date) { this.date = date; }

        /**
         * Null items are ignored; the sample keeps its own normalized timestamp and also advances
         * collectedAtSeconds.
         */
        void addStepSample(StepItemBean item) {
            if (item == null) return;
            long at = normalizeEpoch(item.getTimestamp());
            addBounded(stepSamples, new StepSample(at, item.getSteps(), item.getCalorie(), item.getDistance()));
            touch(at);
        }

        /**
         * The touch records the end of the stage, not its start.
         */
        void addSleepStage(long atSeconds, int minutes, String type) {
            // Stages with a non-positive start, zero length or unmapped type are dropped here, so
            // the SleepStage constructor's minimum of one minute never actually applies to a
            // caller's zero.
            if (atSeconds <= 0 || minutes <= 0 || type == null) return;
            addBounded(sleepStages, new SleepStage(atSeconds, minutes, type));
            touch(atSeconds + minutes * 60L);
        }

        void addHeartRate(int value, long timestampMillis) {
            // Accepts 30 to 240 inclusive; rejected readings change neither the statistics nor the
            // sample list.
            if (value < 30 || value > 240) return;
            long at = normalizeEpoch(timestampMillis); heartRateTotal += value;
            // The count is incremented before dividing and the result is rounded to a whole
            // number, e.g. readings 70 and 71 give 141 / 2 = 70.5, which rounds to 71.
            heartRateAverage = Math.round((float) heartRateTotal / ++heartRateCount);
            heartRateMinimum = heartRateMinimum == null ? value : Math.min(heartRateMinimum, value);
            heartRateMaximum = heartRateMaximum == null ? value : Math.max(heartRateMaximum, value);
            addBounded(heartRateSamples, new ValueSample(at, value)); touch(at);
        }

        void addBloodOxygen(int value, long timestampMillis) {
            // Accepts 50 to 100 inclusive.
            if (value < 50 || value > 100) return;
            long at = normalizeEpoch(timestampMillis); bloodOxygenTotal += value;
            // The mean keeps one decimal through round1, e.g. 97, 98 and 98 give 293 / 3 = 97.67,
            // stored as 97.7.
            bloodOxygenAverage = round1((double) bloodOxygenTotal / ++bloodOxygenCount);
            bloodOxygenMinimum = bloodOxygenMinimum == null ? value : Math.min(bloodOxygenMinimum, value);
            bloodOxygenMaximum = bloodOxygenMaximum == null ? value : Math.max(bloodOxygenMaximum, value);
            addBounded(bloodOxygenSamples, new ValueSample(at, value)); touch(at);
        }

        void addHrv(int value, long timestampMillis) {
            // Accepts 1 to 500; zero is treated as no reading.
            if (value <= 0 || value > 500) return;
            long at = normalizeEpoch(timestampMillis); hrvTotal += value;
            hrvAverage = round1(hrvTotal / ++hrvCount);
            hrvMinimum = hrvMinimum == null ? value : Math.min(hrvMinimum, value);
            hrvMaximum = hrvMaximum == null ? value : Math.max(hrvMaximum, value);
            addBounded(hrvSamples, new ValueSample(at, value)); touch(at);
        }

        void addPressure(int value, long timestampMillis) {
            // Accepts 0 to 100 inclusive, so a zero reading counts here, unlike HRV.
            if (value < 0 || value > 100) return;
            long at = normalizeEpoch(timestampMillis); pressureTotal += value;
            pressureAverage = round1(pressureTotal / ++pressureCount);
            pressureMinimum = pressureMinimum == null ? value : Math.min(pressureMinimum, value);
            pressureMaximum = pressureMaximum == null ? value : Math.max(pressureMaximum, value);
            addBounded(pressureSamples, new ValueSample(at, value)); touch(at);
        }

        void touch(long at) {
            // Normalized again so callers may pass raw millisecond values; only a later time moves
            // collectedAtSeconds forward.
            at = normalizeEpoch(at);
            if (at > collectedAtSeconds) collectedAtSeconds = at;
        }

        /**
         * When nothing has been touched, the current time is reported instead.
         */
        String collectedAt() { return instantString(collectedAtSeconds <= 0 ? Instant.now().getEpochSecond() : collectedAtSeconds); }
        /**
         * Steps are deliberately not part of this check; callers combine it with steps separately.
         */
        boolean hasHealthMetrics() {
            return hasValidSleep() || heartRateAverage != null || bloodOxygenAverage != null
                    || hrvAverage != null || pressureAverage != null;
        }

        boolean hasValidSleep() {
            // Either a positive sleep total or at least one recorded stage counts as sleep.
            return (sleepMinutes != null && sleepMinutes > 0) || !sleepStages.isEmpty();
        }
    }

    static final class StepSample {
        final long atSeconds; final int steps, calories, distanceMeters;
        /**
         * Negative counts are clamped to zero.
         */
        StepSample(long at, int steps, int calories, int distanceMeters) { atSeconds = normalizeEpoch(at); this.steps = Math.max(0, steps); this.calories = Math.max(0, calories); this.distanceMeters = Math.max(0, distanceMeters); }
        String at() { return instantString(atSeconds); }
    }
    static final class SleepStage {
        final long atSeconds; final int minutes; final String type;
        /**
         * Minutes are clamped to at least one.
         */
        SleepStage(long at, int minutes, String type) { atSeconds = normalizeEpoch(at); this.minutes = Math.max(1, minutes); this.type = type; }
        String at() { return instantString(atSeconds); }
    }
    static final class ValueSample {
        final long atSeconds; final double value;
        ValueSample(long at, double value) { atSeconds = normalizeEpoch(at); this.value = value; }
        String at() { return instantString(atSeconds); }
    }

    static RwFitRingData create() { return new RwFitRingData(); }

    /**
     * Batches for the same date are merged by taking the maximum of each total, so the same
     * cumulative totals re-sent in a later sync are not added twice.
     */
    void addSteps(List<StepSyncBean> batches) {
        if (batches == null) return;
        for (StepSyncBean bean : batches) {
            // The date comes from the batch time, falling back to its date string; dates outside
            // the window skip the whole batch, items included.
            Day day = day(dateOf(bean.getTime(), bean.getDate())); if (day == null) continue;
            int steps = Math.max(0, bean.getTotalSteps());
            day.steps = day.steps == null ? steps : Math.max(day.steps, steps);
            int calories = Math.max(0, bean.getTotalCalorie());
            day.calories = day.calories == null ? calories : Math.max(day.calories, calories);
            int distanceMeters = Math.max(0, bean.getTotalDistance());
            day.distanceMeters = day.distanceMeters == null ? distanceMeters : Math.max(day.distanceMeters, distanceMeters);
            if (bean.getItems() != null) for (StepItemBean item : bean.getItems()) day.addStepSample(item);
            day.touch(bean.getTime());
        }
    }

    void addSleep(List<SleepSyncBean> batches) {
        if (batches == null) return;
        for (SleepSyncBean bean : batches) {
            Day day = day(sleepDate(bean)); if (day == null) continue;
            // The reported total is clamped to 0 to 1440 minutes, one day.
            int totalMinutes = Math.max(0, Math.min(1440, bean.getTotalSleepTime()));
            long stageStart = normalizeEpoch(bean.getAsleepTime());
            // Without an asleep time, the start is estimated by counting the total back from the
            // batch time, e.g. a batch time of 07:00 with 480 minutes gives 23:00.
            if (stageStart <= 0 && bean.getTime() > 0) {
                stageStart = normalizeEpoch(bean.getTime()) - totalMinutes * 60L;
            }
            int stagedMinutes = 0;
            if (bean.getItems() != null) {
                for (SleepItemBean item : bean.getItems()) {
                    int minutes = Math.max(0, item.getLen());
                    String type = sleepType(item.getSleepType());
                    if (type != null && minutes > 0) {
                        day.addSleepStage(stageStart, minutes, type);
                        if (!"awake".equals(type)) stagedMinutes += minutes;
                    }
                    // The cursor advances even for skipped items, so stages after an unknown type
                    // keep their true offsets, e.g. a 30-minute item moves the next start 1800
                    // seconds later.
                    stageStart += minutes * 60L;
                }
            }
            // Awake stages are excluded; light 120, deep 60 and awake 15 give 180 minutes, which
            // is used in place of the reported total.
            int effectiveSleepMinutes = stagedMinutes > 0
                    ? stagedMinutes : totalMinutes;
            if (effectiveSleepMinutes > 0) {
                effectiveSleepMinutes = Math.min(1440, effectiveSleepMinutes);
                // Like steps, repeated batches for one date keep the larger sleep figure rather
                // than adding.
                day.sleepMinutes = day.sleepMinutes == null
                        ? effectiveSleepMinutes
                        : Math.max(day.sleepMinutes, effectiveSleepMinutes);
            }
            // The larger raw value is passed and touch normalizes it, so a millisecond value is
            // compared unnormalized here before conversion.
            day.touch(Math.max(bean.getTime(), bean.getAwakeTime()));
        }
    }

    void addHeartRate(List<HeartRateSyncBean> batches) {
        if (batches == null) return;
        for (HeartRateSyncBean bean : batches) {
            if (bean.getItems() == null) continue;
            for (HeartRateItemBean item : bean.getItems()) {
                // Dates are chosen per item, so one batch can spread its readings across several
                // days.
                Day day = day(dateOf(item.getTimeMills(), item.getDate()));
                if (day != null) day.addHeartRate(item.getHr(), item.getTimeMills());
            }
        }
    }

    void addBloodOxygen(List<BloodOxySyncBean> batches) {
        if (batches == null) return;
        for (BloodOxySyncBean bean : batches) {
            if (bean.getItems() == null) continue;
            for (BloodOxyItemBean item : bean.getItems()) {
                Day day = day(dateOf(item.getTimeMills(), item.getDate()));
                if (day != null) day.addBloodOxygen(item.getBloodOxy(), item.getTimeMills());
            }
        }
    }

    void addHrv(List<HrvSyncBean> batches) {
        if (batches == null) return;
        for (HrvSyncBean bean : batches) {
            if (bean.getItems() == null) continue;
            for (HrvItemBean item : bean.getItems()) {
                Day day = day(dateOf(item.getTimeMills(), item.getDate()));
                if (day != null) day.addHrv(item.getHrv(), item.getTimeMills());
            }
        }
    }

    void addPressure(List<PressureSyncBean> batches) {
        if (batches == null) return;
        for (PressureSyncBean bean : batches) {
            if (bean.getItems() == null) continue;
            for (PressureItemBean item : bean.getItems()) {
                Day day = day(dateOf(item.getTimeMills(), item.getDate()));
                if (day != null) day.addPressure(item.getPressure(), item.getTimeMills());
            }
        }
    }

    List<Day> recentDays(int maxDays) {
        // maxDays is clamped to 1 to 7, e.g. 3 keeps today and the two dates before it; the map's
        // sorted keys make the result ascending by date.
        LocalDate first = LocalDate.now(CHINA).minusDays(Math.max(1, Math.min(MAX_DAYS, maxDays)) - 1L);
        List<Day> days = new ArrayList<>();
        for (Day day : byDate.values()) if (!LocalDate.parse(day.date).isBefore(first)) days.add(day);
        return days;
    }

    boolean hasTodayData() {
        Day day = byDate.get(LocalDate.now(CHINA).toString());
        return day != null && (day.steps != null || day.hasHealthMetrics());
    }
    boolean hasTodaySteps() {
        Day day = byDate.get(LocalDate.now(CHINA).toString());
        return day != null && day.steps != null;
    }
    boolean hasTodayVitalSamples() {
        Day day = byDate.get(LocalDate.now(CHINA).toString());
        return day != null && (!day.heartRateSamples.isEmpty()
                || !day.bloodOxygenSamples.isEmpty()
                || !day.hrvSamples.isEmpty()
                || !day.pressureSamples.isEmpty());
    }
    /**
     * Covers every input type through collectedAtSeconds and returns milliseconds, or 0 when no
     * date has been touched.
     */
    long latestSampleAtMillis() {
        long latest = 0;
        for (Day day : byDate.values()) latest = Math.max(latest, day.collectedAtSeconds);
        return latest > 0 ? latest * 1000L : 0;
    }
    /**
     * Considers only vital sample lists; steps and sleep do not move this value.
     */
    long latestVitalSampleAtMillis() {
        long latest = 0;
        for (Day day : byDate.values()) {
            latest = Math.max(latest, latestValueSampleSeconds(day.heartRateSamples));
            latest = Math.max(latest, latestValueSampleSeconds(day.bloodOxygenSamples));
            latest = Math.max(latest, latestValueSampleSeconds(day.hrvSamples));
            latest = Math.max(latest, latestValueSampleSeconds(day.pressureSamples));
        }
        return latest > 0 ? latest * 1000L : 0;
    }
    private static long latestValueSampleSeconds(List<ValueSample> samples) {
        long latest = 0;
        if (samples == null) return 0;
        for (ValueSample sample : samples) {
            if (sample != null) latest = Math.max(latest, sample.atSeconds);
        }
        return latest;
    }
    boolean hasTodaySleep() {
        Day day = byDate.get(LocalDate.now(CHINA).toString());
        return day != null && day.hasValidSleep();
    }
    List<String> todayMetricTypes() {
        Day day = byDate.get(LocalDate.now(CHINA).toString());
        List<String> types = new ArrayList<>();
        if (day == null) return types;
        if (day.steps != null) types.add("steps");
        if (day.hasValidSleep()) types.add("sleep");
        // Each add call sets the average and appends a sample together, so either check reflects
        // the same accepted readings.
        if (day.heartRateAverage != null || !day.heartRateSamples.isEmpty()) types.add("heart_rate");
        if (day.bloodOxygenAverage != null || !day.bloodOxygenSamples.isEmpty()) types.add("blood_oxygen");
        if (day.hrvAverage != null || !day.hrvSamples.isEmpty()) types.add("hrv");
        if (day.pressureAverage != null || !day.pressureSamples.isEmpty()) types.add("pressure");
        return types;
    }
    boolean hasAnyData() {
        for (Day day : byDate.values()) if (day.steps != null || day.hasHealthMetrics()) return true;
        return false;
    }
    boolean hasUsefulTodayData() {
        Day day = byDate.get(LocalDate.now(CHINA).toString());
        if (day == null) return false;
        // A zero step count alone does not count as useful; any health metric does.
        return (day.steps != null && day.steps > 0)
                || day.hasHealthMetrics();
    }
    boolean hasTodayZeroStepPlaceholder() {
        Day day = byDate.get(LocalDate.now(CHINA).toString());
        // True when today has only a reported zero step total and no health metrics.
        return day != null && day.steps != null && day.steps == 0 && !day.hasHealthMetrics();
    }

    private Day day(String date) {
        // The pattern check filters shape, and parsing rejects impossible values such as month 13,
        // which fall to the catch and return null.
        if (date == null || !date.matches("\\d{4}-\\d{2}-\\d{2}")) return null;
        try {
            LocalDate parsed = LocalDate.parse(date);
            if (parsed.isBefore(earliest) || parsed.isAfter(LocalDate.now(CHINA))) return null;
        } catch (RuntimeException error) { return null; }
        // Dates in the window get a new empty Day on first use; later calls return the same
        // instance.
        return byDate.computeIfAbsent(date, Day::new);
    }

    private static String dateOf(long millisOrSeconds, String fallback) {
        // The epoch timestamp wins when positive; the fallback string is used only when the
        // timestamp is zero or negative.
        long seconds = normalizeEpoch(millisOrSeconds);
        if (seconds > 0) {
            try {
                return Instant.ofEpochSecond(seconds).atZone(CHINA).toLocalDate().toString();
            } catch (RuntimeException ignored) {
            }
        }
        // Slashes become dashes, so a yyyy/MM/dd string is accepted; a null or empty fallback
        // fails the pattern and yields null.
        String value = fallback == null ? "" : fallback.trim().replace('/', '-');
        return value.matches("\\d{4}-\\d{2}-\\d{2}") ? value : null;
    }
    private static String sleepDate(SleepSyncBean bean) {
        if (bean == null) return null;
        long asleep = normalizeEpoch(bean.getAsleepTime());
        long awake = normalizeEpoch(bean.getAwakeTime());
        // A sleep day follows the wake-up event when that time is plausible.
        if (isPlausibleEpoch(awake) && (!isPlausibleEpoch(asleep) || awake >= asleep)) {
            String date = dateOf(awake, "");
            if (date != null) return date;
        }
        // Otherwise the end of sleep is estimated as asleep time plus the stage lengths, or the
        // reported total when there are no stages, capped at a day, e.g. asleep at 23:30 with 480
        // minutes lands on the next date at 07:30.
        if (isPlausibleEpoch(asleep)) {
            long itemMinutes = 0;
            if (bean.getItems() != null) {
                for (SleepItemBean item : bean.getItems()) {
                    itemMinutes += Math.max(0, item.getLen());
                }
            }
            int durationMinutes = (int) Math.min(1440,
                    itemMinutes > 0 ? itemMinutes
                            : Math.max(0, bean.getTotalSleepTime()));
            String date = dateOf(asleep + durationMinutes * 60L, "");
            if (date != null) return date;
        }
        // Last resort is the batch time, which yields null when it is not positive.
        return dateOf(bean.getTime(), "");
    }

    private static boolean isPlausibleEpoch(long seconds) {
        long now = Instant.now().getEpochSecond();
        // Rejects values below a fixed lower bound and any time more than one day ahead of now.
        return seconds >= 946684800L && seconds <= now + 86400L;
    }
    private static long normalizeEpoch(long value) {
        // Values above ten billion are taken as milliseconds, e.g. 1_700_000_000_000 becomes
        // 1_700_000_000; negatives become 0.
        if (value > 10_000_000_000L) return value / 1000L;
        return Math.max(0L, value);
    }
    private static String instantString(long seconds) {
        long normalized = normalizeEpoch(seconds);
        // A non-positive time is rendered as the current instant in ISO-8601 UTC form.
        return Instant.ofEpochSecond(normalized <= 0 ? Instant.now().getEpochSecond() : normalized).toString();
    }
    private static String sleepType(int type) {
        // Codes 0 to 3 map to stage names; any other code returns null and addSleep skips that
        // item while still advancing its start time.
        if (type == 0) return "awake";
        if (type == 1) return "light";
        if (type == 2) return "deep";
        if (type == 3) return "rem";
        return null;
    }
    private static <T> void addBounded(List<T> list, T value) {
        list.add(value);
        // Removing index 0 drops the earliest inserted entry, which is the oldest only when inputs
        // arrive in time order.
        if (list.size() > MAX_SAMPLES_PER_DAY) list.remove(0);
    }
    /**
     * Rounds half up to one decimal, e.g. 97.66 becomes 976.6, rounds to 977 and returns 97.7.
     */
    private static double round1(double value) { return Math.round(value * 10D) / 10D; }
}
