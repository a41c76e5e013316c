/*
 * Checks that messages posted through BranchUtils reach the started game in the order they were
 * posted, and that the toast and loading-spinner messages act on the game's screen. Posting is not
 * checked straight away: each test starts the game first and then waits with waitUntil or
 * waitForToast.
 */
package com.taldador.huaweibranch

import android.view.ViewGroup
import app.encoding.BranchUtils
import app.login.SharedState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class MessageHandlerTest : KitTest() {
    @Test
    fun passesMessagesToTheGameAndShowsToasts() {
        startGame()
        for (id in listOf(20481, 20483, 20484)) BranchUtils.postMessage(id, "value $id")
        // The empty value for 20484 is posted too, yet the expected list holds only three pairs,
        // so this post must not reach the game as a fourth entry.
        BranchUtils.postMessage(20484, "")
        BranchUtils.showToast("hello")
        waitUntil { game.received.size == 3 }
        assertEquals(listOf(20481 to "value 20481", 20483 to "value 20483", 20484 to "value 20484"), game.received)
        assertEquals("hello", lastToast())
        BranchUtils.postMessage(20486, "long")
        waitForToast("long")
    }

    @Test
    fun showsTheSpinnerOnTheGamesScreenThenRemovesIt() {
        startGame()
        BranchUtils.postMessage(20487, "")
        waitUntil { SharedState.loadingView != null }
        // The spinner object is kept because after 20488 it is cleared from SharedState, and only
        // this reference can show that it was also detached from the game's content frame.
        val spinner = SharedState.loadingView!!
        assertSame(game.findViewById<ViewGroup>(android.R.id.content), spinner.parent)
        BranchUtils.postMessage(20488, "")
        waitUntil { SharedState.loadingView == null }
        assertNull(spinner.parent)
    }
}
