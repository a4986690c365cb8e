// Stand-in for the Huawei HMS SDK (not served by any registry).
package com.huawei.hms.support.hwid;

import com.huawei.hms.support.api.entity.auth.Scope;

public class HuaweiIdAuthAPIManager {
    public static final Scope HUAWEIID_BASE_SCOPE = new Scope("base_profile");
}
