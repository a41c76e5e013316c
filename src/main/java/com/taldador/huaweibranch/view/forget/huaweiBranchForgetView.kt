/*
 * Runs one screen for three account flows chosen by the "index" extra: forgotten password ("1"),
 * password change ("2") and account binding ("3"). onCreate fills the title and account field for
 * the chosen flow, then wires the buttons to companion handlers. The get-code handler checks
 * network, configured URLs and the account, then calls sendVerificationCode; the OK handler also
 * checks the code and password, then calls submitForget. Both build a signed JSON body and post it
 * on a background thread to the URL for the current flow. The companion holds the live instance,
 * the get-code button and the countdown state, which outlive any single activity.
 */
package com.taldador.huaweibranch.view.forget

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import app.access.ActivityRegistry
import app.branch.BranchBaseActivity
import app.encoding.BranchUtils.getString
import app.encoding.BranchUtils.isNetworkAvailable
import app.encoding.BranchUtils.isValidAccount
import app.encoding.BranchUtils.isValidPassword
import app.encoding.BranchUtils.permanentSave
import app.encoding.BranchUtils.readReply
import app.encoding.BranchUtils.showToast
import app.encoding.BranchUtils.signParams
import app.forget.CountdownTask
import app.http.HttpClient
import app.settings.AppConfig
import com.taldador.huaweibranch.R
import com.taldador.huaweibranch.view.info.huaweiBranchUserInfoView
import org.json.JSONObject
import java.util.regex.Matcher
import java.util.regex.Pattern

@Suppress("DEPRECATION", "DEPRECATED_IDENTITY_EQUALS")
class huaweiBranchForgetView : BranchBaseActivity() {

