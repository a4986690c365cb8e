package com.example.blesdk.internal.obfuscated

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.example.blesdk.ble.bean.BleDevice
import com.example.blesdk.blering.RingBleError
import com.example.blesdk.blering.RingConnectBleCallback
import com.example.blesdk.utils.ByteConvertUtil
import java.util.UUID

/**
 * The GATT link to the ring. connect opens it: GATT connection over LE, service discovery,
 * notifications on NOTIFY_UUID (its CCCD), a larger MTU; then the link counts as connected, the
 * app hears onRingConnected and the protocol engine sends its first commands, whose function-menu
 * reply makes the ring ready. Frames go out on WRITE_UUID and notified bytes go to the engine.
 * Every GATT callback is handed to the main thread, where the engine's timeouts run too, so the
 * engine sees one event at a time and in order.
 */
@SuppressLint("MissingPermission")
object RingConnectBleManager {
    // The ring's service and characteristics, named once here.
    @JvmField val SERVICE_UUID: UUID = UUID.fromString("5e7a0001-6b1d-4c8e-9f3a-2d4b8c1e7f60")
    @JvmField val WRITE_UUID = UUID.fromString("5e7a0002-6b1d-4c8e-9f3a-2d4b8c1e7f60")
    @JvmField val NOTIFY_UUID = UUID.fromString("5e7a0003-6b1d-4c8e-9f3a-2d4b8c1e7f60")
    private val CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    private const val MTU = 247

    private var context: Context? = null

    /** The protocol engine: RingBleDataManager registers itself on first use. */
    var dataListener: RingDataListener? = null

    var ringCallback: RingConnectBleCallback? = null

    var currentDevice: BleDevice? = null

    @Volatile
    var isRingConnected = false

    private val main = Handler(Looper.getMainLooper())
    private var gatt: BluetoothGatt? = null
    private var writeCharacteristic: BluetoothGattCharacteristic? = null

    fun init(context: Context) {
        this.context = context.applicationContext
    }

    fun isBluetoothEnabled(): Boolean =
        context?.getSystemService(BluetoothManager::class.java)?.adapter?.isEnabled == true

    /** Drops any earlier link, then opens one to the device's address. */
    fun connect(device: BleDevice) {
        close()
        currentDevice = device
        ringCallback?.onRingConnecting(device)
        val adapter = context?.getSystemService(BluetoothManager::class.java)?.adapter
        if (adapter == null || !adapter.isEnabled) {
            ringCallback?.onRingConnectFailed(device, RingBleError.CONNECT_FAILED)
            return
        }
        gatt = adapter.getRemoteDevice(device.bleMac)
            .connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
    }

    /** Closes the link on the app's request; the app hears no failure for it. */
    fun disconnect() {
        close()
    }

    fun writeRw(data: ByteArray) {
        LogUtil.log(LogUtil.level, "RingConnectBleManager", "writeRw ", ByteConvertUtil.bytesToHexString(data))
        // Without a link there is nothing to write to; the command's timeout answers for it.
        val link = gatt ?: return
        val characteristic = writeCharacteristic ?: return
        val written = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            link.writeCharacteristic(characteristic, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) ==
                BluetoothStatusCodes.SUCCESS
        } else {
            characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            @Suppress("DEPRECATION")
            characteristic.value = data
            @Suppress("DEPRECATION")
            link.writeCharacteristic(characteristic)
        }
        if (!written) main.post { dataListener?.onWriteFail() }
    }

    private fun close() {
        val link = gatt
        gatt = null
        writeCharacteristic = null
        isRingConnected = false
        link?.disconnect()
        link?.close()
        dataListener?.onDisconnect(currentDevice?.bleMac ?: "")
    }

    /** The link failed while opening, or was lost once open. */
    private fun fail(error: RingBleError) {
        val device = currentDevice
        close()
        ringCallback?.onRingConnectFailed(device, error)
    }

    private fun ready() {
        isRingConnected = true
        ringCallback?.onRingConnected(currentDevice)
        dataListener?.sendInitCommands()
    }

    /** Runs the event on the main thread if it still belongs to the open link. */
    private fun onMain(link: BluetoothGatt, event: () -> Unit) {
        main.post { if (link === gatt) event() }
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(link: BluetoothGatt, status: Int, newState: Int) = onMain(link) {
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                if (!link.discoverServices()) fail(RingBleError.CONNECT_FAILED)
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                fail(if (isRingConnected) RingBleError.LINK_LOST else RingBleError.CONNECT_FAILED)
            }
        }

        override fun onServicesDiscovered(link: BluetoothGatt, status: Int) = onMain(link) {
            val service = link.getService(SERVICE_UUID)
            val notify = service?.getCharacteristic(NOTIFY_UUID)
            val cccd = notify?.getDescriptor(CCCD_UUID)
            writeCharacteristic = service?.getCharacteristic(WRITE_UUID)
            // A link whose services lack the ring's is what a stale GATT cache gives.
            if (status != BluetoothGatt.GATT_SUCCESS || writeCharacteristic == null || cccd == null ||
                !link.setCharacteristicNotification(notify, true)
            ) {
                fail(RingBleError.BLUETOOTH_GATT_CACHE_RESTRICTED)
                return@onMain
            }
            val enable = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            val written = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                link.writeDescriptor(cccd, enable) == BluetoothStatusCodes.SUCCESS
            } else {
                @Suppress("DEPRECATION")
                cccd.value = enable
                @Suppress("DEPRECATION")
                link.writeDescriptor(cccd)
            }
            if (!written) fail(RingBleError.CONNECT_FAILED)
        }

        override fun onDescriptorWrite(link: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) =
            onMain(link) {
                when {
                    status != BluetoothGatt.GATT_SUCCESS -> fail(RingBleError.CONNECT_FAILED)
                    // Without a larger MTU the link still works, in smaller notifications.
                    !link.requestMtu(MTU) -> ready()
                }
            }

        override fun onMtuChanged(link: BluetoothGatt, mtu: Int, status: Int) = onMain(link) {
            if (!isRingConnected) ready()
        }

        override fun onCharacteristicWrite(
            link: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int
        ) = onMain(link) {
            if (status == BluetoothGatt.GATT_SUCCESS) dataListener?.onWriteSuccess() else dataListener?.onWriteFail()
        }

        override fun onCharacteristicChanged(
            link: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray
        ) = onMain(link) {
            if (characteristic.uuid == NOTIFY_UUID) dataListener?.onNotifyData(value)
        }

        @Deprecated("Before API 33")
        override fun onCharacteristicChanged(link: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            @Suppress("DEPRECATION")
            val value = characteristic.value?.copyOf() ?: return
            onMain(link) { if (characteristic.uuid == NOTIFY_UUID) dataListener?.onNotifyData(value) }
        }
    }
}
