/*
 * Handles the older companion-device callbacks that identify a device by address. Both forward to
 * RingCompanionRuntime with a fixed source tag, and the address itself is not read.
 */
package top.selretra.app;

import android.companion.CompanionDeviceService;

import androidx.annotation.NonNull;

public class RingCompanionDeviceService extends CompanionDeviceService {
    @Deprecated
    @Override
    public void onDeviceAppeared(@NonNull String address) {
        RingCompanionRuntime.appeared(this, "legacy_address");
    }

    @Deprecated
    @Override
    public void onDeviceDisappeared(@NonNull String address) {
        RingCompanionRuntime.disappeared(this, "legacy_address");
    }
}
