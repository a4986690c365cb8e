// Stand-in for the Huawei HMS SDK (not served by any registry).
package com.huawei.hms.support.hwid.service;

import android.content.Intent;

public interface HuaweiIdAuthService {
    Intent getSignInIntent();
}
