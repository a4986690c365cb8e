/*
 * Runs Bluetooth LE scans for the SDK through one lazily created shared instance, filters the
 * advertisements it receives and hands matching devices to registered listeners. initBle must come
 * first: it stores the context and fetches the adapter, and without an adapter startScan does
 * nothing. startScan either reports an already connected bonded device directly or starts a timed
 * scan, throttled by lastScanTime and isScanning. A delayed STOP_SCAN message ends the scan
 * through stopScan, which then fires onScanFinish. Listeners are held through weak references, so
 * a listener that is no longer referenced anywhere else silently stops receiving events.
 */
package com.example.blesdk.ble;

import static android.bluetooth.le.ScanSettings.MATCH_MODE_AGGRESSIVE;
import static android.bluetooth.le.ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT;
import static android.bluetooth.le.ScanSettings.SCAN_MODE_LOW_LATENCY;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Message;

import androidx.core.app.ActivityCompat;

import com.example.blesdk.ble.bean.BleDevice;
import com.example.blesdk.ble.scan.BluetoothLeScannerCompat;
import com.example.blesdk.ble.scan.ScanCallback;
import com.example.blesdk.ble.scan.ScanResult;
import com.example.blesdk.ble.scan.ScanSettings;
import com.example.blesdk.callback.ScanDeviceCallback;
import com.example.blesdk.internal.obfuscated.LogMessageBuilder;
import com.example.blesdk.internal.obfuscated.LogUtil;
import com.example.blesdk.internal.obfuscated.WeakHandler;
import com.example.blesdk.rwbaselibrary.HandlerCallback;
import com.example.blesdk.utils.BlueToothUtils;
import com.example.blesdk.utils.ByteConvertUtil;
import com.example.blesdk.utils.ParserUtils;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Set;

/**
 * It is its own scan callback, so results and failures from the scanner arrive in onScanResult and
 * onScanFailed, and it also handles the delayed start and stop messages in onMessage.
 */
public class ScanBleService extends ScanCallback implements HandlerCallback {
    private static final String             TAG                   = "ScanBleService";

    private Context context;

    /** 蓝牙 */
    private BluetoothLeScannerCompat scanner;
    /**
     * Both are filled only by reset; if the system returns no BluetoothManager, the adapter keeps
     * whatever value it had before.
     */
    private BluetoothManager         bluetoothManager;
    private BluetoothAdapter         bluetoothAdapter;

    /**
     * Created once by getService under the class lock; the private constructor only fetches the
     * scanner, so there is no context until initBle.
     */
    private static ScanBleService service;

    /**
     * Scan length for a fresh search, and also the minimum gap between two scan starts; a
     * non-empty bond shortens both to RECONNECT_SCAN_TIME.
     */
    private final long SCAN_TIME = 10 * 1000;//10s
    private final long RECONNECT_SCAN_TIME = 5 * 1000;//5s
    /**
     * Message codes sent through weakHandler and dispatched in onMessage.
     */
    private final int STOP_SCAN = 0;
    private final int START_SCAN = 1;
    /**
     * Wall-clock time of the last scan start; stopScan and a failed start set it to 0 so the next
     * startScan is not held back.
     */
    private long lastScanTime;
    private boolean isScanning;

    /**
     * Registered listeners; entries whose listener was collected stay in the list and are skipped
     * when events are sent.
     */
    private LinkedList<WeakReference<ScanDeviceCallback>> callbacks = new LinkedList<>();
    private WeakHandler<ScanBleService> weakHandler = new WeakHandler<>(this);

    private ScanBleService() {
        scanner = BluetoothLeScannerCompat.getScanner();
    }

    public static ScanBleService getService() {
        if (service == null) {
            synchronized (ScanBleService.class) {
                if (service == null) {
                    service = new ScanBleService();
                }
            }
        }
        return service;
    }

    /** 重新获取蓝牙管理器和适配器 */
    private void reset() {
        // Does nothing before initBle has supplied a context.
        if (context != null) {
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                return;
            }
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
    }

