/*
 * Handles companion-device presence on API 33 and later, where the callbacks receive an
 * AssociationInfo. Appearance and disappearance are forwarded to RingCompanionRuntime tagged
 * association_info, and none of the association details are read.
 */
package top.selretra.app;

import android.companion.AssociationInfo;
import android.companion.CompanionDeviceService;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

@RequiresApi(Build.VERSION_CODES.TIRAMISU)
public class RingCompanionDeviceServiceApi33 extends CompanionDeviceService {
    @Override
    public void onDeviceAppeared(@NonNull AssociationInfo associationInfo) {
        RingCompanionRuntime.appeared(this, "association_info");
    }

    @Override
    public void onDeviceDisappeared(@NonNull AssociationInfo associationInfo) {
        RingCompanionRuntime.disappeared(this, "association_info");
    }
}
