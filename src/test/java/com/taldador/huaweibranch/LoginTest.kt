/*
 * Checks the login screen from start to sign-in. It covers which form the screen opens as, sign-in
 * with account and password, auto-login from a saved token, guest, Facebook and Huawei sign-in,
 * and registration. Each flow starts from KitTest's startGame. Success is seen as a message
 * reaching the game plus the saved login type: as asserted here, "1" is guest, "2" account, "4"
 * Facebook and "6" Huawei. Failure is seen as the latest toast. Servers that answer late or with
 * set bodies, and URLs that nobody answers, force the failure paths.
 */
package com.taldador.huaweibranch

import android.app.Activity
import android.content.Intent
import android.view.View
import app.branch.BranchBaseActivity
import app.settings.AppConfig
import com.facebook.login.LoginManager
import com.huawei.hms.support.account.AccountAuthManager
import com.taldador.huaweibranch.view.login.huaweiBranchLoginView
import com.taldador.huaweibranch.view.register.huaweiBranchRegisterView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.CountDownLatch

class LoginTest : KitTest() {
    private fun loginType() = prefs.getString("huaweibranch_access_logintype", "")

    @Test
    fun opensAsTheFormWithTheSocialButtonsTheSettingsEnable() {
        val login = startGame()
        // The setting changes after the screen is built; the focus change makes the screen apply
        // it, hiding the Huawei button.
        AppConfig.getInstance().isShowHuawei = false
        login.onWindowFocusChanged(true)
        assertEquals(1, login.loginType)
        assertEquals(View.VISIBLE, login.accountInput!!.visibility)
        assertEquals(View.INVISIBLE, login.closeButton!!.visibility)
        assertEquals(View.VISIBLE, login.facebookButton!!.visibility)
        assertEquals(View.INVISIBLE, login.huaweiButton!!.visibility)
        assertEquals(View.VISIBLE, login.guestLoginButton!!.visibility)
    }