    /**
     * Must be called before startScan, which needs the adapter fetched here and, on the bonded
     * path, the stored context; calling it again fetches the manager and adapter anew.
     */
    public void initBle(Context context) {
        this.context = context;
        reset();
    }

    /** 蓝牙是否打开 */
    public boolean isBluetoothOpen() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    @Override
    public void onScanResult(int callbackType, ScanResult callbackInfo) {
        // Only advertisements with a scan record, a device name and at least 9 record bytes go
        // further.
        if (callbackInfo.getScanRecord() == null) {
            return;
        }
        if (callbackInfo.getDevice().getName() == null) {
            return;
        }
        if (callbackInfo.getScanRecord().getBytes() == null || callbackInfo.getScanRecord().getBytes().length < 9) {
            return;
        }

        byte[] bytes = Arrays.copyOf(callbackInfo.getScanRecord().getBytes(), 9);

        String rawDataStr = ByteConvertUtil.bytesToHexString(callbackInfo.getScanRecord().getBytes());

        // The record is turned into hex text, and the advertisement is ignored unless that text
        // contains the literal below exactly as written, spaces included.
        if (rawDataStr.contains("d6 06 02 00")) {
            BleDevice device = new BleDevice();
            device.setBleName(callbackInfo.getDevice().getName() == null ? "Unnamed" : callbackInfo.getDevice().getName());
            device.setBleMac(callbackInfo.getDevice().getAddress());
            device.setBleRssi(callbackInfo.getRssi());
            // The stored flag is the same hex text with spaces removed and upper-cased, which is
            // the form the MAC search below works on.
            device.setRawDataFlag(rawDataStr.replaceAll(" ", "").toUpperCase());
            device.setBleDeviceId("");// init device id


            // The device id follows the MAC in the raw advertisement data as hex-encoded characters
            String deviceId = "";
            String rawDataFlag = device.getRawDataFlag();
            String mac = device.getBleMac();
            // deviceId stays empty unless the MAC without colons appears in the flag, enough text
            // follows it and the id digits are not all zero.
            if (null != rawDataFlag && null != mac) {
                String macHex = mac.replace(":", "").toUpperCase();
                rawDataFlag = rawDataFlag.toUpperCase();
                if (rawDataFlag.contains(macHex)) {
                    // parts[1] is the text between the first and second occurrence of the MAC hex.
                    // After skipping 6 hex characters, 16 hex characters are read as 8 single-byte
                    // characters; for example "4142434445464748" gives "ABCDEFGH".
                    String[] parts = rawDataFlag.split(macHex);
                    // split drops trailing empty strings, so when the MAC sits at the very end of
                    // the flag, parts has one element and no id is read.
                    if (parts.length > 1) {
                        String afterMac = parts[1];
                        // 22 characters are needed because the id is read from offsets 6 to 21 of
                        // the text after the MAC.
                        if (afterMac.length() >= 22) {
                            String realDeviceIdStr = afterMac.substring(6, 22);
                            // An id of sixteen zeros counts as absent and leaves deviceId empty.
                            if (!realDeviceIdStr.matches("0+")) {
                                StringBuilder idChars = new StringBuilder();
                                // deviceId is assigned only after the whole loop, so a bad hex
                                // pair leaves it empty rather than half-filled.
                                try {
                                    for (int i = 0; i < realDeviceIdStr.length(); i += 2) {
                                        char ch = (char) Integer.parseInt(realDeviceIdStr.substring(i, i + 2), 16);
                                        idChars.append(ch);
                                    }
                                    deviceId = idChars.toString();
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    }
                }
            }

            device.setBleDeviceId(deviceId);
            // Every device reported from a scan result gets pid type 4; the bonded path in
            // startScan sets no pid type, id or RSSI.
            device.setPidType(4);

            // onScanDevice still applies the name filter, so a device that passed the checks above
            // can be dropped there.
            onScanDevice(device);
        }
    }

    /**
     * Registering the same listener twice is ignored, because the check compares by identity.
     */
    public void registerScanBleCallback(ScanDeviceCallback scanDeviceCallback) {
        if (isHasRegister(scanDeviceCallback)) {
            return;
        }

        callbacks.add(new WeakReference<>(scanDeviceCallback));
    }

    /**
     * Unknown or already collected listeners are ignored; otherwise the matching entry is cleared
     * and removed from the list.
     */
    public void unRegisterScanBleCallback(ScanDeviceCallback scanDeviceCallback) {
        if (!isHasRegister(scanDeviceCallback)) {
            return;
        }

        WeakReference<ScanDeviceCallback> callback = getCallback(scanDeviceCallback);
        if (callback != null) {
            if (callback.get() != null) {
                callback.clear();
            }
            callbacks.remove(callback);
        }
    }

    private WeakReference<ScanDeviceCallback> getCallback(ScanDeviceCallback scanDeviceCallback) {
        for (WeakReference<ScanDeviceCallback> item : callbacks) {
            if (item.get() != null && item.get() == scanDeviceCallback) {
                return item;
            }
        }
        return null;
    }

    /**
     * Matches by identity against live entries only, so a collected entry never counts as
     * registered.
     */
    private boolean isHasRegister(ScanDeviceCallback scanDeviceCallback) {
        for (WeakReference<ScanDeviceCallback> item : callbacks) {
            if (item.get() != null && item.get() == scanDeviceCallback) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops null devices, devices with a missing or empty name, and names that
     * BlueToothUtils.isLegalDevice rejects, before any listener sees the device.
     */
    private void onScanDevice(BleDevice device) {
        if (device == null) {
            return;
        }

        if (device.getBleName() == null || device.getBleName().isEmpty()) {
            return;
        }

        if (!BlueToothUtils.INSTANCE.isLegalDevice(device.getBleName())) {
            return;
        }

        // A copy, because a listener may unregister itself while it is told.
        for (WeakReference<ScanDeviceCallback> item : new LinkedList<>(callbacks)) {
            if (item.get() != null) {
                item.get().onScanDevice(device);
            }
        }
    }

    private void onScanFinish() {
        // The logged size also counts entries whose listener was collected.
        LogUtil.log(LogUtil.level, TAG, "onScanFinish size " + callbacks.size());
        // A copy, because a listener may unregister itself while it is told.
        for (WeakReference<ScanDeviceCallback> item : new LinkedList<>(callbacks)) {
            if (item.get() != null) {
                item.get().onScanFinish();
            }
        }
    }

    @Override
    public void onMessage(Message msg) {
        LogUtil.log(LogUtil.level, TAG, "-------------收到handle-------------");
        // A delayed START_SCAN retries with useBond false and no bond, so it skips the bonded
        // check and uses the full SCAN_TIME.
        switch (msg.what) {
            case STOP_SCAN:
                stopScan();
                break;
            case START_SCAN:
                startScan(false, null);
                break;
        }
    }

    @Override
    public void onScanFailed(int errorCode) {
        // Logs the error code and ends the scan, which notifies listeners through onScanFinish if
        // a scan was marked active.
        LogUtil.log(LogUtil.level, TAG, LogMessageBuilder.build("扫描失败：", errorCode));
        stopScan();
    }

    public void startScan(boolean useBond, String bond) {
        // Returns at once until initBle has found an adapter and Bluetooth is on.
        if (!isBluetoothOpen()) {
            LogUtil.log(LogUtil.level, TAG, "蓝牙未打开，不可用 ");
            return;
        }

        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            // With useBond, a bonded LE device whose name passes isLegalDevice and which is
            // connected over GATT is reported straight away, and the method returns without
            // scanning, provided ParserUtils.isEmpty(bond) holds or bond equals its address. This
            // needs the BLUETOOTH_CONNECT permission and the context from initBle.
            if (useBond) {
                Set<BluetoothDevice> bonds = bluetoothAdapter.getBondedDevices();
                boolean permissionGranted = ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
                if (!bonds.isEmpty() && permissionGranted) {
                    LogUtil.log(LogUtil.level, TAG, "已绑定设备");
                    for (BluetoothDevice item : bonds) {
                        if (BlueToothUtils.INSTANCE.isLegalDevice(item.getName()) && item.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
                            BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                            int state = bluetoothManager.getConnectionState(item, BluetoothProfile.GATT);
                            LogUtil.log(LogUtil.level, TAG, "设备：" + item.getAddress() + " 名字：" + item.getName()
                                    + "是否绑定：" + (item.getBondState() == BluetoothDevice.BOND_BONDED)
                                    + " 类型 = " + item.getType() + " 连接状态 = " + state);

                            if (state == BluetoothProfile.STATE_CONNECTED) {
                                if (ParserUtils.isEmpty(bond) || bond.equals(item.getAddress())) {
                                    BleDevice device = new BleDevice();
                                    device.setBleMac(item.getAddress());
                                    device.setBleName(item.getName());
                                    // The connected ring is reported as found, without a scan.
                                    onScanDevice(device);
                                    return;
                                }
                            }
                        }
                    }
                }
            }

            // A non-empty bond gives a 5000 ms scan and start gap instead of 10000 ms.
            long time = SCAN_TIME;
            if (bond != null && !bond.isEmpty()) {
                time = RECONNECT_SCAN_TIME;
            }
            LogUtil.log(LogUtil.level, TAG, "是否正在扫描：" + isScanning + " 上次扫面时间差：" + (System.currentTimeMillis() - lastScanTime));
            // A scan starts only when none is running and the last start is at least time ms ago;
            // a lastScanTime of 0 always passes.
            if (!isScanning && System.currentTimeMillis() - lastScanTime >= time) {
                isScanning = true;
                lastScanTime = System.currentTimeMillis();


                ScanSettings scanSettings = new ScanSettings.Builder()
                        .setScanMode(SCAN_MODE_LOW_LATENCY)
                        .setMatchMode(MATCH_MODE_AGGRESSIVE)
                        .setNumOfMatches(MATCH_NUM_MAX_ADVERTISEMENT)
                        .build();
                try {
                    LogUtil.log(LogUtil.level, TAG, "开始扫描设备");
                    scanner.startScan(null, scanSettings, this);
                    // Replacing any pending STOP_SCAN keeps a single timer, so the scan ends time
                    // ms after this start.
                    weakHandler.removeMessages(STOP_SCAN);
                    weakHandler.sendEmptyMessageDelayed(STOP_SCAN, time);
                } catch (Exception e) {
                    LogUtil.log(LogUtil.level, TAG, "开始扫描异常 " + e.getMessage());
                    isScanning = false;
                    lastScanTime = 0;
                }
            } else if (!isScanning) {
                weakHandler.removeMessages(START_SCAN);
                weakHandler.sendEmptyMessageDelayed(START_SCAN, time - (System.currentTimeMillis() - lastScanTime));
            }
        } else {
            LogUtil.log(LogUtil.level, TAG, "蓝牙异常，不可用 ");
            return;
        }
    }

    /**
     * Cancels both pending messages and resets lastScanTime, so a later startScan runs
     * immediately; listeners get onScanFinish only when a scan was active.
     */
    public void stopScan() {
        weakHandler.removeMessages(STOP_SCAN);
        weakHandler.removeMessages(START_SCAN);
        lastScanTime = 0;
        if (isScanning) {
            LogUtil.log(LogUtil.level, TAG, "停止蓝牙扫描");
            isScanning = false;
            try {
                // A failure to stop is logged, and onScanFinish still runs.
                scanner.stopScan(this);
            } catch (Exception e) {
                LogUtil.log(LogUtil.level, TAG, "扫描停止错误 " + e.getMessage());
            }
            onScanFinish();
        }
    }

}
