/*
 * One Robolectric test covers RingMonitoringPolicy. It saves schedule preferences, connects to the
 * simulated ring that a scan finds, and counts "monitoring_policy_applied" events in
 * RingConnectionDiagnostics to learn how many times the schedules were sent; the schedules
 * themselves are read from phone.ring.state(). The setup order matters: the keep-alive opt-out is
 * written before the phone starts, the static APPLYING flag is reset, and permissions are granted
 * and the ring is put in range before the scan.
 */
package top.selretra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.example.blesdk.bean.function.SupportMenuBean;
import com.example.blesdk.ble.bean.BleDevice;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** RingMonitoringPolicy: the measurement schedules it sends the ring, and when it sends them again. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneHost.RecordingWebView.class)
public class RingMonitoringPolicyTest {
    private final PhoneHost phone = new PhoneHost();

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    /**
     * Failure fails the test, while success does nothing here, so callers learn that the policy
     * ran only through awaitApplied.
     */
    private void connect(RingConnectionManager manager, BleDevice ring) throws Exception {
        manager.connect(ring, new RingConnectionManager.ConnectionCallback() {
            @Override public void onConnected(BleDevice device, SupportMenuBean menu) { }
            @Override public void onFailure(String code, String message) { fail(code); }
        });
    }

    /** Waits (10 s at most) until the policy was applied the given number of times. */
    private void awaitApplied(int times) throws Exception {
        // The loop ends as soon as the count reaches times, and the exact assertEquals then also
        // fails if more applications than expected were recorded.
        for (int i = 0; i < 100 && applied() < times; i++) phone.pump(100);
        assertEquals(times, applied());
    }

    private int applied() throws Exception {
        JSONArray events = RingConnectionDiagnostics.get(phone.app).snapshot().getJSONArray("events");
        int count = 0;
        // An event counts if its JSON text contains the tag in any field.
        for (int i = 0; i < events.length(); i++) count += events.getJSONObject(i).toString().contains("monitoring_policy_applied") ? 1 : 0;
        return count;
    }

    @Test
    public void clampedSchedulesAreSentOncePerConnectionAndAgainOnANewOne() throws Exception {
        // Keep-alive is off: its service applies the policy no second time.
        phone.app.getSharedPreferences("selretra_rwfit_ring", Context.MODE_PRIVATE).edit()
            .putBoolean("keep_alive_opt_out", true).commit();
        phone.start();
        // A new process: no application is in flight.
        java.lang.reflect.Field applying = RingMonitoringPolicy.class.getDeclaredField("APPLYING");
        // APPLYING is a private static field, so it is reached through reflection and read with
        // get(null).
        applying.setAccessible(true);
        ((java.util.concurrent.atomic.AtomicBoolean) applying.get(null)).set(false);
        phone.run("{\"host\":\"grant\",\"permissions\":[\"android.permission.BLUETOOTH_SCAN\","
            + "\"android.permission.BLUETOOTH_CONNECT\",\"android.permission.ACCESS_FINE_LOCATION\"]}");
        phone.run("{\"host\":\"ring\",\"action\":\"inRange\"}");
        RingMonitoringPolicy.savePreferences(phone.app, true, 2, true, 300, false, 45);
        RingConnectionManager manager = RingConnectionManager.get(phone.app);
        List<BleDevice> found = new ArrayList<>();
        manager.scanDevices(2000, new RingConnectionManager.ScanCallback() {
            @Override public void onComplete(List<BleDevice> devices) { found.addAll(devices); }
            @Override public void onFailure(String code, String message) { fail(code); }
        });
        // The scan result is awaited for up to 100 pumps of 100; if nothing was found,
        // found.get(0) below throws.
        for (int i = 0; i < 100 && found.isEmpty(); i++) phone.pump(100);
        // The ring plugin applies the policy on each connection.
        connect(manager, found.get(0));
        awaitApplied(1);
        JSONObject settings = phone.ring.state().getJSONObject("settings");
        assertEquals("{\"enabled\":true,\"from\":\"00:00\",\"to\":\"23:59\",\"intervalMinutes\":5}",
            settings.getJSONObject("timedHeartRate").toString());
        assertEquals(240, settings.getJSONObject("timedBloodOxygen").getInt("intervalMinutes"));
        assertEquals("{\"enabled\":false,\"from\":\"00:00\",\"to\":\"23:59\",\"intervalMinutes\":45}",
            settings.getJSONObject("timedHrv").toString());

        // Applied on this connection today: nothing is sent again, until new preferences are saved.
        assertTrue(RingMonitoringPolicy.applyIfNeeded(phone.app, manager, "test"));
        phone.pump(1000);
        assertEquals(1, applied());
        // Saving new preferences makes the next applyIfNeeded send again; 30 minutes lies inside
        // the accepted range, so it arrives unchanged.
        RingMonitoringPolicy.savePreferences(phone.app, true, 30, true, 60, true, 60);
        assertTrue(RingMonitoringPolicy.applyIfNeeded(phone.app, manager, "test"));
        awaitApplied(2);
        assertEquals(30, phone.ring.state().getJSONObject("settings").getJSONObject("timedHeartRate").getInt("intervalMinutes"));

        // A new connection gets the schedules again.
        phone.run("{\"host\":\"ring\",\"action\":\"leave\"}");
        phone.run("{\"host\":\"ring\",\"action\":\"inRange\"}");
        connect(manager, found.get(0));
        awaitApplied(3);
    }
}
