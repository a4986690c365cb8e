/*
 * Checks the step totals StepCounterStore keeps in shared preferences: raw counter readings become
 * today's steps across a reboot, and a stored past date moves that day's total into previousDate
 * and previousSteps.
 */
package top.selretra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StepCounterStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void counterReadingsAddUpAcrossRebootAndRollOverAtMidnight() {
        // Robolectric's clock says the device booted moments ago, so the first reading is all today's.
        assertEquals(5000, StepCounterStore.record(context, 5000).steps);
        assertEquals(5200, StepCounterStore.record(context, 5200).steps);
        // A reboot resets the counter: the new raw value is added, not subtracted.
        assertEquals(5350, StepCounterStore.record(context, 150).steps);

        // Setting the stored date to a past day makes the next call treat the reading as a new
        // day.
        context.getSharedPreferences(StepCounterStore.PREFS, Context.MODE_PRIVATE).edit()
            .putString("date", "2000-01-01").commit();
        StepCounterStore.Snapshot next = StepCounterStore.record(context, 400);
        // The day rolls over, so the 400 − 150 = 250 counted since the last reading become the new
        // day's steps, and the old day's 5350 is kept as previous.
        assertEquals(250, next.steps);
        assertEquals("2000-01-01", next.previousDate);
        assertEquals(5350, next.previousSteps);
        assertTrue(next.fullDay);
    }

    @Test
    public void aDetectorRestartOnANewDayKeepsTheStoredDayAsPrevious() {
        // Two steps from the step detector are counted before the day changes.
        StepCounterStore.recordDetectedStep(context);
        StepCounterStore.recordDetectedStep(context);
        context.getSharedPreferences(StepCounterStore.PREFS, Context.MODE_PRIVATE).edit()
            .putString("date", "2000-01-01").commit();
        StepCounterStore.Snapshot restarted = StepCounterStore.startDetector(context);
        // On a new day, startDetector starts from 0 and keeps the two detected steps as the
        // previous day's total.
        assertEquals(0, restarted.steps);
        assertEquals("2000-01-01", restarted.previousDate);
        assertEquals(2, restarted.previousSteps);
    }
}
