// Stand-in for Facebook's sign-in SDK (the login types): a plain replacement that lets the kit's
// Facebook login run without the real service. Login starts an activity for result with
// LOGIN_ACTION; the result comes back through CallbackManager.onActivityResult: RESULT_OK with a
// user id and a token is a success, RESULT_CANCELED a cancel, anything else an error.
package com.facebook.login

import android.app.Activity
import android.content.Intent
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.Profile

class LoginResult(val accessToken: AccessToken)

class LoginManager private constructor() {

    fun registerCallback(callbackManager: CallbackManager?, callback: FacebookCallback<LoginResult>) {
        (callbackManager as CallbackManager.Registry).callbacks[REQUEST_CODE] = { resultCode, data ->
            val userId = data?.getStringExtra(EXTRA_USER_ID)
            val token = data?.getStringExtra(EXTRA_TOKEN)
            if (resultCode == Activity.RESULT_OK && !userId.isNullOrEmpty() && !token.isNullOrEmpty()) {
                Profile.setCurrentProfile(Profile(userId))
                callback.onSuccess(LoginResult(AccessToken(token, userId)))
            } else if (resultCode == Activity.RESULT_CANCELED) {
                callback.onCancel()
            } else {
                callback.onError(FacebookException("Facebook login failed"))
            }
        }
    }

    fun logInWithReadPermissions(activity: Activity, permissions: Collection<String>) {
        val intent = Intent(LOGIN_ACTION).putStringArrayListExtra(EXTRA_PERMISSIONS, ArrayList(permissions))
        activity.startActivityForResult(intent, REQUEST_CODE)
    }

    fun logOut() {
        Profile.setCurrentProfile(null)
    }

    companion object {
        const val LOGIN_ACTION = "com.facebook.stub.LOGIN"
        const val REQUEST_CODE = 0xFB01
        const val EXTRA_PERMISSIONS = "permissions"
        const val EXTRA_USER_ID = "user_id"
        const val EXTRA_TOKEN = "token"
        private val instance = LoginManager()

        fun getInstance(): LoginManager = instance
    }
}
