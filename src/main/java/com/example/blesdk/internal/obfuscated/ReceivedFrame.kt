package com.example.blesdk.internal.obfuscated

/**
 * A frame as CallbackRegistry.handleFrame reads it: the frame type (1 data, 0x11 = 17 ACK) and the
 * payload length, so a header-only reply (3) takes the answer path.
 */
class ReceivedFrame(
    val key: BleKey,
    val type: Int,
    val keyFlag: KeyFlag,
    val length: Int,
    val payload: ByteArray
) {
    constructor(data: ProtoData) : this(data.key, data.type, data.operation, data.length, data.payload)
}
