// Stand-in for HUAWEI's account SDK: a plain replacement that lets the kit's HUAWEI sign-in run
// without the real service. Builds AccountAuthParams from a base set.
package com.huawei.hms.support.account.request;

import java.util.HashSet;
import java.util.Set;

public final class AccountAuthParamsHelper {
    private final Set<String> requested;

    public AccountAuthParamsHelper(AccountAuthParams base) {
        requested = new HashSet<>(base.getRequested());
    }

    public AccountAuthParamsHelper setProfile() {
        requested.add("profile");
        return this;
    }

    public AccountAuthParamsHelper setAuthorizationCode() {
        requested.add("authorizationCode");
        return this;
    }

    public AccountAuthParamsHelper setIdToken() {
        requested.add("idToken");
        return this;
    }

    public AccountAuthParamsHelper setAccessToken() {
        requested.add("accessToken");
        return this;
    }

    public AccountAuthParams createParams() {
        return new AccountAuthParams(requested);
    }
}
