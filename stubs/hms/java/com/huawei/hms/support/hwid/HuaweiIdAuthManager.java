// Stand-in for the Huawei HMS SDK (not served by any registry): no account is signed in until a
// sign-in answers. The sign-in intent goes to HMS Core (com.huawei.hwid) with the requested scope
// URIs in the string-list extra "scopes"; the host's answer carries the granted ones the same way,
// and that account stays signed in until the health consents are cancelled.
package com.huawei.hms.support.hwid;

import android.app.Activity;
import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.support.api.entity.auth.Scope;
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParams;
import com.huawei.hms.support.hwid.result.AuthHuaweiId;
import com.huawei.hms.support.hwid.service.HuaweiIdAuthService;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class HuaweiIdAuthManager {
    private static final String SCOPES = "scopes";
    private static volatile AuthHuaweiId signedIn;

    public static HuaweiIdAuthService getService(Activity activity, HuaweiIdAuthParams params) {
        ArrayList<String> requested = new ArrayList<>();
        for (Scope scope : params.getScopes()) requested.add(scope.getScopeUri());
        return () -> new Intent("com.huawei.hms.account.SIGN_IN")
                .setPackage("com.huawei.hwid")
                .putStringArrayListExtra(SCOPES, requested);
    }

    public static Task<AuthHuaweiId> parseAuthResultFromIntent(Intent data) {
        List<String> granted = data == null ? null : data.getStringArrayListExtra(SCOPES);
        if (granted == null) {
            return new Task<>(null, new IllegalStateException("HUAWEI ID 登录未返回授权结果"));
        }
        Set<Scope> scopes = new LinkedHashSet<>();
        for (String uri : granted) scopes.add(new Scope(uri));
        signedIn = new AuthHuaweiId(scopes);
        return new Task<>(signedIn, null);
    }

    public static AuthHuaweiId getAuthResult() {
        return signedIn;
    }

    public static void signOut() {
        signedIn = null;
    }
}
