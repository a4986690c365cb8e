// Stand-in for the Huawei HMS SDK (not served by any registry): a signed-in account and the scopes
// it granted.
package com.huawei.hms.support.hwid.result;

import com.huawei.hms.support.api.entity.auth.Scope;

import java.util.Set;

public class AuthHuaweiId {
    private final Set<Scope> scopes;

    public AuthHuaweiId(Set<Scope> scopes) {
        this.scopes = scopes;
    }

    public Set<Scope> getAuthorizedScopes() {
        return scopes;
    }
}
