/*
 * Checks StepCounter as the page uses it. getStatus reports the sensor mode and the permission
 * state. The first getTodaySteps prompts for the activity permission and starts
 * StepCounterService, and later reads return the count the host feeds in. A second test denies
 * every prompt and checks that no count is reported and the store stays disabled.
 */
package top.selretra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static top.selretra.app.AppShellTest.data;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** StepCounter from the page, and the step-counting foreground service behind it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneHost.RecordingWebView.class)
public class StepCounterJobsTest {
    private final PhoneHost phone = new PhoneHost();

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    @Test
    public void todaysStepsComeFromTheCounterThroughTheForegroundService() throws Exception {
        phone.start();
        // A fresh phone reports the counter sensor mode and has not been asked for the permission,
        // so the first read prompts.
        JSONObject status = data(phone.call("StepCounter.getStatus", null, 20000));
        assertEquals("counter", status.getString("sensorMode"));
        assertEquals("prompt", status.getString("permission"));

        // The first read asks for the activity permission, then starts the collector.
        data(phone.call("StepCounter.getTodaySteps", null, 20000));
        // phone.out holds what was printed, and a service line with no action shows that the
        // collector started.
        assertTrue(phone.out.contains(PhoneHost.json("service", ".StepCounterService", "action", null)));
        // The host feeds a counter reading of 4321, which the next read reports as today's steps.
        phone.run("{\"host\":\"steps\",\"count\":4321}");
        JSONObject today = data(phone.call("StepCounter.getTodaySteps", null, 20000));
        assertEquals(4321, today.getInt("steps"));
        assertEquals("device_sensor", today.getString("source"));
        assertTrue(today.getBoolean("backgroundEnabled"));

        // Turning sharing off is both answered and stored.
        assertFalse(data(phone.call("StepCounter.setSharingEnabled",
            new JSONObject().put("enabled", false), 5000)).getBoolean("enabled"));
        assertFalse(StepCounterStore.isSharingEnabled(phone.app));
        JSONObject care = data(phone.call("StepCounter.enableBackgroundCare", null, 20000));
        assertEquals("granted", care.getString("notifications"));
    }

    @Test
    public void aRefusedActivityPermissionIsReportedNotCounted() throws Exception {
        phone.start();
        // Every prompt is denied, so the read reports denied, leaves steps out and leaves the
        // store disabled.
        phone.run("{\"host\":\"prompts\",\"grant\":false}");
        JSONObject today = data(phone.call("StepCounter.getTodaySteps", null, 20000));
        assertEquals("denied", today.getString("permission"));
        assertFalse(today.has("steps"));
        assertFalse(StepCounterStore.isEnabled(phone.app));
    }
}
