/*
 * Shows a full-screen confirmation chosen by the "index" extra and sends the matching request when
 * its button is pressed. Type 1 posts to interfaceName1 and logs in as type "1". Type 2 disables
 * the button behind a DeleteCountdownTimer and, on success, clears the saved login and closes the
 * kit's screens. Type 3 sends the nickname from the "value" extra in Base64 and stores it locally.
 * Each request goes through sendTip, which signs the parameters, posts them on a new thread and
 * hands the reply to BranchUtils.onReply; the companion's instance points at this screen from
 * onCreate until onDestroy.
 */
package com.taldador.huaweibranch.view.tips

import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import app.access.ActivityRegistry
import app.branch.BranchBaseActivity
import app.encoding.BranchUtils
import app.encoding.ToastNotification
import app.http.HttpClient
import app.settings.AppConfig
import app.tips.DeleteCountdownTimer
import com.taldador.huaweibranch.R
import com.taldador.huaweibranch.view.modifynickname.huaweiBranchModifyNickName
import org.json.JSONObject

class huaweiBranchTipsView : BranchBaseActivity() {
    var tipType: String? = null
    var tipValue: String? = null
    /**
     * Read here only to build the button label, which shows "Delete(15S)" with the starting value.
     */
    var countdownSeconds: Long = 15
    var confirmButton: Button? = null
    var countDownTimer: DeleteCountdownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_huaweibranch_tips)
        // Registering makes this screen one of those BranchUtils.closeScreens finishes.
        ActivityRegistry.lazyInstance.addActivity(this)
        instance = this
        activityName = "huaweiBranchTipsView"
        // Starting the screen without extras throws here. A missing "index" leaves tipType null,
        // so no text is set and pressing the button sends nothing.
        val extras = intent.extras!!
        tipType = extras.getString("index")
        tipValue = extras.getString("value")
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        window.setGravity(Gravity.CENTER)
        confirmButton = findViewById<Button>(R.id.confirmBtn)
        confirmButton!!.setOnClickListener { v: View? ->
            if (BranchUtils.isNetworkAvailable(instance!!)) {
                if (tipType == "1") {
                    if (AppConfig.getInstance().interfaceName1.isEmpty()) {
                        ToastNotification.showToast(instance!!, BranchUtils.getString(instance!!,R.string.interfaceNameFailed),3)
                        return@setOnClickListener
                    }
                    // Type 1 sends only the four keys that sendTip adds, and a "200" reply is
                    // handled as a login.
                    sendTip(AppConfig.getInstance().interfaceName1, JSONObject()) {
                        BranchUtils.onLoginSuccess(it, "1")
                    }
                } else if (tipType == "2") {
                    if (AppConfig.getInstance().interfaceName2.isEmpty()) {
                        ToastNotification.showToast(instance!!, BranchUtils.getString(instance!!,R.string.interfaceNameFailed),3)
                        return@setOnClickListener
                    }
                    val store = AppConfig.getStateStore()
                    val params = JSONObject().put("user_id", store.userId).put("account", store.account)
                    sendTip(AppConfig.getInstance().interfaceName2, params) {
                        // Empty strings overwrite the saved token, account, login type and
                        // nickname, so no stored login remains.
                        BranchUtils.saveLogin("", "", "", "")
                        BranchUtils.closeScreens()
                    }
                } else if (tipType == "3") {
                    if (AppConfig.getInstance().interfaceName3.isEmpty()) {
                        ToastNotification.showToast(instance!!, BranchUtils.getString(instance!!,R.string.interfaceNameFailed),3)
                        return@setOnClickListener
                    }
                    // A missing "value" extra throws here, and an empty nickname makes
                    // base64Encode throw.
                    val nickName = tipValue!!
                    val params = JSONObject().put("user_id", AppConfig.getStateStore().userId)
                        .put("nickName", BranchUtils.base64Encode(nickName))
                    sendTip(AppConfig.getInstance().interfaceName3, params) {
                        // This callback runs on sendTip's worker thread: the store and preferences
                        // are updated there, while finishing both screens is moved to the UI
                        // thread.
                        AppConfig.getStateStore().nickName = nickName
                        BranchUtils.permanentSave(this, "huaweibranch_access_nickName", nickName)
                        BranchUtils.showToast(it.getString("msg"))
                        runOnUiThread {
                            // The nickname-editing screen is also closed when it is still open.
                            huaweiBranchModifyNickName.instance?.finish()
                            finish()
                        }
                    }
                }
            } else {
                ToastNotification.showToast(instance!!, BranchUtils.getString(instance!!,R.string.nonetwork),3)
            }
        }
        val showText = findViewById<TextView>(R.id.showText)
        if (tipType == "1") {
            showText.text = instance!!.resources.getString(R.string.tips1)
        } else if (tipType == "2") {
            showText.text = instance!!.resources.getString(R.string.tips2)
            // The button starts disabled at half opacity with the countdown label, and the timer
            // is started right after.
            confirmButton!!.isEnabled = false
            confirmButton!!.alpha = 0.5f
            confirmButton!!.text = "Delete(${countdownSeconds}S)"
            countDownTimer = DeleteCountdownTimer(this)
            countDownTimer!!.start()
        } else if (tipType == "3") {
            showText.text = instance!!.resources.getString(R.string.tips3) + " " + tipValue
        }

        val backBtn = findViewById<ImageView>(R.id.backBtn)
        backBtn.setOnClickListener { v: View? -> finish() }
    }

    /**
     * Adds the four keys to params, signs them and posts them to url on a thread, whose reply goes
     * to BranchUtils.onReply.
     */
    fun sendTip(url: String, params: JSONObject, onSuccess: (JSONObject) -> Unit) {
        // The four keys are added before signing, so they are covered by the signature, while SIGN
        // itself is added afterwards and left out of it. The caller's params object is changed in
        // place.
        params.put("CHANNEL_ID", mediaKey)
        params.put("phone_md5_code", BranchBaseActivity.userId)
        params.put("APPID", sourceKey)
        params.put("PLATFORM_ID", channelKey)
        val newSign = BranchUtils.signParams(params)
        Log.d(activityName, "tips $tipType newSign is $newSign")
        params.put("SIGN", newSign)
        // The post runs off the UI thread, so neither the request nor onSuccess blocks the screen,
        // and callbacks that touch views must switch back to the UI thread themselves.
        Thread {
            val result = HttpClient.post(url, params)
            Log.d(activityName, "tips $tipType result is $result")
            BranchUtils.onReply(result, onSuccess)
        }.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        tipType = null
        confirmButton = null
        // Cancelling the timer and clearing instance drop the references to this finished screen.
        if (countDownTimer != null) {
            countDownTimer!!.cancel()
            countDownTimer = null
        }
        instance = null
    }

    companion object {
        var instance: huaweiBranchTipsView? = null
    }
}
