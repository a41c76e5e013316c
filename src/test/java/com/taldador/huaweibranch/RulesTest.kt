/*
 * Checks the BranchUtils input rules and encoders on their own, with a hosted register screen used
 * as the validators' context. The account and password checks report a failure through a toast,
 * which lastToast reads back. The request signature and the Base64 output are compared with values
 * built independently.
 */
package com.taldador.huaweibranch

import app.encoding.BranchUtils
import app.encoding.Sha256Utils
import app.settings.AppConfig
import com.taldador.huaweibranch.view.register.huaweiBranchRegisterView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import java.util.Base64

class RulesTest : KitTest() {
    @Test
    fun anAccountIsAnEmailOfSixToThirtyCharacters() {
        val screen = host(huaweiBranchRegisterView::class.java)
        // An empty account is refused without any toast.
        assertFalse(BranchUtils.isValidAccount(screen, ""))
        assertNull(lastToast())
        val cases = mapOf(
            "a@b.c" to R.string.shortaccount,
            "player" to R.string.mustemail,
            "a".repeat(20) + "@example.com" to R.string.longaccount,
        )
        for ((account, message) in cases) {
            assertFalse(account, BranchUtils.isValidAccount(screen, account))
            assertEquals(text(message), lastToast())
        }
        // The reset makes the following assertNull prove that the valid 24-character account
        // showed no toast.
        ShadowToast.reset()
        assertTrue(BranchUtils.isValidAccount(screen, "player.one@example.co.uk"))
        assertNull(lastToast())
    }

    @Test
    fun aPasswordHasSixToTwentyCharacters() {
        val screen = host(huaweiBranchRegisterView::class.java)
        // An empty password is refused as well, but its toast is not checked.
        assertFalse(BranchUtils.isValidPassword(screen, ""))
        assertFalse(BranchUtils.isValidPassword(screen, "12345"))
        assertEquals(text(R.string.shortpassword), lastToast())
        assertFalse(BranchUtils.isValidPassword(screen, "x".repeat(21)))
        assertEquals(text(R.string.longpassword), lastToast())
        // Both ends are accepted: 6 and 20 characters pass, while 5 and 21 fail.
        assertTrue(BranchUtils.isValidPassword(screen, "123456"))
        assertTrue(BranchUtils.isValidPassword(screen, "x".repeat(20)))
    }

    @Test
    fun theSignatureHashesTheSortedFieldsBetweenTheTwoSecrets() {
        val config = AppConfig.getInstance()
        config.userPwd = "pwd"
        config.appSecret = "secret"
        val params = JSONObject().put("b", "2").put("a", 1).put("c", "x y")
        // The fields are sorted by key as a, b, c and joined as key=value with &, with the space
        // in "x y" kept as it is. The result is put between userPwd and appSecret and then hashed.
        // Empty params give "" and not a hash of the two secrets alone.
        assertEquals(Sha256Utils.sha256Hex("pwda=1&b=2&c=x ysecret"), BranchUtils.signParams(params))
        assertEquals("", BranchUtils.signParams(JSONObject()))
        // Pins sha256Hex itself to a fixed lowercase hex digest, so the signature check above
        // cannot pass through a wrong hash.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", Sha256Utils.sha256Hex("abc"))
    }

    @Test
    fun base64EncodesLikeTheStandard() {
        // The first four inputs are 1 to 4 bytes long and cover every padding case. The last two
        // are non-ASCII, and toByteArray turns them into UTF-8 bytes, so base64Encode must encode
        // the UTF-8 bytes as well.
        for (text in listOf("M", "Ma", "Man", "Many", "昵称 nick", "\u00ff\u00fe")) {
            assertEquals(Base64.getEncoder().encodeToString(text.toByteArray()), BranchUtils.base64Encode(text))
        }
    }
}
