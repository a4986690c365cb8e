/*
 * Turns parsed ring data for recent days into JSON upload jobs queued in HealthUploadOutbox.
 * enqueueBatch walks each selected day and builds a step payload when the day has steps and a
 * health payload when it has health metrics. Each payload is queued under its own API path. The
 * three array helpers serialise the per-sample lists inside those payloads, and the returned ids
 * identify the queued jobs.
 */
package top.selretra.app;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class RwFitHealthOutbox {
    /**
     * Holds the number of enqueue calls and the distinct ids they returned; the ids are copied
     * into an unmodifiable list, so later changes to the caller's list do not reach it.
     */
    final static class EnqueueResult {
        final int count;
        final List<String> ids;

        EnqueueResult(int count, List<String> ids) {
            this.count = count;
            this.ids = Collections.unmodifiableList(new ArrayList<>(ids));
        }
    }

    private RwFitHealthOutbox() {
    }

    /**
     * Shorter form that discards the ids and returns only how many jobs were queued.
     */
    static int enqueue(Context context, RwFitRingData data, String deviceId, int days) throws Exception {
        return enqueueBatch(context, data, deviceId, days).count;
    }

    static EnqueueResult enqueueBatch(Context context, RwFitRingData data, String deviceId, int days) throws Exception {
        List<String> ids = new ArrayList<>();
        int count = 0;
        // The day count is clamped to 1 through MAX_DAYS: 0 or a negative value asks for one day,
        // and anything above MAX_DAYS asks for MAX_DAYS.
        for (RwFitRingData.Day day : data.recentDays(Math.max(1, Math.min(RwFitRingData.MAX_DAYS, days)))) {
            if (day.steps != null) {
                String id = HealthUploadOutbox.enqueue(context,
                        "/api/activity/daily", stepPayload(day, deviceId).toString());
                // ids keeps each id once while count rises on every enqueue, so count exceeds
                // ids.size() whenever the outbox returns an id already seen.
                if (!ids.contains(id)) ids.add(id);
                count += 1;
            }
            // Step and health jobs are independent, so each day yields zero, one or two jobs.
            if (day.hasHealthMetrics()) {
                String id = HealthUploadOutbox.enqueue(context,
                        "/api/activity/health/daily", healthPayload(day, deviceId).toString());
                if (!ids.contains(id)) ids.add(id);
                count += 1;
            }
        }
        return new EnqueueResult(count, ids);
    }

    /**
     * Builds the daily step body: a negative total is sent as 0, so -3 becomes 0, and calories and
     * distance are left out when null rather than sent as zero.
     */
    private static JSONObject stepPayload(RwFitRingData.Day day, String deviceId) throws Exception {
        JSONObject json = new JSONObject();
        json.put("date", day.date);
        json.put("steps", Math.max(0, day.steps));
        if (day.calories != null) json.put("calories", day.calories);
        if (day.distanceMeters != null) json.put("distanceMeters", day.distanceMeters);
        // The sample array is always present, possibly empty, unlike the optional scalar fields.
        json.put("stepSamples", stepSamples(day.stepSamples));
        json.put("source", RwFitRingData.SOURCE);
        json.put("deviceId", deviceId);
        json.put("collectedAt", day.collectedAt());
        return json;
    }

    /**
     * Builds the daily health body: each average, minimum and maximum appears only when known,
     * while every sample and stage array is always included, possibly empty.
     */
    private static JSONObject healthPayload(RwFitRingData.Day day, String deviceId) throws Exception {
        JSONObject json = new JSONObject();
        json.put("date", day.date);
        json.put("source", RwFitRingData.SOURCE);
        json.put("deviceId", deviceId);
        json.put("collectedAt", day.collectedAt());
        if (day.sleepMinutes != null) json.put("sleepMinutes", day.sleepMinutes);
        json.put("sleepStages", sleepStages(day.sleepStages));
        if (day.heartRateAverage != null) json.put("heartRateAverage", day.heartRateAverage);
        if (day.heartRateMinimum != null) json.put("heartRateMinimum", day.heartRateMinimum);
        if (day.heartRateMaximum != null) json.put("heartRateMaximum", day.heartRateMaximum);
        json.put("heartRateSamples", valueSamples(day.heartRateSamples));
        if (day.bloodOxygenAverage != null) json.put("bloodOxygenAverage", day.bloodOxygenAverage);
        if (day.bloodOxygenMinimum != null) json.put("bloodOxygenMinimum", day.bloodOxygenMinimum);
        if (day.bloodOxygenMaximum != null) json.put("bloodOxygenMaximum", day.bloodOxygenMaximum);
        json.put("bloodOxygenSamples", valueSamples(day.bloodOxygenSamples));
        if (day.hrvAverage != null) json.put("hrvAverage", day.hrvAverage);
        if (day.hrvMinimum != null) json.put("hrvMinimum", day.hrvMinimum);
        if (day.hrvMaximum != null) json.put("hrvMaximum", day.hrvMaximum);
        json.put("hrvSamples", valueSamples(day.hrvSamples));
        if (day.pressureAverage != null) json.put("pressureAverage", day.pressureAverage);
        if (day.pressureMinimum != null) json.put("pressureMinimum", day.pressureMinimum);
        if (day.pressureMaximum != null) json.put("pressureMaximum", day.pressureMaximum);
        json.put("pressureSamples", valueSamples(day.pressureSamples));
        return json;
    }

    /**
     * Writes each sample as an object holding its at() timestamp and value, in list order.
     */
    private static JSONArray valueSamples(List<RwFitRingData.ValueSample> samples) throws Exception {
        JSONArray array = new JSONArray();
        for (RwFitRingData.ValueSample sample : samples) {
            JSONObject item = new JSONObject();
            item.put("at", sample.at());
            item.put("value", sample.value);
            array.put(item);
        }
        return array;
    }

    /**
     * Per-sample steps, calories and distance are written as given, without the non-negative clamp
     * applied to the daily total.
     */
    private static JSONArray stepSamples(List<RwFitRingData.StepSample> samples) throws Exception {
        JSONArray array = new JSONArray();
        for (RwFitRingData.StepSample sample : samples) {
            JSONObject item = new JSONObject();
            item.put("at", sample.at());
            item.put("steps", sample.steps);
            item.put("calories", sample.calories);
            item.put("distanceMeters", sample.distanceMeters);
            array.put(item);
        }
        return array;
    }

    /**
     * Each sleep stage is written with its at() time, its minutes and its type, in list order.
     */
    private static JSONArray sleepStages(List<RwFitRingData.SleepStage> stages) throws Exception {
        JSONArray array = new JSONArray();
        for (RwFitRingData.SleepStage stage : stages) {
            JSONObject item = new JSONObject();
            item.put("at", stage.at());
            item.put("minutes", stage.minutes);
            item.put("type", stage.type);
            array.put(item);
        }
        return array;
    }
}
