package com.example.blesdk.internal.obfuscated

/**
 * How a command completes (RingBleDataManager.onNotifyData switches on it).
 */
enum class SendDataType {
    /** A setting: done on the first reply with its key. */
    SET_ACK,
    /** A single read: done on the first reply with its key. */
    GET_ACK,
    /** A sleep read: pages until a header-only frame, then the DELETE-flag frame ends it. */
    GET_SLEEP,
    /** A health read that pages until a DELETE-flag frame. */
    GET_UNTIL_DELETE,
    /** A health read that pages until a header-only frame. */
    GET_UNTIL_EMPTY
}
