package com.example.blesdk.internal.obfuscated

import com.example.blesdk.callback.HealthDataSyncCallback
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A health sync: its log tag and the app callbacks it reports to. The reads of each data type
 * come with the sync issue.
 */
class HealthDataSyncer(@JvmField val tag: String) {
    val syncCallbacks: MutableCollection<HealthDataSyncCallback> = CopyOnWriteArrayList()
}
