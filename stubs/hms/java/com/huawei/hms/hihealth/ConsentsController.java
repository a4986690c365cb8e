// Stand-in for the Huawei HMS SDK (not served by any registry): cancelling the authorization
// signs the account out, so its scopes are gone; no app names are known to it.
package com.huawei.hms.hihealth;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.support.hwid.HuaweiIdAuthManager;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ConsentsController {
    public Task<Void> cancelAuthorization(boolean deleteData) {
        HuaweiIdAuthManager.signOut();
        return new Task<>(null, null);
    }

    public Task<Map<String, String>> queryAppNameByPkgNames(List<String> packageNames) {
        return new Task<>(Collections.emptyMap(), null);
    }
}
