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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RingReplyDispatchTest {

    @Test
    public void batteryReplyFromTheRingReachesThePowerCallbackAsAPowerBean() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        DHBleSdk.INSTANCE.initSDK(context);
        // The GATT link is not built yet: the test stands in for it as an open link.
        RingConnectBleManager.INSTANCE.setRingConnected(true);
        PowerBean[] received = new PowerBean[1];
        PowerCallback callback = new PowerCallback() {
            @Override public void onResult(PowerBean bean) { received[0] = bean; }
            @Override public void onSuccess() { }
            @Override public void onFail(int errorCode) { }
        };
        DHBleSdk.INSTANCE.subscribeData(callback);
        DHBleSdk.INSTANCE.getPowerJL();

        // The ring's reply: key 0x0203, flag READ, 85 %, 4000 mV, framed as AB, type, length, CRC.
        byte[] payload = {0x02, 0x03, 0x10, 85, 0x0F, (byte) 0xA0};
        int crc = CryptoUtil.CRC_16_X26(payload);
        byte[] frame = new byte[6 + payload.length];
        byte[] header = {(byte) 0xAB, 0x01, 0x00, (byte) payload.length, (byte) (crc >> 8), (byte) crc};
        System.arraycopy(header, 0, frame, 0, 6);
        System.arraycopy(payload, 0, frame, 6, payload.length);
        // Split over two notifications, as a small MTU does.
        RingBleDataManager.INSTANCE.onNotifyData(Arrays.copyOfRange(frame, 0, 5));
        RingBleDataManager.INSTANCE.onNotifyData(Arrays.copyOfRange(frame, 5, frame.length));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(85, received[0].getPower());
        DHBleSdk.INSTANCE.dispose(callback);
        DHBleSdk.INSTANCE.disconnect();
    }
}
