package com.example.blesdk.internal.obfuscated

/**
 * A frame as CallbackRegistry.handleFrame reads it. keyIndex is the frame type (1 data, 0x11 = 17
 * ACK) and keyType the payload length, so a header-only reply (3) takes the answer path.
 */
class ReceivedFrame(
    val key: BleKey,
    val keyIndex: Int,
    val keyFlag: KeyFlag,
    val keyType: Int,
    val payload: ByteArray
) {
    constructor(data: ProtoData) : this(data.key, data.type, data.operation, data.length, data.payload)
}
