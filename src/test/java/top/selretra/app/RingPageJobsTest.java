/*
 * Drives the app's ring features end to end under Robolectric. Each test starts a PhoneHost, sends
 * page calls through call or script lines through run, and checks the answers against what the
 * simulated ring, the server and the Android shadows recorded. Most tests first go through bind:
 * it grants the Bluetooth and location permissions, brings the ring into range, connects it by
 * address, and waits until the monitoring policy is applied and the connection manager is idle.
 * Time moves either by pump, which lets the phone work in short real-time slices, or by idle,
 * which jumps the main looper's clock forward at once. After every test, stop shuts the phone
 * down.
 */
package top.selretra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static top.selretra.app.AppShellTest.data;
import static top.selretra.app.AppShellTest.error;

import android.bluetooth.BluetoothManager;
import android.companion.CompanionDeviceManager;
import android.companion.DevicePresenceEvent;
import android.os.Looper;

import java.time.Duration;

import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import stubs.ring.RingDevice;

/** The ring's jobs from the page (RwFitRing, AppDiagnostics), against the ring and server stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneHost.RecordingWebView.class)
public class RingPageJobsTest {
    /**
     * Address of the ring that the phone's ring answers to. bind connects by it, and several tests
     * compare reported addresses against it.
     */
    private static final String MAC = "C4:7F:0E:12:34:56";
    /**
     * Script line that grants the Nearby devices permissions and both location permissions in one
     * step. Scanning needs both BLUETOOTH_SCAN and ACCESS_FINE_LOCATION, as the refusal test shows
     * when location is withheld.
     */
    private static final String PERMISSIONS = "{\"host\":\"grant\",\"permissions\":[\"android.permission.BLUETOOTH_SCAN\","
        + "\"android.permission.BLUETOOTH_CONNECT\",\"android.permission.BLUETOOTH_ADVERTISE\","
        + "\"android.permission.ACCESS_FINE_LOCATION\",\"android.permission.ACCESS_COARSE_LOCATION\"]}";
    /**
     * JUnit builds a new instance for every test, so each test gets its own phone and no host
     * state carries over.
     */
    private final PhoneHost phone = new PhoneHost();

    /**
     * Runs after every test, failing ones included, so the phone's services and host are shut down
     * before the next test starts.
     */
    @After
    public void stop() throws Exception {
        phone.stop();
    }

    /**
     * The options text is parsed into JSON before it is handed over, so every option string here
     * must be valid JSON. The timeout is in milliseconds.
     */
    private JSONObject call(String target, String options, long timeoutMs) throws Exception {
        return phone.call(target, new JSONObject(options), timeoutMs);
    }

    /**
     * Serves both as an assertion source and, inside await lambdas, as a condition that is polled.
     */
    private JSONObject status() throws Exception {
        return data(call("RwFitRing.getStatus", "{}", 20000));
    }

    /** The answer that a script step printed for a page call. */
    private static JSONObject answer(List<String> printed, String target) throws Exception {
        // Each script step prints one JSON line per event. The answer is found by prefix, so the
        // matching line must begin with the call key followed by the target. The first match wins,
        // and no match fails with everything that was printed.
        for (String line : printed) {
            if (line.startsWith("{\"call\":\"" + target + "\"")) return new JSONObject(line).getJSONObject("answer");
        }
        throw new AssertionError(target + " did not answer: " + printed);
    }

    /** Pumps the phone until the condition holds. */
    private void await(String what, Callable<Boolean> condition) throws Exception {
        // A 45 s real-time cap keeps a condition that never holds from hanging the run. pump(100)
        // between checks lets the phone process pending work.
        long end = System.currentTimeMillis() + 45_000;
        while (!condition.call()) {
            assertTrue("still waiting for " + what, System.currentTimeMillis() < end);
            phone.pump(100);
        }
    }

    /**
     * The page binds the ring it found earlier, with keep-alive as the user left it; the app then
     * applies its monitoring policy to the ring.
     */
    private JSONObject bind(boolean keepAlive) throws Exception {
        // When asked, keep-alive is turned off before permissions and connect, so the ring binds
        // with the setting the test wants.
        phone.start();
        if (!keepAlive) data(call("RwFitRing.disableKeepAlive", "{}", 20000));
        phone.run(PERMISSIONS);
        // The ring must be in range before connectDevice, which is given the device record
        // directly instead of scanning for it.
        phone.run("{\"host\":\"ring\",\"action\":\"inRange\"}");
        JSONObject bound = data(call("RwFitRing.connectDevice",
            "{\"device\":{\"name\":\"R1 Ring\",\"mac\":\"" + MAC + "\",\"deviceId\":\"RW123456\"}}", 30000));
        // connectDevice answers before the app finishes its follow-up commands. Waiting for the
        // monitoring_policy_applied event in diagnostics makes later ring commands run after that
        // policy instead of racing with it.
        await("the monitoring policy", () -> data(call("RwFitRing.getConnectionDiagnostics", "{}", 20000))
            .getJSONArray("events").toString().contains("\"monitoring_policy_applied\""));
        // The ring's clock and the app's state go last; the link is then free for the page.
        RingConnectionManager link = RingConnectionManager.get(phone.app);
        // The link counts as free only when all three hold: the ring has received appState, no
        // exclusive BLE operation is held, and the private commandRunning flag, read by
        // reflection, is false. Before that, a page command would compete with the app's own
        // commands.
        await("a free link", () -> settings().has("appState") && !link.hasExclusiveBleOperation()
            && !ReflectionHelpers.<Boolean>getField(link, "commandRunning"));
        return bound;
    }

    /**
     * The settings as the simulated ring stores them; tests read them to check what the app wrote
     * to the ring.
     */
    private JSONObject settings() throws Exception {
        return phone.ring.state().getJSONObject("settings");
    }

    @Test
    public void aScannedRingIsBoundAndReportsItsStatusBatteryAndFirmware() throws Exception {
        phone.start();
        // This test scans instead of calling bind, so keep-alive is turned off through a script
        // line and the ring is brought into range before scanDevices.
        phone.run("{\"call\":\"RwFitRing.disableKeepAlive\"}");
        phone.run("{\"host\":\"ring\",\"action\":\"inRange\"}");
        List<String> scan = phone.run("{\"call\":\"RwFitRing.scanDevices\",\"timeoutMs\":20000}");
        // No permissions were granted beforehand, so the scan's printed output must include
        // prompts for both BLUETOOTH_SCAN and ACCESS_FINE_LOCATION.
        assertTrue(scan.toString().contains("BLUETOOTH_SCAN") && scan.toString().contains("ACCESS_FINE_LOCATION"));
        JSONObject found = data(answer(scan, "RwFitRing.scanDevices"));
        // Only one ring is in range, so exactly one device is found, and it carries the ring's
        // deviceId.
        assertEquals(1, found.getJSONArray("devices").length());
        assertEquals("RW123456", found.getJSONArray("devices").getJSONObject(0).getString("deviceId"));

        // The options refer to the scanned device through the {{scannedDevice}} placeholder
        // instead of repeating its fields.
        JSONObject bound = answer(phone.run("{\"call\":\"RwFitRing.connectDevice\","
            + "\"options\":{\"device\":{{scannedDevice}}},\"timeoutMs\":30000}"), "RwFitRing.connectDevice");
        assertEquals(MAC, data(bound).getJSONObject("device").getString("mac"));
        // features.pressure shows that the bound ring reports pressure support.
        assertTrue(data(bound).getJSONObject("features").getBoolean("pressure"));
        // The app sets the ring's clock and tells it the app is in the foreground.
        await("the ring's clock", () -> settings().has("appState"));
        assertTrue(settings().has("clock"));
        assertEquals("foreground", settings().getString("appState"));

        // A read already under way after binding is waited for, up to its 8 s timeout.
        JSONObject battery = data(call("RwFitRing.getBattery", "{}", 15000));
        // The battery answer must equal the ring's own battery value, so a stale figure would fail
        // here.
        assertEquals(phone.ring.state().getInt("battery"), battery.getInt("percent"));
        // The firmware is read in the background after binding, and status reports an empty
        // firmwareVersion until then, so the test polls.
        await("the firmware read", () -> !status().getString("firmwareVersion").isEmpty());
        JSONObject status = status();
        assertEquals("connected", status.getString("state"));
        assertEquals(phone.ring.state().getString("firmware"), status.getString("firmwareVersion"));
        // batteryPercent is checked against a fixed figure, while the firmware version is compared
        // with the ring's state.
        assertEquals(76, status.getInt("batteryPercent"));
        // The status device carries this fixed publicDeviceId, and the measurement answers below
        // report the same value as deviceId.
        assertEquals("rwfit-04233016570c69c1", status.getJSONObject("device").getString("publicDeviceId"));
    }

    @Test
    public void realtimeMeasurementsAnswerTheRingsValueAndStopIt() throws Exception {
        bind(false);
        // Realtime measurements can take a while on the ring, hence the 60 s timeouts.
        JSONObject heart = data(call("RwFitRing.measureRealtime", "{\"type\":\"heartRate\"}", 60000));
        // The unit is the Chinese label for beats per minute.
        assertEquals("次/分", heart.getString("unit"));
        // Only ranges are checked: heart rate must be 54 to 93 and blood oxygen 94 to 99.
        assertTrue(heart.toString(), heart.getInt("value") >= 54 && heart.getInt("value") <= 93);
        JSONObject oxygen = data(call("RwFitRing.measureRealtime", "{\"type\":\"bloodOxygen\"}", 60000));
        assertTrue(oxygen.toString(), oxygen.getInt("value") >= 94 && oxygen.getInt("value") <= 99);
        assertEquals("rwfit-04233016570c69c1", oxygen.getString("deviceId"));
        // After answering, the app tells the ring to stop measuring, so the ring's realtime field
        // returns to none.
        await("the ring to stop measuring", () -> "none".equals(phone.ring.state().getString("realtime")));
    }

    @Test
    public void settingsReachTheRing() throws Exception {
        bind(false);
        // Each action answers with its own code, compared here to a fixed value. With use24Hour
        // false, the ring's timeFormat becomes 12h.
        assertEquals(542, data(call("RwFitRing.applySetting", "{\"action\":\"timeFormat\",\"use24Hour\":false}", 10000))
            .getInt("code"));
        assertEquals("12h", settings().getString("timeFormat"));
        // The batch reports three commands, and each of the three timed settings below changes to
        // match.
        assertEquals(3, data(call("RwFitRing.applySetting", "{\"action\":\"healthMonitoringBatch\","
            + "\"heartInterval\":15,\"oxygenInterval\":2,\"hrvEnabled\":false}", 10000)).getInt("commands"));
        assertEquals(15, settings().getJSONObject("timedHeartRate").getInt("intervalMinutes"));
        // The requested oxygen interval of 2 is stored on the ring as 5 minutes, so the value is
        // not passed through unchanged.
        assertEquals(5, settings().getJSONObject("timedBloodOxygen").getInt("intervalMinutes"));
        assertFalse(settings().getJSONObject("timedHrv").getBoolean("enabled"));
        assertEquals(528, data(call("RwFitRing.applySetting",
            "{\"action\":\"alarm\",\"hour\":7,\"minute\":30,\"label\":\"吃药\"}", 10000)).getInt("code"));
        assertEquals("07:30", settings().getJSONObject("alarm").getString("time"));
        assertEquals("吃药", settings().getJSONObject("alarm").getString("label"));
        // The daily alarm's time may carry seconds; one that is no time is refused.
        data(call("RwFitRing.applySetting", "{\"action\":\"moreSettingsBatch\",\"alarmTime\":\"06:45:00\"}", 10000));
        // 06:45:00 is stored as 06:45: the seconds are dropped.
        assertEquals("06:45", settings().getJSONObject("alarm").getString("time"));
        // An empty alarmTime is refused with the invalid-alarm-time message.
        assertRefused(new String[] {"RwFitRing.applySetting", "{\"action\":\"moreSettingsBatch\",\"alarmTime\":\"\"}", "闹钟时间格式无效"});
    }

    /** Lets the phone's clock run on by the span at once. */
    private static void idle(long ms) {
        // Only work scheduled on the main looper runs, in order of due time, for everything due
        // within the span; no real time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void aLostRingIsReconnectedUntilThePagePicksAnother() throws Exception {
        bind(false);
        RingConnectionManager link = RingConnectionManager.get(phone.app);
        // The link check, due 20 s after this status request, leaves the reconnect that follows a loss alone.
        status();
        idle(8_000);
        phone.run("{\"host\":\"ring\",\"action\":\"leave\"}");
        // 8 s plus 13 s puts the clock 21 s after the status request, past the 20 s link check,
        // and the ring has been gone since 8 s. The phase must still be direct_connecting, so the
        // check left the reconnect alone.
        idle(13_000);
        assertEquals("direct_connecting", link.phase());
        // A ring picked meanwhile replaces that reconnect.
        RingDevice other = new RingDevice("C4:7F:0E:65:43:21", "R2 Ring");
        other.comeIntoRange();
        // The ring is picked by address alone, without a name or deviceId.
        JSONObject bound = data(call("RwFitRing.connectDevice", "{\"device\":{\"mac\":\"C4:7F:0E:65:43:21\"}}", 30000));
        assertEquals("C4:7F:0E:65:43:21", bound.getJSONObject("device").getString("mac"));
        assertEquals("C4:7F:0E:65:43:21", status().getJSONObject("device").getString("mac"));
        other.leaveRange();
    }

    @Test
    public void aSyncedWeekIsQueuedThenFlushedToTheServerAndAcknowledged() throws Exception {
        bind(false);
        // Logging in as member-1 makes the server store the uploads under that subject, which is
        // checked later.
        phone.run("{\"host\":\"login\",\"cookie\":\"selretra_session=ring\",\"subject\":\"member-1\"}");
        // Flushing uploads needs the background credentials, so the test waits until the stored
        // snapshot is ready.
        await("the background session", () -> BackgroundCredentialStore.snapshot(phone.app).ready);
        // Registers for syncProgress so that the progress events printed by the wait step below
        // can be checked.
        phone.call("RwFitRing.addListener", new JSONObject().put("eventName", "syncProgress"), 1000);
        // Two days are read from the ring, and the first entry of the answer's days array is
        // checked against the ring.
        JSONObject sync = data(call("RwFitRing.syncRecentDays", "{\"days\":2}", 60000));
        assertEquals("complete", sync.getString("status"));
        JSONObject yesterday = sync.getJSONArray("days").getJSONObject(0);
        // The ring keeps its days keyed by date, so the synced day's date selects the ring's own
        // record.
        JSONObject held = phone.ring.state().getJSONObject("days").getJSONObject(yesterday.getString("date"));
        assertEquals(held.getInt("steps"), yesterday.getInt("steps"));
        // The night's awake stages are not counted as sleep.
        assertEquals(held.getInt("sleepMinutes"), yesterday.getInt("sleepMinutes"));
        // The day must carry 48 heart-rate samples.
        assertEquals(48, yesterday.getJSONArray("heartRateSamples").length());
        assertTrue(yesterday.has("hrvAverage") && yesterday.has("pressureAverage"));
        // A week of step and health days waits in the outbox.
        assertEquals(14, sync.getInt("queuedUploads"));
        // After the sync, the progress events must reach completed 100 of total 100.
        assertTrue(phone.run("{\"host\":\"wait\"}").toString().contains("\"completed\":100,\"total\":100"));
        // Until they are flushed, the 14 queued uploads show as pending in status.
        assertEquals(14, status().getInt("pendingHealthUploads"));

        // Queuing one more upload raises the pending count from 14 to 15.
        assertEquals(15, data(call("RwFitRing.queueHealthUpload",
            "{\"endpoint\":\"/api/activity/daily\",\"payload\":{\"date\":\"2026-01-01\",\"steps\":1200}}", 5000))
            .getInt("pending"));
        // The flush sends all 15 to the server, which acknowledges each one, leaving none pending.
        JSONObject flushed = data(call("RwFitRing.flushHealthUploads", "{}", 20000));
        assertEquals(15, flushed.getInt("acknowledged"));
        assertEquals(0, flushed.getInt("pending"));
        // The server must hold all 15 uploads for member-1.
        List<JSONObject> uploads = phone.server.uploads("member-1");
        assertEquals(15, uploads.size());
        // At least one upload must carry the synced day's date, its step count and the rwfit_ring
        // source. optInt with -1 makes uploads without steps fail the match instead of throwing.
        boolean yesterdaysSteps = false;
        for (JSONObject upload : uploads) {
            JSONObject payload = upload.getJSONObject("payload");
            yesterdaysSteps |= yesterday.getString("date").equals(payload.getString("date"))
                && payload.optInt("steps", -1) == held.getInt("steps") && "rwfit_ring".equals(payload.getString("source"));
        }
        assertTrue(yesterdaysSteps);
        // After the 15 are marked uploaded, status reports no pending uploads.
        assertTrue(data(call("RwFitRing.markSyncUploaded", "{\"acknowledgedCount\":15}", 20000)).getBoolean("ok"));
        assertEquals(0, status().getInt("pendingHealthUploads"));
    }

    /** Waits for an automatic read after the given one, its data acknowledged by the server. */
    private long awaitAutomaticRead(String what, long after) throws Exception {
        // A read counts only if its attempt time is later than after, its result is
        // server_confirmed, and the result time is not before the attempt. This keeps a
        // confirmation left over from an earlier read from satisfying the wait. The new attempt
        // time is returned so the next call can use it as its lower bound.
        await(what, () -> {
            JSONObject status = status();
            return status.getLong("lastAutoSyncAttemptAt") > after && "server_confirmed".equals(status.getString("lastAutoSyncResult"))
                && status.getLong("lastAutoSyncResultAt") >= status.getLong("lastAutoSyncAttemptAt");
        });
        return status().getLong("lastAutoSyncAttemptAt");
    }

    /** Whether the diagnostics show an automatic-read check that the reason asked for. */
    private boolean checksAskedBy(String reason) throws Exception {
        // Every diagnostics event is scanned for auto_sync_check_requested with a detail that
        // starts with the reason, so a prefix such as workmanager_ matches any detail beginning
        // with it.
        JSONArray events = data(call("RwFitRing.getConnectionDiagnostics", "{}", 20000)).getJSONArray("events");
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            if ("auto_sync_check_requested".equals(event.getString("event")) && event.getString("detail").startsWith(reason)) return true;
        }
        return false;
    }

    @Test
    public void keepAliveReadsTheRingBySelfEvery70MinutesOnFamilyRequestsAndWhenWokenUp() throws Exception {
        bind(false);
        phone.run("{\"host\":\"login\",\"cookie\":\"selretra_session=ring\",\"subject\":\"member-1\"}");
        // Enabling keep-alive prompts for POST_NOTIFICATIONS and starts RwFitRingKeepAliveService
        // with no action.
        List<String> enabled = phone.run("{\"call\":\"RwFitRing.enableKeepAlive\"}");
        assertTrue(enabled.toString().contains("POST_NOTIFICATIONS"));
        assertTrue(enabled.contains(PhoneHost.json("service", ".RwFitRingKeepAliveService", "action", null)));
        // A lower bound of 0 accepts any first read. That read uploads 14 items to the server.
        long first = awaitAutomaticRead("the first automatic read", 0);
        assertEquals(14, phone.server.uploads("member-1").size());

        phone.run("{\"host\":\"clock\",\"minutes\":69}");
        // After the 69-minute clock step, the stored attempt time reads exactly 69 × 60 000 ms
        // earlier than first, and no new read has happened, because 70 minutes have not yet
        // passed.
        assertEquals(first - 69 * 60_000L, status().getLong("lastAutoSyncAttemptAt"));
        // Two more minutes make 71, past the 70-minute interval, so the next automatic read
        // follows.
        phone.run("{\"host\":\"clock\",\"minutes\":2}");
        awaitAutomaticRead("the read 70 minutes on", first);
        assertEquals("auto", status().getString("lastSyncSource"));

        // The app picks up a family sync request added on the server and completes it, and the
        // last sync source becomes family_remote.
        phone.run("{\"host\":\"server\",\"add\":\"syncRequest\",\"id\":\"refresh-1\"}");
        await("the family request", () -> "completed".equals(phone.server.syncRequestStatus("refresh-1")));
        assertEquals("family_remote", status().getString("lastSyncSource"));

        // The phone dozed past the next read: the page's check, then the WorkManager watchdog, wake the service.
        phone.run("{\"host\":\"clock\",\"minutes\":71,\"asleep\":true}");
        // The 71-minute doze passed the interval without a read, so the attempt time from before
        // the doze serves as the lower bound.
        long dozed = status().getLong("lastAutoSyncAttemptAt");
        data(call("RwFitRing.requestAutoSyncCheck", "{}", 10000));
        // The page's check is logged with a detail that starts with web_foreground.
        assertTrue(checksAskedBy("web_foreground"));
        long checked = awaitAutomaticRead("the read the page asked for", dozed);
        // A second 71-minute doze, this time with no page check to wake the service.
        phone.run("{\"host\":\"clock\",\"minutes\":71,\"asleep\":true}");
        // The work step runs the scheduled workers, and RingAutoSyncWatchdogWorker must be among
        // them.
        assertTrue(phone.run("{\"host\":\"work\"}").toString().contains("{\"work\":\"RingAutoSyncWatchdogWorker\""));
        assertTrue(checksAskedBy("workmanager_"));
        // The clock step moved the previous attempt time back by 71 minutes, so checked minus 71 ×
        // 60 000 ms is that read's stored time and the lower bound here.
        awaitAutomaticRead("the read the watchdog asked for", checked - 71 * 60_000L);

        List<String> disabled = phone.run("{\"call\":\"RwFitRing.disableKeepAlive\"}");
        // The 500 ms wait gives the service time to stop. Its printed lines are appended so that
        // the serviceStopped line can be found in either output.
        disabled.addAll(phone.run("{\"host\":\"wait\",\"ms\":500}"));
        assertTrue(disabled.contains(PhoneHost.json("serviceStopped", RwFitRingKeepAliveService.class.getName())));
        assertFalse(status().getBoolean("keepAliveEnabled"));
        // The stop action is the user's choice too: a later status request leaves keep-alive off.
        data(call("RwFitRing.enableKeepAlive", "{}", 20000));
        // Sending the stop action to the service directly, not through the page, must also switch
        // keep-alive off.
        phone.app.startService(RwFitRingKeepAliveService.intent(phone.app).setAction("stop"));
        phone.run("{\"host\":\"wait\",\"ms\":500}");
        // The first status request is handled before the check, so the setting must still read off
        // afterwards.
        status();
        assertFalse(status().getBoolean("keepAliveEnabled"));
    }

    @Test
    public void phoneNotificationsAreForwardedToTheRingExceptCalls() throws Exception {
        bind(false);
        // Message reminders are switched on and notification access is granted before any
        // notification is posted.
        data(call("RwFitRing.applySetting", "{\"action\":\"companionPreferences\",\"messageReminder\":true}", 20000));
        phone.run("{\"host\":\"notificationAccess\",\"granted\":true}");
        JSONObject companion = data(call("RwFitRing.getCompanionStatus", "{}", 20000));
        assertTrue(companion.getBoolean("notificationAccess") && companion.getBoolean("messageReminder"));
        // A dialer notification for an incoming call is posted first and must not reach the ring.
        phone.run("{\"host\":\"notification\",\"package\":\"com.android.dialer\",\"title\":\"来电\",\"text\":\"妈妈\"}");
        // The message body has a blank line and a leading space, and the ring must receive it with
        // these collapsed into a single space.
        phone.run("{\"host\":\"notification\",\"package\":\"com.tencent.mm\",\"title\":\"妈妈\",\"text\":\"晚饭吃了吗？\\n\\n 早点休息\"}");
        await("the message on the ring", () -> phone.ring.state().getJSONArray("messages").length() > 0);
        // An extra 500 ms after the first message gives a wrongly forwarded call time to show up,
        // so the count of one below means something.
        phone.pump(500);
        JSONArray messages = phone.ring.state().getJSONArray("messages");
        assertEquals(1, messages.length());
        assertEquals("妈妈", messages.getJSONObject(0).getString("title"));
        assertEquals("晚饭吃了吗？ 早点休息", messages.getJSONObject(0).getString("content"));
        // appId carries the package name of the app that posted the notification.
        assertEquals("com.tencent.mm", messages.getJSONObject(0).getString("appId"));
    }

    @Test
    public void theRingsFindPhoneButtonRingsThePhoneForTenSeconds() throws Exception {
        bind(false);
        String alarm = PhoneHost.json("ringing", "content://settings/system/alarm_alert");
        // The ring's find-phone button makes the phone play the system alarm sound.
        assertTrue(phone.run("{\"host\":\"ring\",\"action\":\"findPhone\",\"ms\":1000}").contains(alarm));
        // Advancing the clock by a minute, past the ringing period, prints that the ringing
        // stopped.
        assertTrue(phone.run("{\"host\":\"clock\",\"minutes\":1}").contains(
            PhoneHost.json("ringingStopped", "content://settings/system/alarm_alert")));
    }

    @Test
    public void theRingAssociatesAsCompanionAndItsPresenceReconnectsIt() throws Exception {
        // Unlike the other tests that bind, this one leaves keep-alive enabled.
        bind(true);
        String ask = "{\"call\":\"AppDiagnostics.associateRingCompanion\"}";
        // The association call waits for the host to answer the system chooser before it answers.
        assertTrue(phone.run(ask).toString().contains("\"waitsFor\":\"host\""));
        String associate = "AppDiagnostics.associateRingCompanion";
        // A result code of 0 from the chooser answers the pending call with canceled true.
        assertTrue(data(answer(phone.run("{\"host\":\"answer\",\"resultCode\":0}"), associate)).getBoolean("canceled"));
        phone.run(ask);
        // The second attempt picks the ring in the companion chooser, and the answer reports both
        // associated and observing.
        JSONObject associated = data(answer(phone.run("{\"host\":\"companion\",\"action\":\"choose\"}"), associate));
        assertTrue(associated.getBoolean("associated") && associated.getBoolean("observing"));
        assertFalse(associated.getBoolean("canceled"));
        // The CompanionDeviceManager shadow records that presence observation started for the
        // ring's address.
        assertEquals(MAC, shadowOf(phone.app.getSystemService(CompanionDeviceManager.class))
            .getLastObservingDevicePresenceDeviceAddress());

        phone.run("{\"host\":\"ring\",\"action\":\"leave\"}");
        // The disappeared callback is handled by RingCompanionDeviceServiceApi33, and the ring
        // then reports disconnected.
        assertTrue(phone.run("{\"host\":\"companion\",\"action\":\"disappeared\"}").contains(
            PhoneHost.json("companionService", "RingCompanionDeviceServiceApi33", "ring", "disappeared")));
        assertEquals("disappeared", presence());
        assertEquals("disconnected", status().getString("state"));
        phone.run("{\"host\":\"ring\",\"action\":\"inRange\"}");
        // The appeared event starts the keep-alive service, and the ring is reconnected
        // afterwards.
        assertTrue(phone.run("{\"host\":\"companion\",\"action\":\"appeared\"}").contains(
            PhoneHost.json("service", ".RwFitRingKeepAliveService", "action", null)));
        assertEquals("appeared", presence());
        await("the reconnection", () -> "connected".equals(status().getString("state")));

        // The services of other Android versions map their callbacks the same way.
        RingCompanionDeviceServiceApi36 api36 = Robolectric.buildService(RingCompanionDeviceServiceApi36.class).create().get();
        // Two event codes must map to disappeared and one to appeared, checked in turn against the
        // recorded presence.
        api36.onDevicePresenceEvent(new DevicePresenceEvent(1, 5, null));
        assertEquals("disappeared", presence());
        api36.onDevicePresenceEvent(new DevicePresenceEvent(1, 6, null));
        assertEquals("disappeared", presence());
        api36.onDevicePresenceEvent(new DevicePresenceEvent(1, 2, null));
        assertEquals("appeared", presence());
        // The older service's onDeviceDisappeared, given the address, also records disappeared.
        Robolectric.buildService(RingCompanionDeviceService.class).create().get().onDeviceDisappeared(MAC);
        assertEquals("disappeared", presence());
    }

    /**
     * The last presence event as AppDiagnostics reports it under companion.lastPresenceEvent.
     */
    private String presence() throws Exception {
        return data(call("AppDiagnostics.getBackgroundReliabilityStatus", "{}", 20000))
            .getJSONObject("companion").getString("lastPresenceEvent");
    }

    @Test
    public void disconnectKeepsTheRingForAReconnectAndForgetUnbindsIt() throws Exception {
        bind(false);
        JSONObject diagnostics = data(call("RwFitRing.getConnectionDiagnostics", "{}", 20000));
        assertEquals("ready", diagnostics.getString("state"));
        // bind made exactly one direct connect attempt.
        assertEquals(1, diagnostics.getInt("directConnectAttempts"));
        assertTrue(diagnostics.getJSONArray("events").toString().contains("\"connection_ready\""));
        // The exported diagnostics text must not contain the ring's raw address.
        assertFalse(diagnostics.getString("exportText").contains(MAC));
        // Clearing resets the attempt count to 0 and leaves diagnostics_cleared as the first
        // event.
        assertTrue(data(call("RwFitRing.clearConnectionDiagnostics", "{}", 20000)).getBoolean("ok"));
        diagnostics = data(call("RwFitRing.getConnectionDiagnostics", "{}", 20000));
        assertEquals(0, diagnostics.getInt("directConnectAttempts"));
        assertEquals("diagnostics_cleared", diagnostics.getJSONArray("events").getJSONObject(0).getString("event"));

        // disconnectDevice answers disconnected at once, but the ring's own link drops afterwards,
        // so the test waits for it.
        assertEquals("disconnected", data(call("RwFitRing.disconnectDevice", "{}", 20000)).getString("state"));
        await("the link to drop", () -> !phone.ring.state().getBoolean("connected"));
        // The reason is recorded as manual, and the device stays bound by its address.
        assertEquals("manual", data(call("RwFitRing.getConnectionDiagnostics", "{}", 20000)).getString("lastDisconnectReason"));
        assertEquals(MAC, status().getJSONObject("device").getString("mac"));

        // connectDevice with empty options reconnects to the device that was kept.
        assertEquals("connected", data(call("RwFitRing.connectDevice", "{}", 30000)).getString("state"));
        assertTrue(phone.ring.state().getBoolean("connected"));
        // A reconnect asked for during a scan follows the scan.
        data(call("RwFitRing.disconnectDevice", "{}", 20000));
        // Both calls get only 200 ms, so they are still pending when they return. The connect is
        // asked for while the scan runs.
        phone.call("RwFitRing.scanDevices", new JSONObject(), 200);
        phone.call("RwFitRing.connectDevice", new JSONObject(), 200);
        // 9 s on the main looper lets the scan finish, and the 2 s wait then prints the pending
        // connect answer, now connected.
        idle(9_000);
        assertEquals("connected", data(answer(phone.run("{\"host\":\"wait\",\"ms\":2000}"), "RwFitRing.connectDevice")).getString("state"));
        // forgetDevice unbinds the ring, and status afterwards has neither device nor
        // batteryPercent.
        assertEquals("unbound", data(call("RwFitRing.forgetDevice", "{}", 20000)).getString("state"));
        await("the link to drop", () -> !phone.ring.state().getBoolean("connected"));
        JSONObject status = status();
        assertEquals("unbound", status.getString("state"));
        assertFalse(status.has("device") || status.has("batteryPercent"));
    }

    @Test
    public void ringJobsRefuseWhatTheyCannotDo() throws Exception {
        // No permissions have been granted and no ring is bound, so every job in the table is
        // refused with its own message.
        phone.start();
        // Each row holds the target, its options and the exact error text expected.
        String[][] refusals = {
            {"RwFitRing.connectDevice", "{}", "请先搜索并选择指环"},
            {"RwFitRing.enableKeepAlive", "{}", "请先绑定乐龄智能指环"},
            {"RwFitRing.syncRecentDays", "{}", "指环未连接，请先重新连接"},
            {"RwFitRing.getBattery", "{}", "请先连接指环"},
            {"RwFitRing.applySetting", "{\"action\":\"timeFormat\"}", "请先连接指环"},
            {"RwFitRing.measureRealtime", "{\"type\":\"heartRate\"}", "指环当前未连接，请先重新连接"},
            {"RwFitRing.queueHealthUpload", "{\"endpoint\":\"/api/activity/other\",\"payload\":{}}", "健康数据类型无效"},
            {"RwFitRing.queueHealthUpload", "{\"endpoint\":\"/api/activity/daily\"}", "健康数据不能为空"},
        };
        for (String[] refusal : refusals) assertRefused(refusal);
        // markSyncUploaded with a count of 0 answers ok false rather than an error.
        assertFalse(data(call("RwFitRing.markSyncUploaded", "{\"acknowledgedCount\":0}", 20000)).getBoolean("ok"));

        phone.run("{\"host\":\"ring\",\"action\":\"inRange\"}");
        // With every prompt denied, scanning is refused for lack of the Bluetooth scan permission.
        phone.run("{\"host\":\"prompts\",\"grant\":false}");
        assertRefused(new String[] {"RwFitRing.scanDevices", "{}", "未获得蓝牙搜索权限"});
        // Nearby granted, location refused: one prompt, one refusal.
        phone.run("{\"host\":\"grant\",\"permissions\":[\"android.permission.BLUETOOTH_SCAN\","
            + "\"android.permission.BLUETOOTH_CONNECT\",\"android.permission.BLUETOOTH_ADVERTISE\"]}");
        // Nearby is granted now, so only the location permission is prompted for.
        List<String> printed = phone.run("{\"call\":\"RwFitRing.scanDevices\"}");
        assertEquals("未获得位置权限", error(answer(printed, "RwFitRing.scanDevices")));
        assertEquals(printed.toString(), 1, printed.stream().filter(line -> line.startsWith("{\"permissionPrompt\"")).count());
        // Turning the adapter off in the shadow makes both scanning and connecting refuse until it
        // is turned on again.
        shadowOf(phone.app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(false);
        assertRefused(new String[] {"RwFitRing.scanDevices", "{}", "请先打开手机蓝牙"});
        assertRefused(new String[] {"RwFitRing.connectDevice", "{\"device\":{\"mac\":\"" + MAC + "\"}}", "请先打开手机蓝牙"});
        shadowOf(phone.app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);

        // With all permissions granted the ring binds. The refusals that follow come from the
        // connected state: unsupported measurement and setting types, a scan while connected, and
        // a connect to another address while one is connected.
        phone.run(PERMISSIONS);
        data(call("RwFitRing.connectDevice",
            "{\"device\":{\"name\":\"R1 Ring\",\"mac\":\"" + MAC + "\",\"deviceId\":\"RW123456\"}}", 30000));
        assertRefused(new String[] {"RwFitRing.measureRealtime", "{\"type\":\"temperature\"}", "暂不支持该项实时测量"});
        assertRefused(new String[] {"RwFitRing.applySetting", "{\"action\":\"brightness\"}", "暂不支持该项设置"});
        // The CONNECTED and CURRENT_DEVICE_CONNECTED codes in parentheses are part of the expected
        // messages.
        assertRefused(new String[] {"RwFitRing.scanDevices", "{}", "指环搜索失败，请稍后重试（CONNECTED）"});
        assertRefused(new String[] {"RwFitRing.connectDevice", "{\"device\":{\"mac\":\"C4:7F:0E:00:00:01\"}}",
            "指环连接失败，请确认没有其他软件正在连接指环（CURRENT_DEVICE_CONNECTED）"});
    }

    private void assertRefused(String[] refusal) throws Exception {
        // The target is used as the assertion message so that a failing row is named. Every row
        // gets the same 15 s timeout.
        assertEquals(refusal[0], refusal[2], error(call(refusal[0], refusal[1], 15000)));
    }
}
