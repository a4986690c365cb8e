/*
 * Records timestamps and short status strings for receiver broadcasts, restores, app launches,
 * resumes and service starts and stops in one private preference file. Each record method writes
 * its keys in a single apply. snapshot gathers every key into one JSON object, using 0, an empty
 * string or false for events never recorded.
 */
package top.selretra.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONObject;

/** Device-local diagnostics for Android's background lifecycle. */
final class BackgroundReliabilityStore {
  private static final String PREFS = "selretra_background_reliability";

  private BackgroundReliabilityStore() {
  }

  /**
   * The action is trimmed, and null or blank becomes "unknown". Boot and package-replaced actions
   * also get their own timestamp; other actions only update the last-receiver fields.
   */
  static void recordReceiver(Context context, String action) {
    long now = System.currentTimeMillis();
    String safeAction = action == null || action.trim().isEmpty() ? "unknown" : action.trim();
    SharedPreferences.Editor editor = preferences(context).edit()
      .putLong("last_receiver_at", now)
      .putString("last_receiver_action", safeAction);
    if (Intent.ACTION_BOOT_COMPLETED.equals(safeAction)) {
      editor.putLong("last_boot_at", now);
    } else if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(safeAction)) {
      editor.putLong("last_package_replaced_at", now);
    }
    editor.apply();
  }

  /**
   * Each state is sanitized by safe before storing, and all four values share one finish time.
   */
  static void recordRestoreOutcome(
    Context context,
    String schedulerState,
    String stepState,
    String ringState
  ) {
    preferences(context).edit()
      .putLong("last_restore_finished_at", System.currentTimeMillis())
      .putString("last_scheduler_state", safe(schedulerState))
      .putString("last_step_service_state", safe(stepState))
      .putString("last_ring_service_state", safe(ringState))
      .apply();
  }

  static void recordAppLaunch(Context context) {
    preferences(context).edit()
      .putLong("last_app_launch_at", System.currentTimeMillis())
      .apply();
  }

  static void recordAppResume(Context context) {
    preferences(context).edit()
      .putLong("last_app_resume_at", System.currentTimeMillis())
      .apply();
  }

  /**
   * Only the timestamp of the matching transition changes; the other keeps its earlier value, so
   * both times and the flag must be read together.
   */
  static void recordServiceState(Context context, boolean running) {
    SharedPreferences.Editor editor = preferences(context).edit()
      .putBoolean("service_running", running);
    if (running) {
      editor.putLong("last_service_started_at", System.currentTimeMillis());
    } else {
      editor.putLong("last_service_stopped_at", System.currentTimeMillis());
    }
    editor.apply();
  }

  static void recordTaskRemoved(Context context) {
    preferences(context).edit()
      .putLong("last_task_removed_at", System.currentTimeMillis())
      .apply();
  }

  /**
   * Any exception is swallowed and the object built so far is returned.
   */
  static JSONObject snapshot(Context context) {
    SharedPreferences preferences = preferences(context);
    JSONObject object = new JSONObject();
    try {
      object.put("lastReceiverAt", preferences.getLong("last_receiver_at", 0L));
      object.put("lastReceiverAction", preferences.getString("last_receiver_action", ""));
      object.put("lastBootAt", preferences.getLong("last_boot_at", 0L));
      object.put("lastPackageReplacedAt", preferences.getLong("last_package_replaced_at", 0L));
      object.put("lastRestoreFinishedAt", preferences.getLong("last_restore_finished_at", 0L));
      object.put("lastSchedulerState", preferences.getString("last_scheduler_state", ""));
      object.put("lastStepServiceState", preferences.getString("last_step_service_state", ""));
      object.put("lastRingServiceState", preferences.getString("last_ring_service_state", ""));
      object.put("lastAppLaunchAt", preferences.getLong("last_app_launch_at", 0L));
      object.put("lastAppResumeAt", preferences.getLong("last_app_resume_at", 0L));
      object.put("lastServiceStartedAt", preferences.getLong("last_service_started_at", 0L));
      object.put("lastServiceStoppedAt", preferences.getLong("last_service_stopped_at", 0L));
      object.put("lastTaskRemovedAt", preferences.getLong("last_task_removed_at", 0L));
      object.put("serviceRunningRecorded", preferences.getBoolean("service_running", false));
    } catch (Exception ignored) {
    }
    return object;
  }

  private static SharedPreferences preferences(Context context) {
    // The application context makes every caller read the same file.
    return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /**
   * Runs of CR, LF or tab become one space, then the text is trimmed and capped at 120 characters;
   * example "ok\n\tdone " becomes "ok done".
   */
  private static String safe(String value) {
    String text = value == null ? "" : value;
    text = text.replaceAll("[\\r\\n\\t]+", " ").trim();
    return text.length() > 120 ? text.substring(0, 120) : text;
  }
}
