/*
 * Handles companion-device presence on API 36, where it arrives as a single DevicePresenceEvent.
 * BLE, Bluetooth-connection and self-managed events are sorted into appeared or disappeared and
 * forwarded to RingCompanionRuntime.
 */
package top.selretra.app;

import android.companion.CompanionDeviceService;
import android.companion.DevicePresenceEvent;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

@RequiresApi(36)
public class RingCompanionDeviceServiceApi36 extends CompanionDeviceService {
    @RequiresApi(36)
    @Override
    public void onDevicePresenceEvent(@NonNull DevicePresenceEvent event) {
        if (event == null) {
            return;
        }
        final int code = event.getEvent();
        if (code == DevicePresenceEvent.EVENT_BLE_APPEARED || code == DevicePresenceEvent.EVENT_BT_CONNECTED
                || code == DevicePresenceEvent.EVENT_SELF_MANAGED_APPEARED) {
            // The numeric event code goes into the source tag, so the tag records which of the
            // three event kinds caused the call.
            RingCompanionRuntime.appeared(this, "api36_event_" + code);
            return;
        }
        // Any event code outside these six is ignored.
        if (code == DevicePresenceEvent.EVENT_BLE_DISAPPEARED || code == DevicePresenceEvent.EVENT_BT_DISCONNECTED
                || code == DevicePresenceEvent.EVENT_SELF_MANAGED_DISAPPEARED) {
            RingCompanionRuntime.disappeared(this, "api36_event_" + code);
        }
    }
}
