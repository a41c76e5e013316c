// Stand-in for HUAWEI's account SDK: a plain replacement that lets the kit's HUAWEI sign-in run
// without the real service. The sign-in activity is started with the service's sign-in
// intent; its result intent carries EXTRA_DISPLAY_NAME and EXTRA_AUTHORIZATION_CODE. A parsed
// account is remembered for silent sign-in until a sign-out.
package com.huawei.hms.support.account;

import android.content.Context;
import android.content.Intent;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.support.account.request.AccountAuthParams;
import com.huawei.hms.support.account.result.AuthAccount;

public final class AccountAuthManager {
    public static final String SIGN_IN_ACTION = "com.huawei.hms.stub.SIGN_IN";
    public static final String EXTRA_DISPLAY_NAME = "displayName";
    public static final String EXTRA_AUTHORIZATION_CODE = "authorizationCode";
    public static final int STATUS_SIGN_IN_FAILED = 1;
    public static final int STATUS_NOT_SIGNED_IN = 2;

    static AuthAccount signedIn;

    private AccountAuthManager() {
    }

    public static AccountAuthService getService(Context context, AccountAuthParams params) {
        return new AccountAuthService();
    }

    public static Task<AuthAccount> parseAuthResultFromIntent(Intent data) {
        String displayName = data == null ? null : data.getStringExtra(EXTRA_DISPLAY_NAME);
        String code = data == null ? null : data.getStringExtra(EXTRA_AUTHORIZATION_CODE);
        if (displayName == null || displayName.isEmpty() || code == null || code.isEmpty()) {
            return Task.failure(new ApiException(STATUS_SIGN_IN_FAILED, "sign-in failed"));
        }
        signedIn = new AuthAccount(displayName, code);
        return Task.success(signedIn);
    }
}
