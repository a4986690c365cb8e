/*
 * Holds one ordered group of commands that RingBleDataManager sends in sequence.
 */
package com.example.blesdk.internal.obfuscated

class CmdBatch(
    val groups: List<BleCommand>
) {
    var index = 0
    var current: BleCommand? = null
}
