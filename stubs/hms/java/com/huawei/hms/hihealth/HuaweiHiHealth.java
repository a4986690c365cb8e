// Stand-in for the Huawei HMS SDK (not served by any registry): the health cloud's controllers.
package com.huawei.hms.hihealth;

import android.content.Context;

import com.huawei.hms.support.hwid.result.AuthHuaweiId;

public class HuaweiHiHealth {
    public static DataController getDataController(Context context, AuthHuaweiId account) {
        return new DataController();
    }

    public static ConsentsController getConsentsController(Context context, AuthHuaweiId account) {
        return new ConsentsController();
    }
}
