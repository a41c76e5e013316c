/*
 * Turns the Facebook login outcome into kit actions. A success becomes a JSON request built from
 * the four keys in BranchBaseActivity's companion plus the Facebook user id and token, handed to
 * the login screen class to send. A cancel is only logged, and an error is logged and shown as a
 * toast.
 */
package app.facebook

import android.util.Log
import app.branch.BranchBaseActivity
import app.encoding.BranchUtils
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginResult
import com.taldador.huaweibranch.R
import com.taldador.huaweibranch.view.login.huaweiBranchLoginView
import org.json.JSONObject

/**
 * Receives the Facebook login result. Success sends the four keys with the Facebook id and token
 * to the account server through the login screen.
 */
class FacebookLoginCallback(private val loginView: huaweiBranchLoginView) : FacebookCallback<LoginResult> {

    override fun onSuccess(result: LoginResult) {
        val jsonObject = JSONObject()
        // The JSON field names differ from the property names: mediaKey goes out as CHANNEL_ID,
        // userId as phone_md5_code, sourceKey as APPID and channelKey as PLATFORM_ID.
        jsonObject.put("CHANNEL_ID", BranchBaseActivity.mediaKey)
        jsonObject.put("phone_md5_code", BranchBaseActivity.userId)
        jsonObject.put("APPID", BranchBaseActivity.sourceKey)
        jsonObject.put("PLATFORM_ID", BranchBaseActivity.channelKey)
        jsonObject.put("facebook_id", result.accessToken.userId)
        jsonObject.put("access_token", result.accessToken.token)
        huaweiBranchLoginView.postFacebookAccount(jsonObject)
    }

    override fun onCancel() {
        Log.e(BranchBaseActivity.activityName, "facebook login cancelled")
    }

    override fun onError(error: FacebookException) {
        Log.e(BranchBaseActivity.activityName, "facebook login failed: $error")
        BranchUtils.showToast(BranchUtils.getString(loginView, R.string.facebookloginFailed))
    }
}
