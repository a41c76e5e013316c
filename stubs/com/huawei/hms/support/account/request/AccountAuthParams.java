// Stand-in for HUAWEI's account SDK: a plain replacement that lets the kit's HUAWEI sign-in run
// without the real service. Params name what a sign-in asks for.
package com.huawei.hms.support.account.request;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class AccountAuthParams {
    public static final AccountAuthParams DEFAULT_AUTH_REQUEST_PARAM =
            new AccountAuthParams(Collections.emptySet());

    private final Set<String> requested;

    AccountAuthParams(Set<String> requested) {
        this.requested = Collections.unmodifiableSet(new HashSet<>(requested));
    }

    public Set<String> getRequested() {
        return requested;
    }
}
