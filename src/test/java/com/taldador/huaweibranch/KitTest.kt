package com.taldador.huaweibranch

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.widget.Button
import app.http.HttpClient
import app.login.SharedState
import app.settings.AppConfig
import com.sun.net.httpserver.HttpServer
import com.huawei.hms.support.account.AccountAuthManager
import com.huawei.hms.support.account.request.AccountAuthParams
import com.taldador.huaweibranch.view.forget.huaweiBranchForgetView
import com.taldador.huaweibranch.view.info.huaweiBranchUserInfoView
import com.taldador.huaweibranch.view.login.huaweiBranchLoginView
import com.taldador.huaweibranch.view.tips.huaweiBranchTipsView
import game.GameActivity
import org.json.JSONObject
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast

/**
 * Runs the kit as the example game joins it: the game starts the stand-in server and the kit, and
 * each screen the kit starts is built from the intent it started.
 */
@RunWith(RobolectricTestRunner::class)
abstract class KitTest {
    lateinit var game: GameActivity
    val account = "player@example.com"
    val store: AppConfig get() = AppConfig.getStateStore()
    val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("file", Context.MODE_PRIVATE)
    private val controllers = HashMap<Activity, ActivityController<*>>()
    private val answeringServers = ArrayList<HttpServer>()

    @Before
    fun resetKit() {
        // Frames come only as the clock moves, so the endless auto-login spinner can't hold up an
        // idle; waitUntil moves the clock a frame at a time.
        ShadowChoreographer.setPaused(true)
        huaweiBranchForgetView.counting = false
        huaweiBranchForgetView.countdown = 30
        SharedState.loadingView = null
        AccountAuthManager.getService(null, AccountAuthParams.DEFAULT_AUTH_REQUEST_PARAM).signOut()
    }

    @After
    fun stopServer() {
        if (::game.isInitialized) game.server.stop()
        for (server in answeringServers) server.stop(0)
    }

    fun saveLogin(token: String, account: String, loginType: String) {
        prefs.edit().putString("huaweibranch_access_token", token).putString("huaweibranch_access_account", account)
            .putString("huaweibranch_access_logintype", loginType).commit()
    }

    fun startGame(): huaweiBranchLoginView {
        game = Robolectric.buildActivity(GameActivity::class.java).setup().get()
        return open(huaweiBranchLoginView::class.java)
    }

    /** Builds the screen that the kit started last, which must be of class cls. */
    fun <T : Activity> open(cls: Class<T>): T {
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(cls.name, intent.component!!.className)
        return Robolectric.buildActivity(cls, intent).setup().also { controllers[it.get()] = it }.get()
    }

    /** The user leaves a screen that open built: it is paused, stopped and destroyed. */
    fun leave(screen: Activity) {
        controllers[screen]!!.pause().stop().destroy()
    }

    /** The URL of a server on 127.0.0.1 that answers every request with body once gate opens. */
    fun answering(body: String, gate: CountDownLatch = CountDownLatch(0)): String {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            gate.await(10, TimeUnit.SECONDS)
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        answeringServers.add(server)
        return "http://127.0.0.1:${server.address.port}/"
    }

    /** A screen that the game opens itself. */
    fun <T : Activity> host(cls: Class<T>): T = Robolectric.buildActivity(cls).setup().get()

    fun waitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10000
        while (!condition() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        }
        assertTrue("condition not met in time", condition())
    }

    /** The labels that button shows, in order, over the next seconds. */
    fun labelsOver(button: Button, seconds: Int): List<String> {
        val labels = mutableListOf(button.text.toString())
        repeat(seconds * 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (button.text.toString() != labels.last()) labels.add(button.text.toString())
        }
        return labels
    }

    fun lastToast(): String? = ShadowToast.getTextOfLatestToast()

    fun waitForToast(text: String) {
        waitUntil { lastToast() == text }
    }

    fun text(id: Int): String = RuntimeEnvironment.getApplication().getString(id)

    /** A request straight to the stand-in server, as another device would send it. */
    fun serverCall(path: String, vararg fields: Pair<String, String>): JSONObject {
        val params = JSONObject()
        for ((key, value) in fields) params.put(key, value)
        return JSONObject(HttpClient.post(game.server.url(path), params))
    }

    fun register(account: String, password: String) =
        serverCall("register", "account" to account, "password" to password)

    /** Signs in through the login form; the kit's screens close. */
    fun signInWithAccount(login: huaweiBranchLoginView, account: String, password: String) {
        login.accountInput!!.setText(account)
        login.passwordInput!!.setText(password)
        login.loginSubmitButton!!.performClick()
        waitUntil { game.received.isNotEmpty() }
    }

    /** Registers and signs in with account, then the game opens the account centre. */
    fun signInAndOpenAccountCentre(): huaweiBranchUserInfoView {
        val login = startGame()
        register(account, "secret1")
        signInWithAccount(login, account, "secret1")
        game.received.clear()
        return host(huaweiBranchUserInfoView::class.java)
    }

    fun signInAsGuest(login: huaweiBranchLoginView) {
        login.guestLoginButton!!.performClick()
        open(huaweiBranchTipsView::class.java).confirmButton!!.performClick()
        waitUntil { game.received.isNotEmpty() }
    }

    fun deadUrl(): String = accountserver.AccountServer().apply { stop() }.url("gone")
}
