package com.example.blesdk.utils

import java.util.TimeZone

/**
 * Bluetooth helpers of the SDK.
 */
object BlueToothUtils {

    /**
     * Rings are recognised by their advert (ScanBleService); a ring only needs a name that is not
     * blank.
     */
    fun isLegalDevice(name: String?): Boolean = !name.isNullOrBlank()

    /** The phone's current offset from UTC in hours, such as 8.0 or 5.5. */
    fun getTimeZone(): Float = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000f
}
