package com.example.blesdk.internal.obfuscated

/**
 * What the GATT link (RingConnectBleManager) reports to the protocol engine.
 */
interface RingDataListener {
    fun onWriteSuccess()
    fun onWriteFail()
    fun sendInitCommands()
    fun onDisconnect(address: String)
    fun onNotifyData(data: ByteArray)
}