    /**
     * Flow selector from the intent: "1", "2" or "3". Any other value leaves the title as laid out
     * and makes both post methods send to an empty URL.
     */
    var forgetType: String? = null
    /**
     * Read only in flow "1": it fills the account field, and the get-code handler saves it with
     * `!!`, so flow "1" needs this extra.
     */
    var email: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_huaweibranch_forget)
        // The companion handlers dereference instance with `!!`, so it has to be set here before
        // any button can be clicked.
        ActivityRegistry.lazyInstance.addActivity(this)
        instance = this
        activityName = "huaweiBranchForgetView"

        handler = Handler(Looper.getMainLooper())

        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        window.setGravity(Gravity.CENTER)

        // Throws if the intent has no extras at all.
        forgetType = intent.extras!!.getString("index")              // 1,2,3分别代表不同的下面三种窗口
        email =intent.extras!!.getString("email")

        var accountText=findViewById<EditText>(R.id.accountText)
        var verificationCode=findViewById<EditText>(R.id.VerificationCode)
        verificationCode.inputType = InputType.TYPE_CLASS_NUMBER
        var newPasswordText=findViewById<EditText>(R.id.newPasswordText)

        var titleText=findViewById<TextView>(R.id.titleText)
        // Flow "1" prefills from the email extra, flow "2" from the stored access account, and
        // flow "3" from the temporary email that the get-code handler saved in an earlier flow "3"
        // attempt.
        if(forgetType=="1"){
            titleText.text= instance!!.resources.getString(R.string.ForgetPassword)
            accountText.setText(email)
        }else if(forgetType=="2"){
            titleText.text= instance!!.resources.getString(R.string.changePasswordTitle)
            accountText.setText(instance!!.getSharedPreferences("file", MODE_PRIVATE).getString("huaweibranch_access_account", "").toString())
        }else if(forgetType=="3"){
            titleText.text= instance!!.resources.getString(R.string.bind)
            accountText.setText(instance!!.getSharedPreferences("file", MODE_PRIVATE).getString("huaweibranch_temporary_email", "").toString())
        }

        getButton = findViewById<Button>(R.id.getBtn)
        getButton!!.setOnClickListener { onGetCodeClick(accountText,this,it) }

        // counting and countdown live in the companion, so a reopened screen picks up a running
        // countdown: with countdown at 30 the button is disabled and reads "30S".
        if (counting) {
            getButton!!.isEnabled = false
            getButton!!.text = "${countdown}S"
        }

        var okButton=findViewById<Button>(R.id.okBtn)
        okButton.setOnClickListener { onOkClick(accountText,verificationCode,newPasswordText,this,it) }

        var backButton=findViewById<ImageView>(R.id.backBtn)
        backButton.setOnClickListener { onBackClick(this,it) }


    }

    /**
     * Sets counting before starting CountdownTask. SIGN is computed from the body first and added
     * afterwards, so the signature covers every field except itself. The post runs off the main
     * thread because Android forbids network I/O there.
     */
    fun sendVerificationCode(accountNumber: String) {

        //开始倒计时
        counting = true
        Thread(CountdownTask()).start()

        var json_obj = JSONObject()
        json_obj.put("CHANNEL_ID", mediaKey)
        json_obj.put("phone_md5_code", BranchBaseActivity.userId)
        json_obj.put("APPID", sourceKey)
        json_obj.put("PLATFORM_ID", channelKey)
        json_obj.put("account", accountNumber)
        val newSign: String? = signParams(json_obj)
        Log.d(activityName, "doGetVerificationCode newSign is ${newSign}")
        json_obj.put("SIGN", newSign)

        Thread {
            postVerificationCode(this, json_obj);
        }.start()

    }

    /**
     * Same signing order as sendVerificationCode, with the password and code added before signing
     * so that both are covered by SIGN.
     */
    fun submitForget(account:String,verificationCode:String,passwordText:String) {

        var json_obj = JSONObject()
        json_obj.put("CHANNEL_ID", mediaKey)
        json_obj.put("phone_md5_code", BranchBaseActivity.userId)
        json_obj.put("APPID", sourceKey)
        json_obj.put("PLATFORM_ID", channelKey)
        json_obj.put("account", account)
        json_obj.put("password", passwordText)
        json_obj.put("code", verificationCode)

        val newSign: String? = signParams(json_obj)
        Log.d(activityName, "doOkForget newSign is ${newSign}")
        json_obj.put("SIGN", newSign)

        Thread {
            postForgetRequest(this, json_obj)
        }.start()

    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the static reference so the companion no longer points at a destroyed activity.
        instance=null
    }

    companion object {
        var instance:huaweiBranchForgetView? = null
        var getButton: Button? = null
        /**
         * Countdown length in seconds; a successful submit resets it to 30.
         */
        var countdown: Int = 30
        var handler: Handler? = null
        var counting: Boolean = false
        /**
         * Checks run in this order: network, then all URLs configured, then the account format.
         * Each failed check returns before any flow-specific saving or sending.
         */
        fun onGetCodeClick(accountText:EditText,forgetView:huaweiBranchForgetView, view: View) {
            //实现发送验证码功能

            val account=accountText.text.toString()

            if (!isNetworkAvailable(instance!!)) {
                showToast(getString(instance!!, R.string.nonetwork))
                return
            }

            val config = AppConfig
            // All six URLs must be set, even though any one flow uses only two of them.
            if (config.getStateStore().forgetCodeUrl.isNullOrEmpty() || config.getStateStore().changePasswordCodeUrl.isNullOrEmpty() || config.getStateStore().bindCodeUrl.isNullOrEmpty() || config.getStateStore().forgetPasswordUrl.isNullOrEmpty() || config.getStateStore().changePasswordUrl.isNullOrEmpty() || config.getStateStore().bindAccountUrl.isNullOrEmpty()) {
                showToast(getString(instance!!, R.string.interfaceNameFailed))
                return
            }

            if(!isValidAccount(instance!!,account)){
                return
            }

            // Flow "1" saves the email extra rather than the typed text. Flow "2" refuses any
            // account other than the logged-in one. Flow "3" saves the typed account, so onCreate
            // can refill it later.
            if(forgetView.forgetType=="1"){
                //忘记密码
                permanentSave(instance!!,"huaweibranch_temporary_email",forgetView.email!!)
            }else if(forgetView.forgetType=="2"){
                //修改密码
                if(account!=config.getStateStore().account){
                    showToast(getString(instance!!, R.string.noagreementaccount))
                    return
                }
            }else if(forgetView.forgetType=="3"){
                //绑定账号
                permanentSave(instance!!,"huaweibranch_temporary_email",account)
                Log.e(
                    activityName,
                    "nAccount is ${account} huaweibranch_temporary_email is ${
                        permanentSave(
                            instance!!,"huaweibranch_temporary_email",account)}")
            }

            forgetView.sendVerificationCode(account)

        }

        /**
         * Checks the same preconditions as onGetCodeClick, then the flow "2" account match, a
         * non-empty code, digits only and the password rules. Only then does it submit.
         */
        fun onOkClick(accountText:EditText,verificationCode:EditText,passwordText:EditText,forgetView:huaweiBranchForgetView, view: View) {
            //实现忘记密码功能
            if (!isNetworkAvailable(instance!!)) {
                showToast(getString(instance!!, R.string.nonetwork))
                return
            }

            val config = AppConfig
            if (config.getStateStore().forgetCodeUrl.isNullOrEmpty() || config.getStateStore().changePasswordCodeUrl.isNullOrEmpty() || config.getStateStore().bindCodeUrl.isNullOrEmpty() || config.getStateStore().forgetPasswordUrl.isNullOrEmpty() || config.getStateStore().changePasswordUrl.isNullOrEmpty() || config.getStateStore().bindAccountUrl.isNullOrEmpty()) {
                showToast(getString(instance!!, R.string.interfaceNameFailed))
                return
            }

            val nAccount = accountText.text.toString()
            val code = verificationCode.text.toString()
            val password = passwordText.text.toString()

            if(!isValidAccount(instance!!,nAccount)){
                return
            }
            if(forgetView.forgetType=="2"){
                //修改密码
                if(nAccount!=config.getStateStore().account){
                    showToast(forgetView.resources.getString(R.string.noagreementaccount))
                    return
                }
            }
            // An empty code is only logged: no toast is shown and nothing is sent.
            if (code.isNullOrEmpty()) {
                Log.e("huaweiBranchUtils", "verificatCode code is null")
                return
            }
            // 使用正则表达式检查是否为数字组成验证码
            val pattern: Pattern = Pattern.compile("[0-9]*")
            val matcher: Matcher = pattern.matcher(code)
            if (!matcher.matches()) {
                showToast(instance!!.resources.getString(R.string.nonumcode))
                return
            }

            if (!isValidPassword(instance!!,password)){
                return
            }

            if(forgetView.forgetType=="2"){
                //修改密码
                if(accountText.text.toString()!=config.getStateStore().account){
                    showToast(getString(instance!!, R.string.noagreementaccount))
                    return
                }
            }

            //开始忘记密码请求
            forgetView.submitForget(nAccount,code,password)



        }

        /**
         * Closes the screen only while a live instance is registered.
         */
        fun onBackClick(forgetView:huaweiBranchForgetView, view: View) {
            if (instance != null) {
                forgetView.finish() // 关闭当前Activity
            }
        }

        /**
         * Picks the code-request URL for the flow and posts the signed body. If readReply yields
         * null the method ends silently; otherwise the server's "msg" is toasted.
         */
        fun postVerificationCode(forgetView:huaweiBranchForgetView,json_obj:JSONObject) {
            val config = AppConfig
            var urlStr:String = ""
            if(forgetView.forgetType=="1"){
                //忘记密码
                urlStr = config.getStateStore().forgetCodeUrl
            }else if(forgetView.forgetType=="2"){
                //修改密码
                urlStr = config.getStateStore().changePasswordCodeUrl
            }else if(forgetView.forgetType=="3"){
                //绑定账号
                urlStr = config.getStateStore().bindCodeUrl
            }

            Log.d(activityName, "doGetVerificationCode url is ${urlStr}")

            val result = HttpClient.post(urlStr, json_obj)
            Log.d(activityName, "doGetVerificationCode result is ${result}")
            val jsonObj = readReply(result) ?: return
            val msg: String = jsonObj.getString("msg")
            showToast(msg)

        }


        /**
         * Posts to the flow's submit URL. The reply's "code" field decides whether the success
         * steps below run.
         */
        fun postForgetRequest(forgetView:huaweiBranchForgetView,json_obj:JSONObject){
            val config = AppConfig
            var urlStr:String = ""
            if(forgetView.forgetType=="1"){
                //忘记密码
                urlStr = config.getStateStore().forgetPasswordUrl
            }else if(forgetView.forgetType=="2"){
                //修改密码
                urlStr = config.getStateStore().changePasswordUrl
            }else if(forgetView.forgetType=="3"){
                //绑定账号
                urlStr = config.getStateStore().bindAccountUrl
            }

            Log.d(activityName, "doOkForget url is ${urlStr}")

            val result = HttpClient.post(urlStr, json_obj)
            Log.d(activityName, "doOkForget result is ${result}")
            val jsonObj = readReply(result) ?: return
            val code: String = jsonObj.getString("code")
            // Success is only the string "200". It stops the countdown, resets it for the next
            // request and closes the user-info screen if one is open.
            if (code == "200") {
                counting = false
                countdown=30
                huaweiBranchUserInfoView.instance?.finish()

                // Clears the saved temporary email so the next forgot-password screen does not
                // prefill it.
                if(forgetView.forgetType=="1"){
                    //忘记密码
                    permanentSave(forgetView,"huaweibranch_temporary_email","")
                }
                // After binding, it switches login type to "2", takes the account from the reply
                // and clears the stored token. It then persists that account so flow "2" and
                // onCreate see it.
                if(forgetView.forgetType=="3"){
                    //绑定账号

                    permanentSave(forgetView,"huaweibranch_temporary_email","")
                    config.getStateStore().setLoginType("2")
                    config.getStateStore().setAccount(jsonObj.getString("account"))
                    permanentSave(forgetView,"huaweibranch_access_token","")
                    permanentSave(forgetView,"huaweibranch_access_account",config.getStateStore().account)
                }

                // Closes this screen on success; the toast below runs for both outcomes.
                forgetView.finish()
            }
            // Non-200 replies reach only this line, so the server's message is the sole feedback.
            val msg: String = jsonObj.getString("msg")
            showToast(msg)
        }

    }
}
