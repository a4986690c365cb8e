/*
 * Robolectric tests of how raw ring notifications and write failures reach a PowerCallback. Setup
 * starts the SDK with the shadow adapter enabled, runs the data manager's disconnect handler,
 * marks the ring connected, subscribes the callback and sends getPowerJL, so each test begins with
 * one battery request outstanding. Tests feed bytes or failures into RingBleDataManager.INSTANCE,
 * idle the main looper so posted callbacks run, and then check `heard`. Teardown undoes the
 * subscription and the link, because the singletons outlive each test.
 */
package com.example.blesdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import com.example.blesdk.bean.function.PowerBean;
import com.example.blesdk.callback.data.PowerCallback;
import com.example.blesdk.internal.obfuscated.RingBleDataManager;
import com.example.blesdk.internal.obfuscated.RingConnectBleManager;
import com.example.blesdk.utils.CryptoUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingReplyDispatchTest {
    /**
     * Holds percents from onResult and "failed N" strings from onFail in arrival order; onSuccess
     * adds nothing.
     */
    private final List<Object> heard = new ArrayList<>();
    private final PowerCallback callback = new PowerCallback() {
        @Override public void onResult(PowerBean bean) { heard.add(bean.getPower()); }
        @Override public void onSuccess() { }
        @Override public void onFail(int errorCode) { heard.add("failed " + errorCode); }
    };

    @Before
    public void askForTheBattery() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        DHBleSdk.INSTANCE.initSDK(context);
        RingBleDataManager.INSTANCE.onDisconnect("");
        // The GATT link is not built yet: the test stands in for it as an open link.
        RingConnectBleManager.INSTANCE.setRingConnected(true);
        DHBleSdk.INSTANCE.subscribeData(callback);
        DHBleSdk.INSTANCE.getPowerJL();
    }

    @After
    public void disconnect() {
        DHBleSdk.INSTANCE.dispose(callback);
        DHBleSdk.INSTANCE.disconnect();
    }

    /** The ring's reply: key 0x0203, flag READ, the percent, 4000 mV, framed as AB, type, length, CRC. */
    private static byte[] batteryReply(int percent) {
        // 0x02 0x03 is the key and 0x10 the flag; the percent is one byte (85 is 0x55), and 0x0F
        // 0xA0 is 4000 big-endian.
        byte[] payload = {0x02, 0x03, 0x10, (byte) percent, 0x0F, (byte) 0xA0};
        int crc = CryptoUtil.CRC_16_X25(payload);
        byte[] frame = new byte[6 + payload.length];
        // The CRC covers the payload alone and goes high byte first; (byte) crc keeps only its low
        // eight bits.
        byte[] header = {(byte) 0xAB, 0x01, 0x00, (byte) payload.length, (byte) (crc >> 8), (byte) crc};
        System.arraycopy(header, 0, frame, 0, 6);
        System.arraycopy(payload, 0, frame, 6, payload.length);
        return frame;
    }

    @Test
    public void batteryReplyFromTheRingReachesThePowerCallbackAsAPowerBean() {
        byte[] frame = batteryReply(85);
        // Split over two notifications, as a small MTU does.
        RingBleDataManager.INSTANCE.onNotifyData(Arrays.copyOfRange(frame, 0, 5));
        RingBleDataManager.INSTANCE.onNotifyData(Arrays.copyOfRange(frame, 5, frame.length));
        // Callbacks are posted to the main looper, and idling runs them before the check.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(85), heard);
    }

    @Test
    public void twoRepliesInOneNotificationAreBothDelivered() {
        byte[] first = batteryReply(85);
        // The 12-byte frame is stretched to 24 bytes, and the second frame fills the zeroed tail
        // from offset 12.
        byte[] both = Arrays.copyOf(first, 2 * first.length);
        System.arraycopy(batteryReply(84), 0, both, first.length, first.length);
        RingBleDataManager.INSTANCE.onNotifyData(both);
        RingBleDataManager.INSTANCE.onNotifyData(batteryReply(83));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(85, 84, 83), heard);
    }

    @Test
    public void aCommandWhoseWriteFailsThreeTimesFailsItsCallback() {
        // After the third failed write the callback gets no result and exactly one onFail, with
        // code 7.
        for (int write = 0; write < 3; write++) RingBleDataManager.INSTANCE.onWriteFail();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("failed 7"), heard);
    }
}
