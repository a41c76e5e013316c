// Stand-in for HUAWEI's account SDK: a plain replacement that lets the kit's HUAWEI sign-in run
// without the real service.
package com.huawei.hms.support.account;

import android.content.Intent;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.support.account.result.AuthAccount;

public final class AccountAuthService {
    public Intent getSignInIntent() {
        return new Intent(AccountAuthManager.SIGN_IN_ACTION);
    }

    public Task<AuthAccount> silentSignIn() {
        AuthAccount account = AccountAuthManager.signedIn;
        if (account == null) {
            return Task.failure(new ApiException(AccountAuthManager.STATUS_NOT_SIGNED_IN, "not signed in"));
        }
        return Task.success(account);
    }

    public Task<Void> signOut() {
        AccountAuthManager.signedIn = null;
        return Task.success(null);
    }
}