    @Test
    fun opensAsAutoLoginWhenALoginIsSaved() {
        // A saved type "4" makes the start open type 2: the form is hidden, the close button is
        // shown and the Facebook login activity is started at once.
        saveLogin("", "", "4")
        val login = startGame()
        assertEquals(2, login.loginType)
        assertEquals(View.INVISIBLE, login.accountInput!!.visibility)
        assertEquals(View.VISIBLE, login.closeButton!!.visibility)
        assertEquals(text(R.string.facebookAutoLogining), login.loginToastText!!.text.toString())
        assertEquals(LoginManager.LOGIN_ACTION, shadowOf(login).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun signsInWithAccountAndPassword() {
        val login = startGame()
        register(account, "secret1")
        signInWithAccount(login, account, "secret1")
        // An account sign-in sends 20481, saves type "2" and the account, fills the session and
        // closes the login screen.
        assertEquals(20481, game.received[0].first)
        assertEquals("2", loginType())
        assertEquals(account, prefs.getString("huaweibranch_access_account", ""))
        assertEquals(account, store.account)
        assertEquals("2", store.loginType)
        assertTrue(login.isFinishing)
    }

    @Test
    fun idLoginShowsTheFirstFailedCheckOrTheServersRefusal() {
        val login = startGame()
        register("a@b.c", "secret1")
        register(account, "short")
        login.accountInput!!.setText("a@b.c")
        login.passwordInput!!.setText("secret1")
        login.loginSubmitButton!!.performClick()
        assertEquals(text(R.string.shortaccount), ShadowToast.getTextOfLatestToast())
        login.accountInput!!.setText(account)
        login.passwordInput!!.setText("short")
        login.loginSubmitButton!!.performClick()
        assertEquals(text(R.string.shortpassword), ShadowToast.getTextOfLatestToast())
        login.passwordInput!!.setText("secret2")
        login.loginSubmitButton!!.performClick()
        waitForToast("wrong password")
        assertTrue(game.received.isEmpty())
    }

    @Test
    fun autoLoginSignsInWithTheSavedToken() {
        val first = startGame()
        register(account, "secret1")
        signInWithAccount(first, account, "secret1")
        game.received.clear()
        // The second start finds the type saved by the first sign-in and opens auto-login, which
        // succeeds with the saved token.
        game.startKit()
        assertEquals(2, open(huaweiBranchLoginView::class.java).loginType)
        waitUntil { game.received.isNotEmpty() }
        assertEquals("2", store.loginType)
        assertEquals(account, store.account)
    }

    @Test
    fun autoLoginRefusedGoesBackToTheForm() {
        saveLogin("stale", account, "1")
        val login = startGame()
        // The token "stale" is refused, the server's message is shown, and the screen falls back
        // to the form.
        waitForToast("sign-in expired, please sign in again")
        assertEquals(View.VISIBLE, login.accountInput!!.visibility)
        val gate = CountDownLatch(1)
        AppConfig.getInstance().autoLoginUrl = answering("""{"code":"1004","msg":"expired"}""", gate)
        game.startKit()
        // The screen is left while the gated server still holds the reply. Once the reply is
        // released, the refusal is still shown and nothing reaches the game.
        leave(open(huaweiBranchLoginView::class.java))
        gate.countDown()
        waitForToast("expired")
        assertTrue(game.received.isEmpty())
    }

    @Test
    fun autoLoginWithHuaweiSignsInSilently() {
        // A Huawei sign-in result is parsed before the start, so auto-login with saved type "6"
        // completes with no button press.
        AccountAuthManager.parseAuthResultFromIntent(huaweiResult())
        saveLogin("", "", "6")
        startGame()
        waitUntil { game.received.isNotEmpty() }
        assertEquals("6", loginType())
    }

    @Test
    fun closingAutoLoginShowsTheFormAndSocialButtons() {
        saveLogin("stale", account, "1")
        val login = startGame()
        // Closing the auto-login shows the form at once, yet the request already sent still ends
        // in its refusal toast.
        login.closeButton!!.performClick()
        assertEquals(View.VISIBLE, login.accountInput!!.visibility)
        assertEquals(View.INVISIBLE, login.closeButton!!.visibility)
        assertEquals(View.VISIBLE, login.facebookButton!!.visibility)
        waitForToast("sign-in expired, please sign in again")
    }

    @Test
    fun signsInAsAGuest() {
        signInAsGuest(startGame())
        assertEquals(20481, game.received[0].first)
        assertEquals("1", loginType())
        assertTrue(store.account.startsWith("guest"))
        // The kit sent the game's device key: the server keeps this guest for it.
        val keptGuest = serverCall("guestLogin", "phone_md5_code" to BranchBaseActivity.userId)
        assertEquals(store.account, keptGuest.getString("account"))
    }

    /**
     * Clicks the Facebook button and answers the started activity with a user id and token as its
     * result.
     */
    private fun facebookResult(login: huaweiBranchLoginView) {
        login.facebookButton!!.performClick()
        val started = shadowOf(login).nextStartedActivityForResult
        val data = Intent().putExtra(LoginManager.EXTRA_USER_ID, "fb-1").putExtra(LoginManager.EXTRA_TOKEN, "fb-token")
        shadowOf(login).receiveResult(started.intent, Activity.RESULT_OK, data)
    }

    @Test
    fun signsInWithFacebook() {
        facebookResult(startGame())
        waitUntil { game.received.isNotEmpty() }
        assertEquals("4", loginType())
    }

    @Test
    fun facebookWithoutAReplyShowsItsFailure() {
        val login = startGame()
        // With no server answering the Facebook request, the kit shows facebookloginFailed.
        AppConfig.getInstance().facebookLoginUrl = deadUrl()
        facebookResult(login)
        waitForToast(text(R.string.facebookloginFailed))
    }

    private fun huaweiResult() = Intent().putExtra(AccountAuthManager.EXTRA_DISPLAY_NAME, "Hua Wei")
        .putExtra(AccountAuthManager.EXTRA_AUTHORIZATION_CODE, "code-1")

    private fun huaweiSignIn(login: huaweiBranchLoginView) {
        login.huaweiButton!!.performClick()
        val started = shadowOf(login).nextStartedActivityForResult
        // The result is routed by request code, so the started activity's code must equal
        // signInRequestCode.
        assertEquals(login.signInRequestCode, started.requestCode)
        shadowOf(login).receiveResult(started.intent, Activity.RESULT_OK, huaweiResult())
    }

    @Test
    fun signsInWithHuawei() {
        val login = startGame()
        login.huaweiButton!!.performClick()
        // A cancelled result comes first; the sign-in that follows still succeeds, and the display
        // name becomes accountName.
        shadowOf(login).receiveResult(shadowOf(login).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        huaweiSignIn(login)
        waitUntil { game.received.isNotEmpty() }
        assertEquals("6", loginType())
        assertEquals("Hua Wei", store.accountName)
    }

    @Test
    fun huaweiWithoutAReplyShowsItsFailure() {
        val login = startGame()
        AppConfig.getInstance().huaweiLoginUrl = deadUrl()
        huaweiSignIn(login)
        waitForToast(text(R.string.huaweiloginFailed))
    }

    private fun fillRegister(view: huaweiBranchRegisterView, account: String, password1: String, password2: String) {
        view.findViewById<android.widget.EditText>(R.id.accountText).setText(account)
        view.findViewById<android.widget.EditText>(R.id.passwordText1).setText(password1)
        view.findViewById<android.widget.EditText>(R.id.passwordText2).setText(password2)
        view.findViewById<View>(R.id.registerBtn).performClick()
    }

    @Test
    fun registersAndSignsIn() {
        // A registration through the form signs in directly and saves type "2".
        startGame().createAccountText!!.performClick()
        fillRegister(open(huaweiBranchRegisterView::class.java), account, "secret1", "secret1")
        waitUntil { game.received.isNotEmpty() }
        assertEquals("2", loginType())
        assertEquals(account, store.account)
    }

    @Test
    fun registerChecksTheEmailThenThePasswordsThenTheServer() {
        startGame().createAccountText!!.performClick()
        val view = open(huaweiBranchRegisterView::class.java)
        // The checks run in order. An empty or non-email account gives mustemail. Next, "short"
        // fails the length test before the two passwords are compared, and differing passwords
        // give noagreementpassword. Only after that does the server refuse a taken account.
        fillRegister(view, "", "secret1", "secret1")
        waitForToast(text(R.string.mustemail))
        // Resetting clears the last toast, so the second mustemail wait needs a new one.
        ShadowToast.reset()
        fillRegister(view, "not-an-email", "secret1", "secret1")
        waitForToast(text(R.string.mustemail))
        fillRegister(view, account, "short", "tiny")
        assertEquals(text(R.string.shortpassword), ShadowToast.getTextOfLatestToast())
        fillRegister(view, account, "secret1", "secret2")
        waitForToast(text(R.string.noagreementpassword))
        register(account, "secret0")
        fillRegister(view, account, "secret1", "secret1")
        waitForToast("account already registered")
        assertTrue(game.received.isEmpty())
    }

    @Test
    fun registerFailsOnAReplyItCantReadOrThatComesAfterTheScreenCloses() {
        startGame().createAccountText!!.performClick()
        val view = open(huaweiBranchRegisterView::class.java)
        // A reply that is not JSON ends in registerFailed.
        AppConfig.getInstance().registerUrl = answering("<html>busy</html>")
        fillRegister(view, account, "secret1", "secret1")
        waitForToast(text(R.string.registerFailed))
        ShadowToast.reset()
        val gate = CountDownLatch(1)
        // An empty reply, released only after the screen is left, still ends in registerFailed,
        // and nothing reaches the game.
        AppConfig.getInstance().registerUrl = answering("", gate)
        fillRegister(view, account, "secret1", "secret1")
        leave(view)
        gate.countDown()
        waitForToast(text(R.string.registerFailed))
        assertTrue(game.received.isEmpty())
    }
}
