package top.selretra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import com.example.blesdk.DHBleSdk;
import com.example.blesdk.bean.function.DrinkReminderBean;
import com.example.blesdk.bean.function.FirmVersionBean;
import com.example.blesdk.bean.function.MsgPushBean;
import com.example.blesdk.bean.function.PowerBean;
import com.example.blesdk.bean.function.SupportMenuBean;
import com.example.blesdk.bean.sync.HealthDataSyncBean;
import com.example.blesdk.ble.bean.BleDevice;
import com.example.blesdk.callback.data.FindPhoneCallback;
import com.example.blesdk.callback.data.FirmwareCallback;
import com.example.blesdk.callback.data.HealthDataBroCallback;
import com.example.blesdk.callback.data.PowerCallback;
import com.example.blesdk.callback.status.CommonStatusCallback;
import com.example.blesdk.callback.status.HealthDataControlCallback;
import com.example.blesdk.callback.status.MsgPushSettingCallback;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import stubs.ring.RingDevice;

/** The app's ring jobs, as RwFitRingPlugin runs them, against the ring stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RingJobsTest {
    private static final String MAC = "C4:7F:0E:12:34:56";
    private final Application app = RuntimeEnvironment.getApplication();
    private TimeZone zone;

    @Before
    public void phoneInChinaWithBluetoothOn() {
        zone = TimeZone.getDefault();
        // RwFitRingData files days by China time, so the phone is there too.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        // The user switched keep-alive off, so a connection starts no background service.
        app.getSharedPreferences("selretra_rwfit_ring", Context.MODE_PRIVATE).edit()
                .putBoolean("keep_alive_opt_out", true).commit();
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void scanConnectReadSyncMeasureSetPushAndFindPhone() throws Exception {
        RingDevice ring = new RingDevice(MAC, "RW Ring");
        ring.comeIntoRange();
        RingConnectionManager manager = RingConnectionManager.get(app);

        List<BleDevice> found = new ArrayList<>();
        manager.scanDevices(3000, new RingConnectionManager.ScanCallback() {
            @Override public void onComplete(List<BleDevice> devices) { found.addAll(devices); }
            @Override public void onFailure(String code, String message) { fail(code); }
        });
        idle(3500);
        assertEquals(1, found.size());
        assertEquals(ring.state().getString("deviceId"), found.get(0).getBleDeviceId());

        SupportMenuBean[] menu = new SupportMenuBean[1];
        manager.connect(found.get(0), new RingConnectionManager.ConnectionCallback() {
            @Override public void onConnected(BleDevice device, SupportMenuBean functions) { menu[0] = functions; }
            @Override public void onFailure(String code, String message) { fail(code); }
        });
        idle(1000);
        assertTrue(manager.isReady());
        assertTrue(menu[0].isHr() && menu[0].isSleep() && menu[0].isPressure());
        assertEquals("background", ring.state().getJSONObject("settings").getString("appState"));

        Object[] read = new Object[2];
        DHBleSdk.INSTANCE.subscribeData(new PowerCallback() {
            @Override public void onResult(PowerBean bean) { read[0] = bean; DHBleSdk.INSTANCE.dispose(this); }
            @Override public void onSuccess() { }
            @Override public void onFail(int code) { fail("battery " + code); }
        });
        DHBleSdk.INSTANCE.subscribeData(new FirmwareCallback() {
            @Override public void onResult(FirmVersionBean bean) { read[1] = bean; DHBleSdk.INSTANCE.dispose(this); }
            @Override public void onSuccess() { }
            @Override public void onFail(int code) { fail("firmware " + code); }
        });
        DHBleSdk.INSTANCE.getPowerJL();
        DHBleSdk.INSTANCE.getFirmwareVersionJL();
        idle(500);
        assertEquals(ring.state().getInt("battery"), ((PowerBean) read[0]).getPower());
        assertEquals(ring.state().getString("firmware"), ((FirmVersionBean) read[1]).getUiVersion());

        RingHealthSyncCoordinator.Result[] sync = new RingHealthSyncCoordinator.Result[1];
        RingHealthSyncCoordinator.get(app).sync(new RingHealthSyncCoordinator.Callback() {
            @Override public void onProgress(int progress, String phase) { }
            @Override public void onComplete(RingHealthSyncCoordinator.Result result) { sync[0] = result; }
        });
        idle(5000);
        assertEquals("complete", sync[0].status);
        assertTrue(sync[0].receivedTypes.containsAll(
                Arrays.asList("steps", "sleep", "heart_rate", "blood_oxygen", "hrv", "pressure")));
        List<RwFitRingData.Day> days = sync[0].data.recentDays(7);
        assertEquals(7, days.size());
        RwFitRingData.Day yesterday = days.get(5);
        JSONObject held = ring.state().getJSONObject("days").getJSONObject(yesterday.date);
        assertEquals(held.getInt("steps"), (int) yesterday.steps);
        // The night's awake stage is not counted as sleep.
        assertEquals(held.getInt("sleepMinutes"), (int) yesterday.sleepMinutes);
        assertEquals(48, yesterday.heartRateSamples.size());
        assertEquals(24, yesterday.bloodOxygenSamples.size());
        assertNotNull(yesterday.hrvAverage);
        assertNotNull(yesterday.pressureAverage);

        int[] heartRate = {0};
        HealthDataBroCallback values = new HealthDataBroCallback() {
            @Override public void onResult(HealthDataSyncBean data) {
                if (data.getDataType() == 1) heartRate[0] = data.getHrPartData().get(0).getHr();
            }
            @Override public void onSuccess() { }
            @Override public void onFail(int code) { fail("realtime " + code); }
        };
        HealthDataControlCallback control = new HealthDataControlCallback() {
            @Override public void onResult(Integer code) { }
            @Override public void onSuccess() { }
            @Override public void onFail(int code) { fail("realtime control " + code); }
        };
        DHBleSdk.INSTANCE.subscribeData(values);
        DHBleSdk.INSTANCE.subscribeData(control);
        DHBleSdk.INSTANCE.controlHealthDataJL((byte) 3, (byte) 1);
        idle(1500);
        assertEquals("heartRate", ring.state().getString("realtime"));
        assertTrue(heartRate[0] >= 54);
        DHBleSdk.INSTANCE.controlHealthDataJL((byte) 3, (byte) 0);
        DHBleSdk.INSTANCE.dispose(values);
        DHBleSdk.INSTANCE.dispose(control);
        idle(300);
        assertEquals("none", ring.state().getString("realtime"));

        int[] answered = {0};
        CommonStatusCallback status = new CommonStatusCallback() {
            @Override public void onSuccess(int cmdId) { answered[0] = cmdId; }
            @Override public void onFail(int cmdId, int error) { fail("setting " + cmdId + ":" + error); }
        };
        DrinkReminderBean heartMonitoring = new DrinkReminderBean();
        heartMonitoring.setOpen(true);
        heartMonitoring.setEndHour(23);
        heartMonitoring.setEndMin(59);
        heartMonitoring.setRemindDuration(30);
        DHBleSdk.INSTANCE.subscribeStatus(status);
        DHBleSdk.INSTANCE.setTimedHeartRateJL(heartMonitoring);
        idle(300);
        DHBleSdk.INSTANCE.dispose(status);
        assertEquals(534, answered[0]);
        assertEquals(30, ring.state().getJSONObject("settings").getJSONObject("timedHeartRate").getInt("intervalMinutes"));

        boolean[] pushed = {false};
        MsgPushSettingCallback push = new MsgPushSettingCallback() {
            @Override public void onResult(Integer code) { pushed[0] = true; }
            @Override public void onSuccess() { pushed[0] = true; }
            @Override public void onFail(int code) { fail("message " + code); }
        };
        MsgPushBean message = new MsgPushBean();
        message.setTimeMill(System.currentTimeMillis());
        message.setTitle("乐龄心情");
        message.setContent("指环消息提醒测试");
        message.setAppId(app.getPackageName());
        DHBleSdk.INSTANCE.subscribeData(push);
        DHBleSdk.INSTANCE.setPushMsgJL(message);
        idle(300);
        DHBleSdk.INSTANCE.dispose(push);
        assertTrue(pushed[0]);
        assertEquals("指环消息提醒测试", ring.state().getJSONArray("messages").getJSONObject(0).getString("content"));

        int[] findPhone = {0};
        FindPhoneCallback ringing = new FindPhoneCallback() {
            @Override public void onResult(Integer cmdId) { findPhone[0] = cmdId; }
            @Override public void onSuccess() { }
            @Override public void onFail(int code) { }
        };
        DHBleSdk.INSTANCE.subscribeData(ringing);
        ring.requestFindPhone();
        idle(300);
        DHBleSdk.INSTANCE.dispose(ringing);
        assertEquals(1538, findPhone[0]);

        ring.leaveRange();
        idle(300);
        assertFalse(manager.isReady());
        assertEquals("LINK_LOST", manager.lastReason());
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
