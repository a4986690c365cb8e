package com.example.blesdk.internal.obfuscated

/**
 * The operation byte of a frame (payload[2]). DELETE is 0x30 and an edit reply carries 0x00
 * (CallbackRegistry.parseAlarmRemainder).
 */
enum class KeyFlag(val code: Int) {
    UPDATE(0x00),
    READ(0x10),
    CREATE(0x20),
    DELETE(0x30)
}
