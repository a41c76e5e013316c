/*
 * Drives the account centre after a sign-in and checks each action's outcome on screen, in saved
 * preferences and on the account server. The actions are showing the account, logging out,
 * switching account, deleting after a countdown, changing the nickname, saving a screenshot and
 * going back. Most tests sign in through KitTest's helpers and then build the centre directly, as
 * the game would. Failures are forced by setting the session's userId to "0" or the server URL to
 * one that nobody answers.
 */
package com.taldador.huaweibranch

import android.Manifest
import android.content.pm.PackageManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import app.settings.AppConfig
import com.taldador.huaweibranch.view.forget.huaweiBranchForgetView
import com.taldador.huaweibranch.view.info.huaweiBranchUserInfoView
import com.taldador.huaweibranch.view.login.huaweiBranchLoginView
import com.taldador.huaweibranch.view.modifynickname.huaweiBranchModifyNickName
import com.taldador.huaweibranch.view.register.huaweiBranchRegisterView
import com.taldador.huaweibranch.view.tips.huaweiBranchTipsView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.security.Permission

class AccountCentreTest : KitTest() {
    /**
     * Small helpers that click a view or read its text by id on the account centre.
     */
    private fun huaweiBranchUserInfoView.click(id: Int) = findViewById<View>(id).performClick()

