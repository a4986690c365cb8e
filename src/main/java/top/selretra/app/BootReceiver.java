/*
 * Restores background work when a broadcast arrives. It records the action, starts companion
 * observation, schedules background sync, and then starts the step counter and ring keep-alive
 * foreground services when each is enabled and its permissions are granted. Each step's failure is
 * caught and kept as a status string, so one failure does not stop the rest, and all statuses are
 * stored and logged to ring diagnostics at the end.
 */
package top.selretra.app;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

public class BootReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    // A null intent gives an empty action. The action also goes into the companion reason and the
    // diagnostics detail.
    String action = intent == null ? "" : intent.getAction();
    BackgroundReliabilityStore.recordReceiver(context, action);
    boolean companionStarted = RingCompanionManager.ensureObservation(context, "receiver_" + action);
    String syncStatus;
    // A RuntimeException from scheduling becomes a status such as
    // start_failed:IllegalStateException instead of ending the receiver.
    try {
      BackgroundSyncScheduler.schedule(context);
      syncStatus = "scheduled";
    } catch (RuntimeException error) {
      syncStatus = "start_failed:" + error.getClass().getSimpleName();
    }
    // Activity recognition is a runtime permission only from Android 10 (Q), so older versions
    // count it as granted.
    boolean activityAllowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
            || ContextCompat.checkSelfPermission(context, Manifest.permission.ACTIVITY_RECOGNITION)
            == PackageManager.PERMISSION_GRANTED;
    // When the step counter is enabled, the status starts as permission_missing and keeps that
    // value unless the permission check lets the start attempt below run.
    String stepStatus = StepCounterStore.isEnabled(context) ? "permission_missing" : "disabled";
    if (StepCounterStore.isEnabled(context) && activityAllowed) {
      try {
        ContextCompat.startForegroundService(context, StepCounterService.intent(context));
        stepStatus = "started";
      } catch (RuntimeException error) {
        stepStatus = "start_failed:" + error.getClass().getSimpleName();
      }
    }
    String ringStatus = "disabled";
    // BLUETOOTH_CONNECT is checked only from Android 12 (S). Either fine or coarse location is
    // enough for locationAllowed.
    boolean nearbyAllowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.S
      || ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT)
        == PackageManager.PERMISSION_GRANTED;
    boolean locationAllowed = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
        == PackageManager.PERMISSION_GRANTED
      || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
        == PackageManager.PERMISSION_GRANTED;
    if (RwFitRingKeepAliveService.isEnabled(context)) ringStatus = "permission_missing";
    if (RwFitRingKeepAliveService.isEnabled(context) && nearbyAllowed && locationAllowed) {
      try {
        ContextCompat.startForegroundService(context, RwFitRingKeepAliveService.intent(context));
        ringStatus = "started";
      } catch (RuntimeException error) {
        ringStatus = "start_failed:" + error.getClass().getSimpleName();
      }
    } else if (RwFitRingKeepAliveService.isEnabled(context) && !nearbyAllowed) {
      ringStatus = "nearby_permission_missing";
    } else if (RwFitRingKeepAliveService.isEnabled(context) && !locationAllowed) {
      ringStatus = "location_permission_missing";
    }
    BackgroundReliabilityStore.recordRestoreOutcome(context, syncStatus, stepStatus, ringStatus);
    RingConnectionDiagnostics.get(context).record("boot_restore", ringStatus,
      "action=" + action + ",scheduler=" + syncStatus + ",steps=" + stepStatus + ",companion=" + companionStarted);
  }

}
