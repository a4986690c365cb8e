/*
 * Robolectric tests of the two ways ScanBleService hands rings to its listeners. One is a bonded
 * LE device already connected over GATT, which is reported as soon as startScan runs. The other is
 * an advertisement pushed straight into onScanResult. The ring helper grants the scan permissions,
 * enables the shadow adapter, names a remote device, initializes the service and registers the
 * recording listener, so it must run first in each test. Each test unregisters the listener at its
 * end so that later tests start without it.
 */
package com.example.blesdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;

import com.example.blesdk.ble.ScanBleService;
import com.example.blesdk.ble.bean.BleDevice;
import com.example.blesdk.ble.scan.ScanResult;
import com.example.blesdk.callback.ScanDeviceCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothManager;

/** ScanBleService: how the rings it finds reach its listeners. */
@RunWith(RobolectricTestRunner.class)
public class RingScanTest {
    /**
     * Each reported BleDevice, kept in delivery order; only onScanDevice records anything.
     */
    private final List<BleDevice> found = new ArrayList<>();
    private final ScanDeviceCallback listener = new ScanDeviceCallback() {
        @Override public void onScanDevice(BleDevice device) { found.add(device); }
        @Override public void onScanFinish() { }
        @Override public void onError(int errorCode, Exception exception) { }
    };

    private BluetoothDevice ring(String mac) {
        Application app = RuntimeEnvironment.getApplication();
        // Permissions are granted before the adapter or the service is touched.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName("R1 Ring");
        ScanBleService.getService().initBle(app);
        ScanBleService.getService().registerScanBleCallback(listener);
        return device;
    }

    @Test
    public void aBondedRingThatIsConnectedIsReportedWithoutAScan() {
        BluetoothDevice device = ring("C4:7F:0E:12:34:56");
        // The device is made LE, bonded, listed among the bonded devices and connected on the GATT
        // profile, all before the scan starts.
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setBondedDevices(Set.of(device));
        ((ShadowBluetoothManager) Shadow.extract(app.getSystemService(BluetoothManager.class)))
            .addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);

        ScanBleService.getService().startScan(true, null);

        // There is no looper idling here, so the connected ring must already have been reported
        // when startScan returns.
        assertEquals(1, found.size());
        assertEquals("C4:7F:0E:12:34:56", found.get(0).getBleMac());
        ScanBleService.getService().stopScan();
        ScanBleService.getService().unRegisterScanBleCallback(listener);
    }

    @Test
    public void anAdvertWith21HexCharactersAfterTheMacIsReportedWithoutAnId() {
        // Length 22 counts the type byte plus 21 data bytes: D6 06, then 02 00, then 7 MAC bytes,
        // then 10 more. After the MAC's 12 hex digits come the 0 that ends 0x60 and the 20 digits
        // of the last 10 bytes, 21 in all.
        BluetoothDevice device = ring("C4:7F:0E:12:34:56");
        // The maker's data holds the MAC's hex half a byte on (0C 47 F0 E1 23 45 60), then 10 bytes.
        byte[] record = {2, 0x01, 0x06, 22, (byte) 0xFF, (byte) 0xD6, 0x06, 0x02, 0x00,
            0x0C, 0x47, (byte) 0xF0, (byte) 0xE1, 0x23, 0x45, 0x60, 0x4C, 0x01, 0x04, 0x52, 0x57, 0x31, 0x32, 0x33, 0x34, 0x35};

        // The result is handed in directly, with callback type 1, RSSI −60 and timestamp 0, and no
        // scan is started.
        ScanBleService.getService().onScanResult(1,
            new ScanResult(new android.bluetooth.le.ScanResult(device, ScanRecord.parseFromBytes(record), -60, 0)));

        assertEquals(1, found.size());
        // An advert of this shape is still reported once, but with an empty device id.
        assertEquals("", found.get(0).getBleDeviceId());
        ScanBleService.getService().unRegisterScanBleCallback(listener);
    }
}
