package com.example.blesdk.internal.obfuscated

/** Where a queued BleCommand stands. */
enum class CmdState {
    WAIT,
    SENDING,
    FINISH
}
