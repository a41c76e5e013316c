/*
 * Runs the login screen, which either shows an account form with social sign-in buttons (launch
 * type 1) or a spinner that replays the saved login method (type 2). Click handlers live in the
 * companion object and reach the screen through the static current, which onCreate sets and
 * onDestroy clears. The ID, auto and Huawei paths each build a JSON body with the same four
 * channel fields plus their own credentials, sign it with BranchUtils.signParams, and post it from
 * a new thread. Each post hands its reply to BranchUtils.onReply with a callback that calls
 * onLoginSuccess with a login type code. Huawei sign-in results come back through onActivityResult
 * under signInRequestCode, and Facebook results go to callbackManager.
 */
package com.taldador.huaweibranch.view.login

import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.facebook.CallbackManager
import com.facebook.Profile
import com.facebook.login.LoginManager
import com.huawei.hmf.tasks.Task
import com.huawei.hms.common.ApiException
import com.huawei.hms.support.account.AccountAuthManager
import com.huawei.hms.support.account.request.AccountAuthParams
import com.huawei.hms.support.account.request.AccountAuthParamsHelper
import com.huawei.hms.support.account.result.AuthAccount
import com.taldador.huaweibranch.R
import com.taldador.huaweibranch.view.forget.huaweiBranchForgetView
import com.taldador.huaweibranch.view.register.huaweiBranchRegisterView
import com.taldador.huaweibranch.view.tips.huaweiBranchTipsView

import app.encoding.BranchUtils
import app.branch.BranchBaseActivity
import app.facebook.FacebookLoginCallback
import app.settings.AppConfig
import app.access.ActivityRegistry
import app.http.HttpClient
import app.login.SharedState

import org.json.JSONObject

/**
 * Activity that owns the login widgets; its companion holds the handlers and request senders,
 * which work on whichever instance is passed in or stored in current.
 */
class huaweiBranchLoginView : app.branch.BranchBaseActivity() {

    /**
     * 给登录界面传进来的参数，1为普通登录，2为自动登录
     */
    var loginType: Int = 0

    /**
     * Widgets of the account form, shown by state 1 and hidden by state 2 of applyLoginState.
     */
    var loginBackground: ImageView? = null
    var titleText: TextView? = null
    var accountInput: EditText? = null
    var passwordInput: EditText? = null
    var createAccountText: TextView? = null
    var forgetPasswordText: TextView? = null
    var loginSubmitButton: Button? = null
    var tipIcon: ImageView? = null


    /**
     * Row of social buttons. applyLoginState shows none of these in state 1; showSocialButtons
     * makes the chosen ones visible and spaces them across buttonsLayout.
     */
    var buttonsLayout: LinearLayout? = null
    var guestLoginButton: ImageView? = null
    var facebookButton: ImageView? = null
    var huaweiButton: ImageView? = null


    /**
     * Widgets of the auto-login overlay, shown by state 2 and hidden by state 1.
     */
    var autoLoginTitle: ImageView? = null
    var nickNameText: TextView? = null
    var closeButton: ImageView? = null
    var loadingTexture: ImageView? = null
    var loginToastText: TextView? = null

    /**
     * Request code for the Huawei sign-in intent; onActivityResult uses it to tell Huawei results
     * apart from the ones it forwards to callbackManager.
     */
    val signInRequestCode = 100
    var callbackManager: CallbackManager? = null

