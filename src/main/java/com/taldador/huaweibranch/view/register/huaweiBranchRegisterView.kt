/*
 * Shows a full-window sign-up form and, when the register button passes its checks, sends the
 * account and password to the configured URL on a background thread. The click handler checks in
 * order: network availability, a non-empty configured URL, a non-empty account, an email-shaped
 * account, the two passwords, and their equality, and it shows one toast for the first check that
 * fails. doRegister builds and signs the request body. registerInterface posts it and either hands
 * the raw reply to BranchUtils.onRegisterSuccess or toasts the server's msg. The companion's
 * instance tracks the live activity from onCreate until onDestroy.
 */
package com.taldador.huaweibranch.view.register

import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import app.access.ActivityRegistry
import app.branch.BranchBaseActivity
import app.encoding.BranchUtils
import app.http.HttpClient
import app.login.SharedState
import app.settings.AppConfig
import com.taldador.huaweibranch.R
import org.json.JSONObject
import java.util.regex.Pattern

class huaweiBranchRegisterView: BranchBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_huaweibranch_register)
        ActivityRegistry.lazyInstance.addActivity(this)
        // The click handler checks the network and reads strings through instance!!, so this must
        // run before any click.
        instance = this
        activityName = "huaweiBranchRegisterView"
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        window?.setGravity(Gravity.CENTER)
        val accountText:EditText = findViewById(R.id.accountText)
        val passwordText1:EditText = findViewById(R.id.passwordText1)
        val passwordText2:EditText = findViewById(R.id.passwordText2)
        val registerBtn:Button = findViewById(R.id.registerBtn)
        registerBtn.setOnClickListener{
            if(BranchUtils.isNetworkAvailable(instance!!)){
                // An empty configured URL stops here with interfaceNameFailed, before any field is
                // read.
                if(AppConfig.getConfig().getUrl().length != 0){
                    val account:String = accountText.text.toString()
                    val password1:String = passwordText1.text.toString()
                    val password2:String = passwordText2.text.toString()
                    if (account.length != 0) {
                        // Accepts optional surrounding whitespace, a local part of word characters
                        // with optional dot or hyphen segments, an @, domain labels joined by - or
                        // ., and a final dot plus letters. A value whose domain has no dot, or
                        // ends in digits, fails. The surrounding whitespace is allowed but not
                        // stripped, so account reaches doRegister with it.
                        val ptr = "^\\s*\\w+(?:\\.{0,1}[\\w-]+)*@[a-zA-Z0-9]+(?:[-.][a-zA-Z0-9]+)*\\.[a-zA-Z]+\\s*$"
                        val pattern = Pattern.compile(ptr)
                        val matcher = pattern.matcher(account)
                        if (matcher.matches()) {
                            // Stop only when neither password passes validation
                            if(!BranchUtils.isValidPassword(instance!!, password1)){
                                if(!BranchUtils.isValidPassword(instance!!, password2)){
                                    return@setOnClickListener
                                }
                            }
                            // When exactly one password passed validation the two strings differ,
                            // so this check shows the mismatch toast rather than registering.
                            if(password1 == password2){
                                doRegister(account, password1)
                            }else{
                                val noagreementpassword:String = BranchUtils.getString(instance!!, R.string.noagreementpassword)
                                BranchUtils.showToast(noagreementpassword)
                            }
                        } else {
                            val mustemail:String = BranchUtils.getString(instance!!, R.string.mustemail)
                            BranchUtils.showToast(mustemail)
                        }
                    }else{
                        // Reached only for an empty account; a whitespace-only one goes on to the
                        // pattern check and fails there with the same toast.
                        Log.e("huaweiBranchUtils", "isEmail str is null")
                        val mustemail:String = BranchUtils.getString(instance!!, R.string.mustemail)
                        BranchUtils.showToast(mustemail)
                    }
                }else{
                    val interfaceNameFailed:String = BranchUtils.getString(instance!!, R.string.interfaceNameFailed)
                    BranchUtils.showToast(interfaceNameFailed)
                }
            }else{
                val nonetwork:String = BranchUtils.getString(instance!!, R.string.nonetwork)
                BranchUtils.showToast(nonetwork)
            }
        }

        val backBtn:ImageView = findViewById(R.id.backBtn)
        backBtn.setOnClickListener{
            finish()
        }
    }

    companion object{
        var instance:huaweiBranchRegisterView? = null

        /**
         * Called on the main thread from the click handler and returns as soon as the worker
         * thread is started; the reply is handled in registerInterface.
         */
        fun doRegister(account:String, password:String){
            val params = JSONObject()
            params.put("CHANNEL_ID", mediaKey)
            params.put("phone_md5_code", userId)
            params.put("APPID", sourceKey)
            params.put("PLATFORM_ID", channelKey)
            params.put("account", account)
            params.put("password", password)
            val newSign = BranchUtils.signParams(params)
            Log.d(activityName, "doRegister newSign is ${newSign}")
            // SIGN is added only after signParams has run, so it is not among the fields present
            // when the signature is made.
            params.put("SIGN", newSign)
            // The request runs off the main thread
            Thread{
                registerInterface(params)
            }.start()
        }

        /**
         * Runs on the background thread started in doRegister, so the toast and onRegisterSuccess
         * calls come from that thread. An empty or unreadable reply shows registerFailed, also when
         * this screen has closed meanwhile. A numeric 200 also passes, because getString returns
         * it as "200".
         */
        fun registerInterface(params: JSONObject) {
            val registerUrl = AppConfig.getConfig().getUrl()
            Log.d(activityName, "doRegister url is ${registerUrl}")
            val result = HttpClient.post(registerUrl, params)
            Log.d(activityName, "doRegister result is ${result}")
            val root = BranchUtils.readReply(result)
            if (root != null) {
                val code: String = root.getString("code")
                // Any other code, such as "500", sends the server's own msg text to the toast.
                if (code == "200") {
                    BranchUtils.onRegisterSuccess(result)
                } else {
                    val msg = root.getString("msg")
                    BranchUtils.showToast(msg)
                }
            } else {
                // With no appContext the elvis operator returns from registerInterface and no
                // toast is shown.
                BranchUtils.showToast(SharedState.appContext?.getString(R.string.registerFailed) ?: return)
            }
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Cleared so the companion does not keep a destroyed activity reachable.
        instance = null
    }
}
