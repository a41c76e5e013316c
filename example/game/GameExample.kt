/*
 * A game joins the login kit here, and a Robolectric run drives it. GameActivity fills the shared
 * settings, sets the four request keys and starts the kit in onCreate, so building it already
 * queues the login screen's intent. GameExample then builds that screen from the queued intent and
 * prints its visible views. It signs in as a guest through the tips screen and polls until the
 * game's receiver records a message. The server lives as long as GameActivity and stops in its
 * onDestroy.
 */
package game

import accountserver.AccountServer
import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import app.branch.BranchBaseActivity
import app.login.LoginEntry
import app.settings.AppConfig
import com.taldador.huaweibranch.view.login.huaweiBranchLoginView
import com.taldador.huaweibranch.view.tips.huaweiBranchTipsView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The game's part: it fills the kit's settings and the four request keys, points the URLs at the
 * stand-in account server, and starts the kit with a receiver that prints what reaches it.
 */
class GameActivity : Activity() {
    val server = AccountServer()
    /**
     * Each message the kit sends is kept here in arrival order as (id, value); the run polls this
     * list to know that sign-in has finished.
     */
    val received = ArrayList<Pair<Int, String>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val config = AppConfig.getInstance()
        config.userPwd = "game-user-password"
        config.appSecret = "game-app-secret"
        config.isShowFacebook = true
        config.isShowHuawei = true
        config.isShowTour = true
        // The server writes its URLs into the settings here, before startKit, because the kit may
        // send its first request as soon as it starts.
        server.fill(config)
        // These keys go into every request, so they must be set before startKit opens the login
        // screen.
        BranchBaseActivity.mediaKey = "media-1"
        BranchBaseActivity.userId = "device-md5-1"
        BranchBaseActivity.sourceKey = "app-1"
        BranchBaseActivity.channelKey = "platform-1"
        startKit()
    }

    fun startKit() {
        LoginEntry.start(this) { id, value ->
            received.add(id to value)
            println("game received $id: $value")
        }
    }

    override fun onDestroy() {
        server.stop()
        super.onDestroy()
    }
}

/**
 * Runs the game under Robolectric: opens the kit, prints the login screen, then signs in as a
 * guest and prints what reaches the game.
 */
@RunWith(RobolectricTestRunner::class)
class GameExample {
    @Test
    fun run() {
        val game = Robolectric.buildActivity(GameActivity::class.java).setup().get()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // The screen is built from the intent the kit started. Window focus is given because the
        // screen applies its settings to its views when it gains focus.
        val login = Robolectric.buildActivity(huaweiBranchLoginView::class.java, app.nextStartedActivity)
            .setup().windowFocusChanged(true).get()
        println("login screen shows:")
        printViews(login.findViewById(android.R.id.content))

        println("signing in as a guest")
        login.guestLoginButton!!.performClick()
        val tips = Robolectric.buildActivity(huaweiBranchTipsView::class.java, app.nextStartedActivity).setup().get()
        tips.confirmButton!!.performClick()
        // Work queued on the main looper runs only when the loop idles it, so the loop idles it
        // every 20 ms until a message arrives or 10 seconds pass. Running out of time does not
        // fail the run.
        val deadline = System.currentTimeMillis() + 10000
        while (game.received.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        println("login screen finishing: ${login.isFinishing}")
    }

    /**
     * Prints a depth-first walk of the visible tree. A view that is not visible hides its whole
     * subtree. TextViews, including buttons and fields, print their text or else their hint, and
     * other leaves print only when they have a content description.
     */
    private fun printViews(view: View) {
        if (view.visibility != View.VISIBLE) return
        when (view) {
            is TextView -> println("  ${view.javaClass.simpleName} \"${view.text.ifEmpty { view.hint ?: "" }}\"")
            is ViewGroup -> for (i in 0 until view.childCount) printViews(view.getChildAt(i))
            else -> if (view.contentDescription != null) println("  image \"${view.contentDescription}\"")
        }
    }
}