    private fun huaweiBranchUserInfoView.shown(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun showsTheGuestsAccountWithBind() {
        signInAsGuest(startGame())
        val info = host(huaweiBranchUserInfoView::class.java)
        assertEquals(store.accountName, info.shown(R.id.accountPromptText))
        assertEquals(store.userId, info.shown(R.id.idPromptText))
        assertEquals(store.nickName, info.shown(R.id.namePrompttText))
        assertTrue(store.userId.isNotEmpty())
        // For a guest sign-in the bind button is shown and the modify button is invisible rather
        // than gone.
        assertEquals(View.VISIBLE, info.findViewById<View>(R.id.bindBtn).visibility)
        assertEquals(View.INVISIBLE, info.findViewById<View>(R.id.modifyBtn).visibility)
    }

    /** Refuses System.exit, so that a log-out's end can be seen without ending the tests. */
    private class ExitGuard : SecurityManager() {
        /**
         * Volatile because System.exit may be called on a thread other than the test thread that
         * polls status.
         */
        @Volatile var status: Int? = null
        /**
         * Left empty so every other permission check passes and only exit is refused.
         */
        override fun checkPermission(perm: Permission) {}
        override fun checkExit(status: Int) {
            this.status = status
            // Throwing keeps System.exit from ending the test JVM; the status is stored first so
            // the test can read it.
            throw SecurityException("exit $status")
        }
    }

    @Test
    fun logsOutAndEndsTheProcess() {
        val info = signInAndOpenAccountCentre()
        val guard = ExitGuard()
        System.setSecurityManager(guard)
        try {
            info.click(R.id.exitBtn)
            waitUntil { guard.status != null }
        } finally {
            // Removed in finally, so later tests run without the guard even when the wait fails.
            System.setSecurityManager(null)
        }
        assertEquals(0, guard.status)
        assertTrue(info.isFinishing)
        // After the log-out, the token saved at sign-in is refused by autoLogin with code "1004".
        assertEquals("1004", serverCall("autoLogin", "access_token" to prefs.getString("huaweibranch_access_token", "")!!,
            "account" to account).getString("code"))
    }

    @Test
    fun logOutFailuresShowTheirMessage() {
        val info = signInAndOpenAccountCentre()
        // With userId "0" the server answers "unknown user", and the kit shows that message as it
        // comes.
        store.userId = "0"
        info.click(R.id.exitBtn)
        waitForToast("unknown user")
        // With no server answering, the kit shows its own exitFailed text. The centre stays open
        // after both failures.
        AppConfig.getInstance().serverUrl = deadUrl()
        info.click(R.id.exitBtn)
        waitForToast(text(R.string.exitFailed))
        assertFalse(info.isFinishing)
    }

    @Test
    fun switchesAccount() {
        val info = signInAndOpenAccountCentre()
        info.click(R.id.switchBtn)
        // Switching opens the login screen as the form (type 1), sends message 20482 to the game,
        // shows switchSuccess and closes the centre.
        assertEquals(1, open(huaweiBranchLoginView::class.java).loginType)
        waitUntil { game.received.isNotEmpty() }
        assertEquals(20482, game.received[0].first)
        assertEquals(text(R.string.switchSuccess), lastToast())
        assertTrue(info.isFinishing)
    }

    @Test
    fun deletesTheAccountAfterTheCountdown() {
        val info = signInAndOpenAccountCentre()
        info.click(R.id.clearBtn)
        val tips = open(huaweiBranchTipsView::class.java)
        val confirm = tips.confirmButton!!
        assertFalse(confirm.isEnabled)
        // Sixteen seconds are sampled every 100 ms and only changes are kept. A 15-second
        // countdown therefore yields Delete(15S) down to Delete(1S) and then Delete: 16 labels.
        assertEquals((15 downTo 1).map { "Delete(${it}S)" } + "Delete", labelsOver(confirm, 16))
        assertTrue(confirm.isEnabled)
        confirm.performClick()
        waitUntil { tips.isFinishing }
        // Deleting clears the saved login type and account. The server then answers an idLogin for
        // that account with code "1002".
        assertEquals("", prefs.getString("huaweibranch_access_logintype", ""))
        assertEquals("", prefs.getString("huaweibranch_access_account", ""))
        assertEquals("1002", serverCall("idLogin", "account" to account, "password" to "secret1").getString("code"))
    }

    @Test
    fun deleteRefusedShowsTheServersMessage() {
        val info = signInAndOpenAccountCentre()
        store.userId = "0"
        info.click(R.id.clearBtn)
        val tips = open(huaweiBranchTipsView::class.java)
        tips.confirmButton!!.performClick()
        waitForToast("unknown user")
        // A refused delete leaves in place the type "2" saved by the account sign-in.
        assertEquals("2", prefs.getString("huaweibranch_access_logintype", ""))
    }

    private fun nickNameTo(screen: huaweiBranchModifyNickName, text: String) {
        screen.findViewById<EditText>(R.id.accountText).setText(text)
        screen.findViewById<Button>(R.id.okBtn).performClick()
    }

    @Test
    fun changesTheNickName() {
        signInAndOpenAccountCentre()
        val screen = host(huaweiBranchModifyNickName::class.java)
        // Whitespace is removed before the check, so " ab cd " becomes "abcd", which the confirm
        // screen shows after the tips3 text.
        nickNameTo(screen, " ab cd ")
        val tips = open(huaweiBranchTipsView::class.java)
        assertEquals(text(R.string.tips3) + " abcd", tips.findViewById<TextView>(R.id.showText).text.toString())
        tips.confirmButton!!.performClick()
        // Confirming writes the new nickname to the session and to preferences; both screens then
        // close.
        waitUntil { store.nickName == "abcd" }
        assertEquals("abcd", prefs.getString("huaweibranch_access_nickName", ""))
        waitUntil { screen.isFinishing && tips.isFinishing }
    }

    @Test
    fun aNickNameHasFourToTwelveCharactersWithoutWhitespace() {
        startGame()
        val screen = host(huaweiBranchModifyNickName::class.java)
        // A name of only whitespace gives nullNickName. "a b c" becomes "abc", three characters,
        // and gives the length toast. Twelve characters open the confirm screen, while thirteen
        // start no screen at all.
        nickNameTo(screen, "   ")
        waitForToast(text(R.string.nullNickName))
        nickNameTo(screen, "a b c")
        waitForToast(text(R.string.nickNameLengthToast))
        nickNameTo(screen, "abcdefghijkl")
        assertEquals(huaweiBranchTipsView::class.java.name,
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component!!.className)
        nickNameTo(screen, "abcdefghijklm")
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
    }

    @Test
    fun savesAScreenshotOnceStorageIsAllowed() {
        val info = signInAndOpenAccountCentre()
        info.click(R.id.screenshotBtn)
        val request = shadowOf(info).lastRequestedPermission
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0])
        info.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        // A denied request shows the photoAlbum text, and a granted one saves the picture.
        waitForToast(text(R.string.photoAlbum))
        info.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        waitForToast(text(R.string.saveToAlbumScuuess))
        // The toast is reset so that the next wait needs a new save toast, not the one already
        // shown.
        ShadowToast.reset()
        // With storage already granted, a click alone leads to the save toast.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        info.click(R.id.screenshotBtn)
        waitForToast(text(R.string.saveToAlbumScuuess))
    }

    @Test
    fun backFinishesEachScreen() {
        startGame()
        val screens = listOf(
            host(huaweiBranchRegisterView::class.java),
            host(huaweiBranchUserInfoView::class.java),
            host(huaweiBranchModifyNickName::class.java),
        )
        for (screen in screens) {
            // Each screen is built by the test itself, and its back button must finish it.
            screen.findViewById<View>(R.id.backBtn).performClick()
            assertTrue(screen.javaClass.simpleName, screen.isFinishing)
        }
    }
}
