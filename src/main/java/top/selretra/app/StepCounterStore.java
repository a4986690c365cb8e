/*
 * Persists step-count state in one private SharedPreferences file and turns each new reading into
 * a Snapshot of today's total and the previous day's. The four step writers are synchronized on
 * the class, so their read-modify-write sequences do not interleave within the process. These are
 * record for cumulative counter values, recordDailyTotal for a known day total, and startDetector
 * and recordDetectedStep for per-step detection. On a date change the stored day's total usually
 * moves into the previous fields. The step methods call ensureSchema first, which wipes everything
 * except the two enabled flags when the stored schema version is below 3.
 */
package top.selretra.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.getcapacitor.JSObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class StepCounterStore {
    static final String PREFS = "selretra_step_counter";

    private StepCounterStore() {
    }

    /**
     * Turns a raw cumulative counter value into today's total, with last_raw as the baseline. On
     * the same day it adds the increase since last_raw. A raw value below last_raw is taken as a
     * reset after reboot, and the raw value itself is added. Example: 500 stored at last_raw 8000,
     * then raw 8120, gives 620. A reboot followed by raw 40 then gives 540.
     */
    static synchronized Snapshot record(final Context context, final int rawSteps) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        ensureSchema(prefs);
        String storedDate = prefs.getString("date", "");
        int lastRaw = prefs.getInt("last_raw", -1);
        int storedTotal = prefs.getInt("daily_steps", 0);
        String previousDate = prefs.getString("previous_date", "");
        int previousSteps = prefs.getInt("previous_steps", 0);
        String today = today();
        boolean fullDay = prefs.getBoolean("full_day", false);
        final int dailySteps;
        // First reading since the last schema reset: no baseline exists yet.
        if (lastRaw < 0) {
            // The counter counts from boot, so it equals today's steps only if the device booted
            // today; otherwise counting starts at 0 and fullDay is false.
            fullDay = bootedToday();
            dailySteps = fullDay ? rawSteps : 0;
        } else if (today.equals(storedDate)) {
            dailySteps = storedTotal + (rawSteps >= lastRaw ? rawSteps - lastRaw : rawSteps);
        } else {
            // An empty stored date keeps the existing previous values.
            previousDate = storedDate.isEmpty() ? previousDate : storedDate;
            previousSteps = storedDate.isEmpty() ? previousSteps : storedTotal;
            fullDay = true;
            dailySteps = rawSteps >= lastRaw ? rawSteps - lastRaw : rawSteps;
        }
        final long updatedAt = System.currentTimeMillis();
        // apply writes to disk asynchronously. The returned Snapshot is built from the local
        // values, not read back.
        prefs.edit()
            .putString("date", today)
            .putInt("last_raw", rawSteps)
            .putInt("daily_steps", Math.max(0, dailySteps))
            .putString("previous_date", previousDate)
            .putInt("previous_steps", Math.max(0, previousSteps))
            .putLong("updated_at", updatedAt)
            .putString("source", "device_sensor")
            .putBoolean("full_day", fullDay)
            .putBoolean("initialized", true)
            .apply();
        return new Snapshot(
            today,
            Math.max(0, dailySteps),
            previousDate,
            Math.max(0, previousSteps),
            updatedAt,
            "device_sensor",
            fullDay,
            true
        );
    }

    /**
     * Stores a known full-day total, with negatives clamped to 0 and fullDay true. last_raw is
     * left as it was, so the next counter reading adds its delta from that old baseline on top of
     * this total.
     */
    static synchronized Snapshot recordDailyTotal(final Context context, final int steps) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        ensureSchema(prefs);
        final String today = today();
        final String storedDate = prefs.getString("date", "");
        String previousDate = prefs.getString("previous_date", "");
        int previousSteps = prefs.getInt("previous_steps", 0);
        if (!storedDate.isEmpty() && !today.equals(storedDate)) {
            previousDate = storedDate;
            previousSteps = prefs.getInt("daily_steps", 0);
        }
        final int safeSteps = Math.max(0, steps);
        final long updatedAt = System.currentTimeMillis();
        prefs.edit()
            .putString("date", today)
            .putInt("daily_steps", safeSteps)
            .putString("previous_date", previousDate)
            .putInt("previous_steps", Math.max(0, previousSteps))
            .putLong("updated_at", updatedAt)
            .putString("source", "health_connect")
            .putBoolean("full_day", true)
            .putBoolean("initialized", true)
            .apply();
        return new Snapshot(
            today,
            safeSteps,
            previousDate,
            Math.max(0, previousSteps),
            updatedAt,
            "health_connect",
            true,
            true
        );
    }

    /**
     * Resets today's count to 0 only when the stored date is not today. On the same day the count
     * is kept, so a service restart loses no steps. It then marks the source as step_detector
     * without a full day.
     */
    static synchronized Snapshot startDetector(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        ensureSchema(prefs);
        final String today = today();
        final String storedDate = prefs.getString("date", "");
        if (!today.equals(storedDate)) {
            // daily_steps is read again in the line below from the not-yet-changed stored values,
            // so previous gets the old day's total.
            final SharedPreferences.Editor editor = prefs.edit().putString("date", today).putInt("daily_steps", 0);
            // A stored earlier day moves to previous first, as in recordDetectedStep.
            if (!storedDate.isEmpty()) editor.putString("previous_date", storedDate).putInt("previous_steps", prefs.getInt("daily_steps", 0));
            editor.apply();
        }
        final long updatedAt = System.currentTimeMillis();
        prefs.edit()
            .putLong("updated_at", updatedAt)
            .putString("source", "step_detector")
            .putBoolean("full_day", false)
            .putBoolean("initialized", true)
            .apply();
        // apply updates the in-memory preferences at once, so current already sees both edits
        // above.
        return current(context);
    }

    /**
     * Adds one step per detector event. When the date has changed the count restarts, so the first
     * event of a new day stores 1.
     */
    static synchronized Snapshot recordDetectedStep(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        ensureSchema(prefs);
        final String today = today();
        final String storedDate = prefs.getString("date", "");
        int dailySteps = today.equals(storedDate) ? prefs.getInt("daily_steps", 0) : 0;
        String previousDate = prefs.getString("previous_date", "");
        int previousSteps = prefs.getInt("previous_steps", 0);
        if (!storedDate.isEmpty() && !today.equals(storedDate)) {
            previousDate = storedDate;
            previousSteps = prefs.getInt("daily_steps", 0);
        }
        dailySteps += 1;
        final long updatedAt = System.currentTimeMillis();
        prefs.edit()
            .putString("date", today)
            .putInt("daily_steps", dailySteps)
            .putString("previous_date", previousDate)
            .putInt("previous_steps", previousSteps)
            .putLong("updated_at", updatedAt)
            .putString("source", "step_detector")
            .putBoolean("full_day", false)
            .putBoolean("initialized", true)
            .apply();
        return new Snapshot(today, dailySteps, previousDate, previousSteps, updatedAt, "step_detector", false, true);
    }

    /**
     * Reads without changing step data. Missing keys fall back to today's date, 0 steps, an
     * updated_at of now, source device_sensor and initialized false. So initialized shows whether
     * any step writer has run since the last schema reset.
     */
    static Snapshot current(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        ensureSchema(prefs);
        final long updatedAt = prefs.getLong("updated_at", System.currentTimeMillis());
        return new Snapshot(
            prefs.getString("date", today()),
            prefs.getInt("daily_steps", 0),
            prefs.getString("previous_date", ""),
            prefs.getInt("previous_steps", 0),
            updatedAt,
            prefs.getString("source", "device_sensor"),
            prefs.getBoolean("full_day", false),
            prefs.getBoolean("initialized", false)
        );
    }

    static void setEnabled(final Context context, final boolean enabled) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean("enabled", enabled)
            .apply();
    }

    /**
     * Collection counts as off until setEnabled stores true.
     */
    static boolean isEnabled(final Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("enabled", false);
    }

    static void setSharingEnabled(final Context context, final boolean enabled) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean("sharing_enabled", enabled)
            .apply();
    }

    /**
     * Sharing counts as on until it is turned off explicitly.
     */
    static boolean isSharingEnabled(final Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean("sharing_enabled", true);
    }

    /**
     * Raising this wipes all stored step data on next access, except the two enabled flags.
     */
    private static final int SCHEMA_VERSION = 3;

    private static void ensureSchema(final SharedPreferences prefs) {
        if (prefs.getInt("schema_version", 0) >= SCHEMA_VERSION) return;
        final boolean sharingEnabled = prefs.getBoolean("sharing_enabled", true);
        final boolean collectorEnabled = prefs.getBoolean("enabled", false);
        // SharedPreferences applies clear before the puts in the same editor, so the kept flags
        // and the new version survive.
        prefs.edit()
            .clear()
            .putInt("schema_version", SCHEMA_VERSION)
            .putBoolean("sharing_enabled", sharingEnabled)
            .putBoolean("enabled", collectorEnabled)
            .apply();
    }

    /**
     * The digits-only pattern is formatted in the device's default time zone, so the day boundary
     * follows local midnight.
     */
    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
    }

    private static boolean bootedToday() {
        // Boot wall-clock time is now minus the time elapsed since boot. For example, 10:00 with 3
        // hours elapsed gives a 07:00 boot, which counts as today.
        final long bootedAt = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        return today().equals(formatter.format(new Date(bootedAt)));
    }

    /**
     * An immutable copy of one stored state. toJsObject exports only the date, steps, time, source
     * and the fullDay pair.
     */
    static final class Snapshot {
        final String date;
        final int steps;
        final String previousDate;
        final int previousSteps;
        final long updatedAt;
        final String source;
        final boolean fullDay;
        final boolean initialized;

        Snapshot(
            final String date,
            final int steps,
            final String previousDate,
            final int previousSteps,
            final long updatedAt,
            final String source,
            final boolean fullDay,
            final boolean initialized
        ) {
            this.date = date;
            this.steps = steps;
            this.previousDate = previousDate;
            this.previousSteps = previousSteps;
            this.updatedAt = updatedAt;
            this.source = source;
            this.fullDay = fullDay;
            this.initialized = initialized;
        }

        JSObject toJsObject() {
            final JSObject object = new JSObject();
            object.put("date", date);
            object.put("steps", steps);
            // The millisecond timestamp becomes an ISO-8601 instant in UTC.
            object.put("collectedAt", new Date(updatedAt).toInstant().toString());
            object.put("source", source);
            object.put("fullDay", fullDay);
            // Always the inverse of fullDay.
            object.put("countingSincePermission", !fullDay);
            return object;
        }
    }
}
