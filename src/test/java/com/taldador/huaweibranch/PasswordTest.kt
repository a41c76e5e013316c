/*
 * Drives the forget-password screen against the server held by game. It covers requesting a code
 * and submitting it with a new password, the input and network checks, the countdown on the
 * get-code button, and a reply that arrives after the screen has closed. It also opens the same
 * screen from the account centre, to change a signed-in password or to bind a guest to an email. A
 * change is confirmed by signing in again through serverCall, not only by the toast.
 */
package com.taldador.huaweibranch

import android.net.ConnectivityManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.view.View
import app.settings.AppConfig
import com.taldador.huaweibranch.view.forget.huaweiBranchForgetView
import com.taldador.huaweibranch.view.info.huaweiBranchUserInfoView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.CountDownLatch

class PasswordTest : KitTest() {
    private fun huaweiBranchForgetView.field(id: Int) = findViewById<EditText>(id)

    /**
     * Waits for the sent toast so that game.server.codes already holds the code before submit
     * reads it.
     */
    private fun huaweiBranchForgetView.requestCode() {
        findViewById<Button>(R.id.getBtn).performClick()
        waitForToast("verification code sent")
    }

    /**
     * Waits for nothing, because the same call is used for success and for each failure, and the
     * caller waits for the toast it expects.
     */
    private fun huaweiBranchForgetView.submit(code: String, password: String) {
        field(R.id.VerificationCode).setText(code)
        field(R.id.newPasswordText).setText(password)
        findViewById<Button>(R.id.okBtn).performClick()
    }

    /** Sends a code, then sets the password with it; the account then signs in with it. */
    private fun huaweiBranchForgetView.setPasswordWithCode(password: String) {
        requestCode()
        // The code is read from the server's record of sent codes, and the !! fails the test when
        // none was sent for this account.
        submit(game.server.codes[account]!!, password)
        waitForToast("password changed")
        assertEquals("200", serverCall("idLogin", "account" to account, "password" to password).getString("code"))
    }

    /** Opens the forget screen from the login form, with a registered account typed in. */
    private fun openForgotPassword(): huaweiBranchForgetView {
        val login = startGame()
        // The account has to exist before a code is asked for, because the server refuses forget
        // codes for unknown accounts.
        register(account, "secret1")
        login.accountInput!!.setText(account)
        login.forgetPasswordText!!.performClick()
        return open(huaweiBranchForgetView::class.java)
    }

    @Test
    fun forgotPasswordSendsACodeAndSetsTheNewPassword() {
        val forget = openForgotPassword()
        assertEquals(text(R.string.ForgetPassword), forget.findViewById<TextView>(R.id.titleText).text.toString())
        assertEquals(account, forget.field(R.id.accountText).text.toString())
        forget.setPasswordWithCode("secret2")
        assertTrue(forget.isFinishing)
    }

    @Test
    fun theCodeMustBeDigitsAndMatchTheOneSent() {
        val forget = openForgotPassword()
        forget.requestCode()
        // "12ab" is refused with the nonumcode toast for not being digits. "000000" passes that
        // check but is expected to fail the server's comparison, so the screen stays open.
        forget.submit("12ab", "secret2")
        waitForToast(text(R.string.nonumcode))
        forget.submit("000000", "secret2")
        waitForToast("wrong verification code")
        assertFalse(forget.isFinishing)
        val network = forget.getSystemService(ConnectivityManager::class.java)
        // With no active network, both the get-code button and submit are expected to stop at the
        // no-network toast.
        shadowOf(network).setActiveNetworkInfo(null)
        forget.findViewById<Button>(R.id.getBtn).performClick()
        waitForToast(text(R.string.nonetwork))
        // Clears the toasts already shown, so the next wait needs a new no-network toast and not
        // the one from the button.
        ShadowToast.reset()
        forget.submit("123456", "secret2")
        waitForToast(text(R.string.nonetwork))
    }

    @Test
    fun aResetAnsweredAfterTheScreenClosesStillCompletes() {
        val forget = openForgotPassword()
        val gate = CountDownLatch(1)
        // The forget-password URL is pointed at a reply held back by gate, so the screen can be
        // left before the answer is released.
        AppConfig.getInstance().forgetPasswordUrl = answering("""{"code":"200","msg":"password changed"}""", gate)
        prefs.edit().putString("huaweibranch_temporary_email", account).commit()
        forget.submit("123456", "secret2")
        leave(forget)
        gate.countDown()
        waitForToast("password changed")
        // The stored email is expected to be emptied to "" even though the screen had already
        // closed.
        assertEquals("", prefs.getString("huaweibranch_temporary_email", null))
    }

    @Test
    fun theGetCodeButtonCountsDownThirtySeconds() {
        val forget = openForgotPassword()
        val button = forget.findViewById<Button>(R.id.getBtn)
        button.performClick()
        waitUntil { !button.isEnabled }
        // The expected labels are 30 countdown labels, "30S" down to "1S", followed by the
        // get-code text, which makes 31 in all.
        assertEquals((30 downTo 1).map { "${it}S" } + text(R.string.getCode), labelsOver(button, 31))
        assertTrue(button.isEnabled)
        // counting and countdown are read from the class, not the screen, so they must be back to
        // false and 30 for the next countdown.
        assertFalse(huaweiBranchForgetView.counting)
        assertEquals(30, huaweiBranchForgetView.countdown)
    }

    @Test
    fun changesThePasswordOfTheSignedInAccountOnly() {
        val info = signInAndOpenAccountCentre()
        assertEquals(View.VISIBLE, info.findViewById<View>(R.id.modifyBtn).visibility)
        info.findViewById<Button>(R.id.modifyBtn).performClick()
        val forget = open(huaweiBranchForgetView::class.java)
        assertEquals(account, forget.field(R.id.accountText).text.toString())
        // Another email typed over the signed-in account is expected to be refused with the
        // noagreementaccount toast.
        forget.field(R.id.accountText).setText("other@example.com")
        forget.findViewById<Button>(R.id.getBtn).performClick()
        waitForToast(text(R.string.noagreementaccount))
        forget.field(R.id.accountText).setText(account)
        forget.setPasswordWithCode("secret3")
        // The account centre that opened the screen is expected to close once the password has
        // changed.
        assertTrue(info.isFinishing)
    }

    @Test
    fun bindsTheGuestToAnEmail() {
        signInAsGuest(startGame())
        val info = host(huaweiBranchUserInfoView::class.java)
        info.findViewById<Button>(R.id.bindBtn).performClick()
        val forget = open(huaweiBranchForgetView::class.java)
        assertEquals(text(R.string.bind), forget.findViewById<TextView>(R.id.titleText).text.toString())
        forget.field(R.id.accountText).setText(account)
        forget.requestCode()
        forget.submit(game.server.codes[account]!!, "secret1")
        waitForToast("account bound")
        // Binding is expected to switch the stored login type to "2" and to store the email as the
        // account, both in store and in prefs.
        assertEquals("2", store.loginType)
        assertEquals(account, store.account)
        assertEquals(account, prefs.getString("huaweibranch_access_account", ""))
        // The former guest can now sign in with the email and the password given while binding.
        assertEquals("200", serverCall("idLogin", "account" to account, "password" to "secret1").getString("code"))
    }
}
