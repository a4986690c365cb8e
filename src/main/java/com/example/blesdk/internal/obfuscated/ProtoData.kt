package com.example.blesdk.internal.obfuscated

/**
 * One received frame as RingBleDataManager reads it: the 6 header fields, then the payload
 * (key, flag, data) whose key and flag are decoded.
 */
class ProtoData(
    val header: Int,
    val type: Int,
    val length: Int,
    val checksum: Int,
    val key: BleKey,
    val operation: KeyFlag,
    val payload: ByteArray
)