    companion object {

        /**
         * Screen instance the companion handlers use as their Context. It is null before onCreate
         * and after onDestroy, and the many current!! calls throw in that window.
         */
        var current: huaweiBranchLoginView? = null


        /**
         * Makes the first length buttons visible and sets their x so that they sit at evenly
         * spaced points across buttonsLayout. The width is divided as an Int before the float
         * offset is taken off. Example: width 900 and length 3 give 900/4 = 225, so x is 170, 395
         * and 620. A length of 0 gives an empty range, so nothing changes. Before layout, width is
         * 0 and every x is -55.
         */
        fun animateButtonsIn(length: Int, btns: ArrayList<*>, thisView: huaweiBranchLoginView) {
            for (i in 1..length) {
                val btn = btns[i - 1] as ImageView
                btn.visibility = View.VISIBLE
                val layout = thisView.buttonsLayout!!
                val x = (layout.width / (length + 1)) * i - 40 - 15f;
                Log.e(BranchBaseActivity.activityName,
                    "linearLayout.width is ${thisView.buttonsLayout!!.width} linearLayout.height is ${thisView.buttonsLayout!!.height} btn.width is ${btn.width} x is ${(layout.width / (length + 1)) * i - 40 - 15f}");

                btn.setX(x);

                if (i == length) {
                    return;
                }
            }
        }

        /**
         * A Facebook profile that is already signed in is logged out first, so the login below
         * starts with no profile.
         */
        fun onFacebookClick(view: huaweiBranchLoginView, event: View) {
            if (Profile.getCurrentProfile() != null) {
                LoginManager.getInstance().logOut()
            }
            loginWithFacebook()

        }

        /**
         * Handles the account form's submit button. It stops with a toast when there is no network
         * or no ID login URL is configured. Otherwise it validates the input, builds and signs the
         * body, and posts it from a new thread.
         */
        fun onSubmitClick(thisView: huaweiBranchLoginView, v: View) {
            if (!BranchUtils.isNetworkAvailable(current!!)) {
                BranchUtils.showToast(BranchUtils.getString(current!!, R.string.nonetwork))
                return
            }
            val url = AppConfig.getStateStore().idLoginUrl
            if (url.isNullOrEmpty()) {
                BranchUtils.showToast(BranchUtils.getString(current!!, R.string.interfaceNameFailed))
                return
            }

            val accountString = thisView.accountInput!!.text.toString()
            val passwordString = thisView.passwordInput!!.text.toString()

            // Returns at the first of the account and password checks that fails, which shows its
            // toast.
            if (!BranchUtils.isValidAccount(current!!, accountString) ||
                !BranchUtils.isValidPassword(
                    current!!,
                    passwordString
                )
            ) {
                return
            }

            var jsonObject = JSONObject();
            jsonObject.put("CHANNEL_ID", BranchBaseActivity.mediaKey)
            jsonObject.put("phone_md5_code", BranchBaseActivity.userId)
            jsonObject.put("APPID", BranchBaseActivity.sourceKey)
            jsonObject.put("PLATFORM_ID", BranchBaseActivity.channelKey)
            jsonObject.put("account", accountString)
            jsonObject.put("password", passwordString)
            // SIGN is put only after signParams has read the object, so the signature is taken
            // over the six fields above and not over itself.
            val newSing = BranchUtils.signParams(jsonObject)

            Log.d(BranchBaseActivity.activityName, "doIDLogin newSign is $newSing")
            jsonObject.put("SIGN", newSing)
            // The post runs on its own thread, so the click handler returns to the UI thread at
            // once.
            Thread {
                postIdLogin(jsonObject)
            }.start()
        }

        /**
         * Runs on a worker thread. It posts the signed ID login body and reports success with
         * login type "2".
         */
        fun postIdLogin(jsonObject: JSONObject) {
            val url = AppConfig.getStateStore().idLoginUrl
            Log.d(BranchBaseActivity.activityName, "doIDLogin url is $url")
            val result = HttpClient.post(url, jsonObject)
            Log.d(BranchBaseActivity.activityName, "doIDLogin result is $result")
            BranchUtils.onReply(result) { BranchUtils.onLoginSuccess(it, "2") }
        }

        /**
         * Opens the forget-password screen with index "1" and prefills the email with whatever is
         * typed in the account field, even if that is empty.
         */
        fun onForgetClick(view: huaweiBranchLoginView, event: View) {

            val intent = Intent(current, huaweiBranchForgetView::class.java)
            val bundle = Bundle()
            bundle.putString("index", "1")   //"1"表示跳转页面是忘记密码
            bundle.putString("email", view.accountInput!!.text.toString())
            intent.putExtras(bundle)
            view.startActivity(intent)
        }

        /**
         * Guest login does not post anything here; it opens the tips screen with index "1" and an
         * empty value.
         */
        fun onGuestClick(view: huaweiBranchLoginView, event: View) {
            val bundle = Bundle()
            bundle.putString("index", "1") //1表示是普通登录游客登录
            bundle.putString("value", "")
            val intent = Intent(current, huaweiBranchTipsView::class.java)
            intent.putExtras(bundle)
            current!!.startActivity(intent)
        }

        fun onRegisterClick(view: huaweiBranchLoginView, event: View) {
            view.startActivity(Intent(current, huaweiBranchRegisterView::class.java))
        }

        /**
         * Leaves the auto-login overlay: it switches back to the form, then shows the social
         * buttons again, because state 2 hid them and state 1 does not restore them.
         */
        fun onCloseClick(view: huaweiBranchLoginView, event: View) {
            view.setLoginState(1)
            val store = AppConfig.getStateStore()
            view.showSocialButtons(store.isShowFacebook, store.isShowHuawei, store.isShowTour)
        }

        /**
         * Interactive Huawei sign-in that asks for the profile and an authorization code.
         * signOutHuawei only starts an asynchronous sign-out, and the sign-in intent is launched
         * without waiting for it. The result arrives in onActivityResult under signInRequestCode.
         * A null service passes a null intent.
         */
        fun onHuaweiClick(view: huaweiBranchLoginView, event: View) {
            view.signOutHuawei()
            val signInHuaweiNetGetCodeParams =
                AccountAuthParamsHelper(AccountAuthParams.DEFAULT_AUTH_REQUEST_PARAM)
                    .setProfile()
                    .setAuthorizationCode()
                    .createParams()

            val service = AccountAuthManager.getService(current, signInHuaweiNetGetCodeParams)
            view.startActivityForResult(
                service?.signInIntent,
                view.signInRequestCode
            )
        }

        public fun onSignOutSuccess(aVoid: Void?) {
            Log.e(BranchBaseActivity.activityName, "signOut Success")
        }

        /**
         * Switches between the form (1) and the auto-login overlay (2); any other state changes
         * nothing. It touches the views directly, so it must run on the UI thread, which
         * setLoginState ensures.
         */
        fun applyLoginState(state: Int, thisView: huaweiBranchLoginView) {
            when (state) {
                /* 显现未登录页面 */
                1 -> {
                    thisView.loginBackground!!.visibility = View.VISIBLE
                    thisView.titleText!!.visibility = View.VISIBLE
                    thisView.accountInput!!.visibility = View.VISIBLE
                    thisView.passwordInput!!.visibility = View.VISIBLE
                    thisView.createAccountText!!.visibility = View.VISIBLE
                    thisView.forgetPasswordText!!.visibility = View.VISIBLE
                    thisView.loginSubmitButton!!.visibility = View.VISIBLE
                    thisView.tipIcon!!.visibility = View.VISIBLE

                    thisView.autoLoginTitle!!.visibility = View.INVISIBLE
                    thisView.nickNameText!!.visibility = View.INVISIBLE
                    thisView.closeButton!!.visibility = View.INVISIBLE
                    thisView.loadingTexture!!.visibility = View.INVISIBLE
                    // The spinner's rotation is cleared here, so the spinner is no longer animated
                    // once the form is back.
                    thisView.loadingTexture!!.clearAnimation()
                    thisView.loginToastText!!.visibility = View.INVISIBLE

                }
                /* 显现自动登录页面 */
                2 -> {
                    thisView.loginBackground!!.visibility = View.INVISIBLE
                    thisView.titleText!!.visibility = View.INVISIBLE
                    thisView.accountInput!!.visibility = View.INVISIBLE
                    thisView.passwordInput!!.visibility = View.INVISIBLE
                    thisView.createAccountText!!.visibility = View.INVISIBLE
                    thisView.forgetPasswordText!!.visibility = View.INVISIBLE
                    thisView.loginSubmitButton!!.visibility = View.INVISIBLE
                    thisView.tipIcon!!.visibility = View.INVISIBLE

                    thisView.huaweiButton!!.visibility = View.INVISIBLE

                    thisView.facebookButton!!.visibility = View.INVISIBLE

                    thisView.guestLoginButton!!.visibility = View.INVISIBLE

                    thisView.autoLoginTitle!!.visibility = View.VISIBLE
                    thisView.closeButton!!.visibility = View.VISIBLE
                    thisView.loadingTexture!!.visibility = View.VISIBLE
                    thisView.loginToastText!!.visibility = View.VISIBLE


                    val accessNickName = "huaweibranch_access_nickName"
                    // This is the same "file" store that autoLogin and onCreate read.
                    val preNickName = current!!.getSharedPreferences("file", MODE_PRIVATE)
                    var nickName =
                        preNickName.getString(accessNickName, "").toString()
                    // With no saved nickname, nickNameText keeps whatever visibility and text it
                    // already had.
                    if (nickName.isNotEmpty()) {
                        thisView.nickNameText!!.visibility = View.VISIBLE
                        thisView.nickNameText!!.text = nickName
                    }
                }
            }
        }

        public fun onSignOutFailure(e: Exception?) {
            Log.e(BranchBaseActivity.activityName, "signOut fail")

        }

        /**
         * The account is read from the task rather than from result; both refer to the silent
         * sign-in's outcome.
         */
        fun onSilentSignInSuccess(
            thisView: huaweiBranchLoginView,
            task: Task<AuthAccount>,
            result: AuthAccount
        ) {
            Log.e(BranchBaseActivity.activityName, "silentSignIn success")
            val returnResult = task.getResult()
            handleHuaweiAccount(returnResult)
        }

        /**
         * Only an ApiException falls back to the interactive sign-in with an authorization code.
         * Any other failure does nothing, so the spinner keeps turning.
         */
        fun onSilentSignInFailure(
            thisView: huaweiBranchLoginView,
            e: Exception
        ) {
            if (e is ApiException) {
                //登录失败
                val signInHuaweiNetGetCodeParams =
                    AccountAuthParamsHelper(AccountAuthParams.DEFAULT_AUTH_REQUEST_PARAM)
                        .setProfile()
                        .setAuthorizationCode()
                        .createParams()

                val service = AccountAuthManager.getService(current, signInHuaweiNetGetCodeParams)
                thisView.startActivityForResult(
                    service?.signInIntent,
                    thisView.signInRequestCode
                )
            }

        }

        /**
         * Runs on a worker thread. A reply whose code is not "200" drops back to the form, and the
         * reply still goes to onReply afterwards. The login type handed on is the one saved in
         * preferences, so a guest auto-login reports "1" and an ID one "2".
         */
        fun sendAutoLogin(jsonObject: JSONObject, thisView: huaweiBranchLoginView) {
            val url = AppConfig.getStateStore().autoLoginUrl
            Log.d(BranchBaseActivity.activityName, "gotoAutoLogin url is $url")
            val result = HttpClient.post(url, jsonObject)
            Log.d(BranchBaseActivity.activityName, "gotoAutoLogin result is $result")
            // An empty or unreadable response returns without changing state, so the spinner keeps
            // showing.
            val reply = BranchUtils.readReply(result) ?: return
            val code = reply.getString("code")
            if (code != "200") {
                thisView.setLoginState(1)
            }
            val savedType = thisView.getSharedPreferences("file", MODE_PRIVATE)
                .getString("huaweibranch_access_logintype", "").toString()
            BranchUtils.onReply(result) { BranchUtils.onLoginSuccess(it, savedType) }
        }

        /**
         * Runs on a worker thread. An empty reply shows the Huawei failure toast and stops. When
         * appContext is null, the elvis return skips the toast as well, and any other reply
         * reports success as type "6".
         */
        fun postHuaweiLogin(jsonObject: JSONObject) {
            val url = AppConfig.getStateStore().huaweiLoginUrl
            Log.d(BranchBaseActivity.activityName, "tellToHttpAboutHuawei url is $url")
            val result = HttpClient.post(url, jsonObject)
            Log.d(BranchBaseActivity.activityName, "tellToHttpAboutHuawei result is $result")
            if (result.isEmpty()) {
                BranchUtils.showToast(SharedState.appContext?.getString(R.string.huaweiloginFailed) ?: return)
                return
            }
            BranchUtils.onReply(result) { BranchUtils.onLoginSuccess(it, "6") }
        }

        /**
         * Runs on a worker thread. It works like postHuaweiLogin but with the Facebook URL, the
         * Facebook failure toast and type "4".
         */
        fun postFacebookLogin(jsonObject: JSONObject) {
            val url = AppConfig.getStateStore().facebookLoginUrl
            Log.d(BranchBaseActivity.activityName, "faceBookLoginCallback url is $url")
            val result = HttpClient.post(url, jsonObject)
            Log.d(BranchBaseActivity.activityName, "faceBookLoginCallback result is $result")
            if (result.isEmpty()) {
                BranchUtils.showToast(SharedState.appContext?.getString(R.string.facebookloginFailed) ?: return)
                return
            }
            BranchUtils.onReply(result) { BranchUtils.onLoginSuccess(it, "4") }
        }

        /**
         * 使用Facebook登录
         */
        fun loginWithFacebook() {
            // The same network and URL checks as the other paths, using the Facebook login URL
            // even though this step only opens the Facebook dialog. The result returns through
            // onActivityResult to callbackManager and the callback registered in onCreate.
            if (!BranchUtils.isNetworkAvailable(current!!)) {
                BranchUtils.showToast(BranchUtils.getString(current!!, R.string.nonetwork))
                return
            }
            val url = AppConfig.getStateStore().facebookLoginUrl
            if (url.isNullOrEmpty()) {
                BranchUtils.showToast(BranchUtils.getString(current!!, R.string.interfaceNameFailed))
                return
            }
            val permissions = mutableListOf("public_profile", "email")
            LoginManager.getInstance()
                .logInWithReadPermissions(current!!, permissions);
        }


        /**
         * Builds the Huawei login body with the display name encoded by BranchUtils.base64Encode
         * and the authorization code. The !! throws when the account or its display name is null.
         * The authorization code may be null.
         */
        fun handleHuaweiAccount(authAccount: AuthAccount?) {
            val displayName = authAccount?.displayName
            val authorizationCode = authAccount?.authorizationCode

            Log.e(
                BranchBaseActivity.activityName,
                "handleHuawei displayName is $displayName"
            )
            val jsonObject = JSONObject();
            jsonObject.put("CHANNEL_ID", BranchBaseActivity.mediaKey)
            jsonObject.put("phone_md5_code", BranchBaseActivity.userId)
            jsonObject.put("APPID", BranchBaseActivity.sourceKey)
            jsonObject.put("PLATFORM_ID", BranchBaseActivity.channelKey)
            jsonObject.put("displayName", BranchUtils.base64Encode(displayName!!))
            jsonObject.put("authorizationCode", authorizationCode)
            postHuaweiAccount(jsonObject)
        }

        /**
         * Signs the body before SIGN is added, then posts it to the Huawei login URL off the UI
         * thread.
         */
        fun postHuaweiAccount(jsonObject: JSONObject) {
            val newSing = BranchUtils.signParams(jsonObject)

            Log.d(BranchBaseActivity.activityName, "tellToHttpAboutHuawei newSign is $newSing")

            jsonObject.put("SIGN", newSing)
            Thread {
                postHuaweiLogin(jsonObject)
            }.start()
        }

        /**
         * Signs a Facebook body supplied by the caller, adds SIGN, and posts it off the UI thread
         * through postFacebookLogin.
         */
        fun postFacebookAccount(jsonObject: JSONObject) {
            val newSing = BranchUtils.signParams(jsonObject)

            Log.d(BranchBaseActivity.activityName, "faceBookLoginCallback newSign is $newSing")

            jsonObject.put("SIGN", newSing)
            Thread {
                postFacebookLogin(jsonObject)
            }.start()
        }

    }


    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_huaweibranch_login)

        // current is set before any listener is attached, because every handler in the companion
        // reads it.
        ActivityRegistry.lazyInstance.addActivity(this)
        current = this
        BranchBaseActivity.activityName = "huaweiBranchLoginView"
        // extras!! throws when the intent has no extras. A missing "type" key reads as 0, which
        // matches neither branch below, so neither setLoginState call runs.
        loginType = intent.extras!!.getInt("type")
        val sdkInt = Build.VERSION.SDK_INT
        // On API 30 and later, the status and navigation bars are hidden through the insets
        // controller, and a swipe shows them briefly. Older versions use the full-screen window
        // flag instead.
        if (sdkInt >= Build.VERSION_CODES.R) {
            run {
                val controller = window.insetsController
                controller?.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                controller?.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE;
            }
        } else {
            @Suppress("DEPRECATION")
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
            //隐藏顶部状态栏
        }
        // The Facebook callback must be registered before any login starts; onActivityResult
        // forwards the results to callbackManager.
        callbackManager = CallbackManager.Factory.create()
        LoginManager.getInstance().registerCallback(callbackManager, FacebookLoginCallback(this))
        facebookButton = findViewById(R.id.facebookBtn)
        facebookButton!!.setOnClickListener {
            onFacebookClick(
                this,
                it
            )
        }
        huaweiButton = findViewById<ImageView>(R.id.huaweiBtn)
        huaweiButton!!.setOnClickListener {
            onHuaweiClick(
                this,
                it
            )
        }
        guestLoginButton = findViewById(R.id.guestLoginBtn)
        guestLoginButton!!.setOnClickListener {
            onGuestClick(
                this,
                it
            )
        }
        buttonsLayout = findViewById(R.id.btnsLayout)
        loginBackground = findViewById<ImageView>(R.id.loginBg)
        titleText = findViewById<TextView>(R.id.title)
        accountInput = findViewById<EditText>(R.id.accountText)
        passwordInput = findViewById<EditText>(R.id.passwordText)
        passwordInput!!.typeface = Typeface.DEFAULT;//设置默认字体
        passwordInput!!.transformationMethod =
            PasswordTransformationMethod(); // 将TextView中的内容以小黑点形式显示
        createAccountText = findViewById<TextView>(R.id.createAccount)
        forgetPasswordText = findViewById<TextView>(R.id.forgetPassword)
        loginSubmitButton = findViewById<Button>(R.id.loginSubmitBtn)
        tipIcon = findViewById<ImageView>(R.id.tishi)
        loginSubmitButton!!.setOnClickListener {
            onSubmitClick(
                this,
                it
            )
        }
        forgetPasswordText!!.setOnClickListener {
            onForgetClick(
                this,
                it
            )
        }
        createAccountText!!.setOnClickListener {
            onRegisterClick(
                this,
                it
            )
        }
        autoLoginTitle = findViewById<ImageView>(R.id.autoLoginTitle)
        nickNameText = findViewById<TextView>(R.id.nickName)
        closeButton = findViewById<ImageView>(R.id.closeBtn)
        loadingTexture = findViewById<ImageView>(R.id.loadTexture)
        loginToastText = findViewById<TextView>(R.id.loginToast)
        closeButton!!.setOnClickListener {
            onCloseClick(
                this,
                it
            )
        }
        // Type 1 only shows the form; the social buttons appear later in onWindowFocusChanged,
        // once buttonsLayout has a width.
        if (loginType == 1) {
            setLoginState(1)
        } else if (loginType == 2) {
            setLoginState(2)
            // Spinner: one linear turn about the view's center every 500 ms, repeated without end
            // until applyLoginState(1) or onDestroy clears it.
            val animationSet = AnimationSet(true)
            val rotate = RotateAnimation(
                0f,
                359f,
                Animation.RELATIVE_TO_SELF,
                0.5f,
                Animation.RELATIVE_TO_SELF,
                (0.5f)
            )
            rotate.repeatCount = Animation.INFINITE
            rotate.startOffset = 0
            rotate.duration = 500
            animationSet.interpolator = LinearInterpolator()
            animationSet.addAnimation(rotate)
            loadingTexture!!.startAnimation(animationSet)

            val pref: SharedPreferences = current!!.getSharedPreferences(
                "file",
                MODE_PRIVATE
            )
            // This local loginType shadows the Int field. It holds the saved method, which is
            // empty when nothing was saved.
            val loginType = pref.getString(
                "huaweibranch_access_logintype",
                ""
            ).toString()
            Log.e(BranchBaseActivity.activityName, "loginType is $loginType")

            // "1" and "2" both replay the saved token through autoLogin, "4" reopens Facebook
            // login, and "6" tries a silent Huawei sign-in. Any other value starts nothing, and
            // the spinner keeps turning with the overlay's text left as it was.
            if (loginType == "1") {  // 1为游客登录, 2为ID登录, 4为FB, 6为华为
                autoLogin()
                loginToastText!!.text = current!!.resources.getString(R.string.guestAutoLogining)
            } else if (loginType == "2") {
                autoLogin()
                loginToastText!!.text = current!!.resources.getString(R.string.IDAutoLogining)
            } else if (loginType == "4") {
                loginWithFacebook()
                loginToastText!!.text = current!!.resources.getString(R.string.facebookAutoLogining)
            } else if (loginType == "6") {
                //华为登录，先静默登录一次，成功后把返回的信息发给服务器登录
                huaweiSilentLogin()
                loginToastText!!.text = current!!.resources.getString(R.string.huaweiAutoLogining)
            }
        }
    }

    /**
     * Huawei results are matched by signInRequestCode. A successful parse goes on to
     * handleHuaweiAccount, and a failure only logs the status code. All other request codes go to
     * the Facebook callbackManager.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == signInRequestCode) {
            val authAccountTask = AccountAuthManager.parseAuthResultFromIntent(data)
            if (authAccountTask.isSuccessful) {
                //登录成功
                val authAccount = authAccountTask.result
                handleHuaweiAccount(authAccount)
            } else {
                // 登录失败
                Log.e(
                    BranchBaseActivity.activityName,
                    "signIn get code failed: " + (authAccountTask.exception as ApiException).statusCode
                )
            }
        } else {
            if (callbackManager != null) {
                callbackManager!!.onActivityResult(requestCode, resultCode, data)
            }

        }
    }

    /**
     * Drops the widget references and current, so showSocialButtons and autoLogin return early if
     * they are called after the screen closes. The spinner's animation is cleared before its
     * reference goes.
     */
    override fun onDestroy() {

        super.onDestroy()
        loginBackground = null
        titleText = null
        accountInput = null
        passwordInput = null
        createAccountText = null
        forgetPasswordText = null
        loginSubmitButton = null
        tipIcon = null

        huaweiButton = null
        facebookButton = null
        guestLoginButton = null

        autoLoginTitle = null
        nickNameText = null
        closeButton = null
        if (loadingTexture != null) {
            loadingTexture!!.clearAnimation()
        }
        loadingTexture = null
        loginToastText = null
        callbackManager = null
        current = null
    }

    /**
     * The button positions depend on buttonsLayout.width, which is 0 until the layout has been
     * measured, so the buttons are placed here when the window gains focus. This happens only for
     * the form (type 1) and again on each refocus.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)


        if (hasFocus && loginType == 1) { //如果是自动登录态不会在这显示按钮
            showSocialButtons(
                AppConfig.getStateStore().isShowFacebook,
                AppConfig.getStateStore().isShowHuawei,
                AppConfig.getStateStore().isShowTour,
            )
        }
    }

    /**
     * Collects the buttons to show in a fixed order: Facebook, then Huawei, then guest. Each one
     * needs its flag set and its view still bound. It then positions them on the UI thread. If
     * current is null, it returns without doing anything.
     */
    public fun showSocialButtons(isShowFacebook: Boolean, isShowHuawei: Boolean, isShowTour: Boolean) {
        if (current == null) {
            return
        }
        val btns = ArrayList<ImageView>()
        btns.clear()
        if (isShowFacebook && current!!.facebookButton != null) {
            btns.add(current!!.facebookButton!!)
        }


        if (isShowHuawei && current!!.huaweiButton != null) {
            btns.add(current!!.huaweiButton!!)
        }


        if (isShowTour && current!!.guestLoginButton != null) {
            btns.add(current!!.guestLoginButton!!)
        }


        val length = btns.size
        Log.d(BranchBaseActivity.activityName, "length is $length")
        if (length > 3) {
            return
        }
        current!!.runOnUiThread {
            // this is the instance showSocialButtons was called on, and animateButtonsIn reads its
            // buttonsLayout; the buttons were taken from current.
            animateButtonsIn(length, btns, this)
        }
    }

    /**
     * 切换登录页面的显示状态
     */
    public fun setLoginState(state: Int) {
        runOnUiThread {
            // A screen closed meanwhile has already dropped the views that applyLoginState sets.
            if (!isDestroyed) applyLoginState(state, this)
        }

    }

    /**
     * Replays a saved login with the token and account from the "file" preferences, and sends
     * empty strings when they are absent. It stops with a toast when there is no network or no
     * auto-login URL is configured. Otherwise it signs the body and posts it from a new thread.
     */
    fun autoLogin() {
        if (current == null) {
            return
        }

        val pref: SharedPreferences = current!!.getSharedPreferences("file", MODE_PRIVATE)
        val access_token = pref.getString("huaweibranch_access_token", "").toString()

        val account = pref.getString("huaweibranch_access_account", "").toString()

        Log.e(
            BranchBaseActivity.activityName,
            "gotoAutoLogin account is $account"
        )

        if (!BranchUtils.isNetworkAvailable(current!!)) {
            BranchUtils.showToast(BranchUtils.getString(current!!, R.string.nonetwork))
            return
        }
        val url = AppConfig.getStateStore().autoLoginUrl
        if (url.isNullOrEmpty()) {
            BranchUtils.showToast(BranchUtils.getString(current!!, R.string.interfaceNameFailed))
            return
        }
        val jsonObject = JSONObject();
        jsonObject.put("CHANNEL_ID", BranchBaseActivity.mediaKey)
        jsonObject.put("phone_md5_code", BranchBaseActivity.userId)
        jsonObject.put("APPID", BranchBaseActivity.sourceKey)
        jsonObject.put("PLATFORM_ID", BranchBaseActivity.channelKey)
        jsonObject.put("access_token", access_token)
        jsonObject.put("account", account)
        val newSing = BranchUtils.signParams(jsonObject)
        Log.d(BranchBaseActivity.activityName, "gotoAutoLogin newSign is $newSing")

        jsonObject.put("SIGN", newSing)

        Thread {
            sendAutoLogin(jsonObject, this)
        }.start()
    }

    /**
     * 退出华为Account登录
     */
    fun signOutHuawei() {
        val signInHuaweiParams =
            AccountAuthParamsHelper(AccountAuthParams.DEFAULT_AUTH_REQUEST_PARAM)
                .setIdToken()
                .setAccessToken()
                .createParams()
        val service = AccountAuthManager.getService(current, signInHuaweiParams)
        val signOutTask = service?.signOut()
        signOutTask?.addOnSuccessListener {
            onSignOutSuccess(
                it
            )
        }?.addOnFailureListener { onSignOutFailure(it) }
    }

    /**
     * 华为自动登录
     */
    fun huaweiSilentLogin() {
        if (!BranchUtils.isNetworkAvailable(current!!)) {
            BranchUtils.showToast(BranchUtils.getString(current!!, R.string.nonetwork))
            return
        }
        val url = AppConfig.getStateStore().huaweiLoginUrl
        if (url.isNullOrEmpty()) {
            BranchUtils.showToast(BranchUtils.getString(current!!, R.string.interfaceNameFailed))
            return
        }
        val mParams = AccountAuthParamsHelper(AccountAuthParams.DEFAULT_AUTH_REQUEST_PARAM)
            .setIdToken() // id_token，用于基于openid获取用户信息，或帐号绑定结果校验。
            .setAccessToken() // access_token，代表用户授予应用授权的凭据，用于帐号登录流程中获取用户信息
            .createParams()
        val mAuthService = AccountAuthManager.getService(current, mParams)
        val task = mAuthService?.silentSignIn()
        // Listeners are added to the task only if the service returned one, so a null service
        // leaves the spinner turning with no follow-up.
        task?.addOnSuccessListener { onSilentSignInSuccess(this, task, it) }
        task?.addOnFailureListener { onSilentSignInFailure(this, it) }
    }
}
