/*
 * Two Robolectric tests drive the SDK's singletons directly. The first requests a battery read on
 * a link marked connected and compares the queued frame byte for byte. The second fixes the
 * default zone to Shanghai and subscribes one step and one heart-rate callback. It then feeds
 * hand-built reply frames to CallbackRegistry, lets the main looper run, and checks the parsed
 * beans.
 */
package com.example.blesdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import com.example.blesdk.bean.sync.HeartRateSyncBean;
import com.example.blesdk.bean.sync.JLStepSyncBean;
import com.example.blesdk.callback.data.SyncHeartRateCallback;
import com.example.blesdk.callback.data.SyncStepJLCallback;
import com.example.blesdk.internal.obfuscated.BleKey;
import com.example.blesdk.internal.obfuscated.CallbackRegistry;
import com.example.blesdk.internal.obfuscated.KeyFlag;
import com.example.blesdk.internal.obfuscated.ReceivedFrame;
import com.example.blesdk.internal.obfuscated.RingBleDataManager;
import com.example.blesdk.internal.obfuscated.RingConnectBleManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The ring protocol's frame code and the parsers of its stored records. */
@RunWith(RobolectricTestRunner.class)
public class RingFrameCodeTest {

    @Test
    public void aBatteryReadIsFramedWithItsLengthAndCrc16() {
        Context context = RuntimeEnvironment.getApplication();
        // Bluetooth is switched on in the shadow adapter and the link marked connected before the
        // read; the frame is then taken from the current command of the current batch rather than
        // from a GATT write.
        shadowOf(context.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        DHBleSdk.INSTANCE.initSDK(context);
        RingBleDataManager.INSTANCE.onDisconnect("");
        RingConnectBleManager.INSTANCE.setRingConnected(true);
        DHBleSdk.INSTANCE.getPowerJL();
        // AB, data frame, length 3, CRC-16/X-25 of the payload (0x499D), then key 0x0203 and flag READ.
        assertArrayEquals(new byte[] {(byte) 0xAB, 0x01, 0x00, 0x03, 0x49, (byte) 0x9D, 0x02, 0x03, 0x10},
            RingBleDataManager.INSTANCE.getCurrentBatch().getCurrent().getSendingData());
        DHBleSdk.INSTANCE.disconnect();
    }

    /**
     * Writes ringSeconds as four big-endian bytes, then each value as one byte; OutputStream.write
     * keeps only the low 8 bits of its int.
     */
    private static void record(ByteArrayOutputStream out, long ringSeconds, int... bytes) {
        for (int shift = 24; shift >= 0; shift -= 8) out.write((int) (ringSeconds >> shift));
        for (int value : bytes) out.write(value);
    }

    @Test
    public void storedStepAndHeartRateRecordsAreReadInTheRingsLocalTimeAndGroupedByDay() {
        TimeZone zone = TimeZone.getDefault();
        // The assertions depend on the default zone, a JVM-wide setting, so it is fixed to UTC+8
        // here and restored in the finally block.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        try {
            List<JLStepSyncBean> steps = new ArrayList<>();
            List<HeartRateSyncBean> days = new ArrayList<>();
            DHBleSdk.INSTANCE.subscribeData(new SyncStepJLCallback() {
                // Each callback disposes itself after its first result, so it does not stay
                // subscribed to the shared SDK.
                @Override public void onResult(List<JLStepSyncBean> data) { steps.addAll(data); DHBleSdk.INSTANCE.dispose(this); }
                @Override public void onSuccess() { }
                @Override public void onFail(int code) { }
            });
            DHBleSdk.INSTANCE.subscribeData(new SyncHeartRateCallback() {
                @Override public void onResult(List<HeartRateSyncBean> data) { days.addAll(data); DHBleSdk.INSTANCE.dispose(this); }
                @Override public void onSuccess() { }
                @Override public void onFail(int code) { }
            });
            // The ring counts local seconds from 2000-01-01: 2024-03-05 08:00 in China is 762940800.
            long morning = 762940800L;
            ByteArrayOutputStream stepFrame = new ByteArrayOutputStream();
            stepFrame.write(0x05); stepFrame.write(0x02); stepFrame.write(0x10);
            // One record: time, a spare byte, steps (3 bytes), calories in tenths, distance in 1/10000.
            record(stepFrame, morning, 0, 0x00, 0x04, 0xD2, 0, 0, 0x16, 0x30, 0, 0x87, 0xCD, 0xA0);
            stepFrame.write(0x01); stepFrame.write(0x02);
            ByteArrayOutputStream heartFrame = new ByteArrayOutputStream();
            heartFrame.write(0x05); heartFrame.write(0x03); heartFrame.write(0x10);
            // Heart records are six bytes each: time, rate and one more byte. These three fall at
            // 23:30 on 03-04, at 01:00 with rate 0, and at 08:00 with 72.
            record(heartFrame, morning - 8 * 3600 - 1800, 61, 0);
            record(heartFrame, morning - 7 * 3600, 0, 0);
            record(heartFrame, morning, 72, 0);
            byte[] stepPayload = stepFrame.toByteArray();
            byte[] heartPayload = heartFrame.toByteArray();
            // The frames go straight to CallbackRegistry, skipping the GATT link; each length is
            // its payload's size.
            CallbackRegistry.getInstance().handleFrame(new ReceivedFrame(BleKey.BLE_KEY_HISTORY_STEP, 1, KeyFlag.READ, stepPayload.length, stepPayload));
            CallbackRegistry.getInstance().handleFrame(new ReceivedFrame(BleKey.BLE_KEY_HEART_RATE_DATA, 1, KeyFlag.READ, heartPayload.length, heartPayload));
            // Lets work posted to the main looper run, so the callbacks have filled the lists
            // before the assertions.
            shadowOf(Looper.getMainLooper()).idle();

            // The two-byte tail is no record.
            assertEquals(1, steps.size());
            JLStepSyncBean hour = steps.get(0);
            assertEquals(1709596800L, hour.getTime());
            assertEquals("2024-03-05 08", hour.getDate() + " " + hour.getHour());
            assertEquals("1234 steps, 568 kcal, 890 m",
                hour.getSteps() + " steps, " + hour.getCalorie() + " kcal, " + hour.getDistance() + " m");
            // 23:30 the evening before and 08:00 make two days; the empty reading is left out.
            assertEquals(2, days.size());
            assertEquals("2024-03-04", days.get(0).getItems().get(0).getDate());
            assertEquals(61, days.get(0).getItems().get(0).getHr());
            assertEquals(1, days.get(1).getItems().size());
            assertEquals(1709596800L, days.get(1).getItems().get(0).getTimeMills());
            assertEquals(72, days.get(1).getItems().get(0).getHr());
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
