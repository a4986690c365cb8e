package com.example.blesdk.internal.obfuscated

import android.bluetooth.BluetoothManager
import android.content.Context
import com.example.blesdk.ble.bean.BleDevice
import com.example.blesdk.blering.RingConnectBleCallback
import com.example.blesdk.utils.ByteConvertUtil
import java.util.UUID

/**
 * The GATT link to the ring: the state that the protocol engine, the registry and DHBleSdk read.
 * Opening the link (GATT connect, notifications, writes, link loss) comes with the GATT-link issue;
 * until then no link is up and writeRw has nowhere to write.
 */
object RingConnectBleManager {
    // The ring's service and characteristics, named once here.
    @JvmField val SERVICE_UUID: UUID = UUID.fromString("5e7a0001-6b1d-4c8e-9f3a-2d4b8c1e7f60")
    @JvmField val WRITE_UUID = UUID.fromString("5e7a0002-6b1d-4c8e-9f3a-2d4b8c1e7f60")
    @JvmField val NOTIFY_UUID = UUID.fromString("5e7a0003-6b1d-4c8e-9f3a-2d4b8c1e7f60")

    private var context: Context? = null

    /** The protocol engine: RingBleDataManager registers itself on first use. */
    var dataListener: RingDataListener? = null

    var ringCallback: RingConnectBleCallback? = null

    var currentDevice: BleDevice? = null

    val rwServiceUuid: UUID = SERVICE_UUID

    @Volatile
    var isRingConnected = false

    fun init(context: Context) {
        this.context = context.applicationContext
    }

    fun isBluetoothEnabled(): Boolean =
        context?.getSystemService(BluetoothManager::class.java)?.adapter?.isEnabled == true

    fun connect(device: BleDevice) {
        currentDevice = device
        ringCallback?.onRingConnecting(device)
    }

    fun disconnect() {
        isRingConnected = false
        dataListener?.onDisconnect(currentDevice?.bleMac ?: "")
    }

    fun writeRw(data: ByteArray) {
        LogUtil.log(LogUtil.tag, "RingConnectBleManager", "writeRw ", ByteConvertUtil.bytesToHexString(data))
    }
}
