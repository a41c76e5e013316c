package app.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.taldador.huaweibranch.view.login.huaweiBranchLoginView

/**
 * The game's way into the kit.
 */
object LoginEntry {
    /**
     * Hands the kit the game's screen and its receiver of messages 20481 to 20484, then opens the
     * login screen: as auto-login (type 2) when a login type is saved, else as the form (type 1).
     */
    fun start(activity: Activity, receiver: (Int, String) -> Unit) {
        SharedState.appContext = activity
        SharedState.handler = LoginMessageHandler(Looper.getMainLooper())
        SharedState.receiver = receiver
        val saved = activity.getSharedPreferences("file", Context.MODE_PRIVATE)
            .getString("huaweibranch_access_logintype", "")
        openLogin(if (saved.isNullOrEmpty()) 1 else 2)
    }

    fun openLogin(type: Int) {
        val context = SharedState.appContext!!
        context.startActivity(Intent(context, huaweiBranchLoginView::class.java).putExtra("type", type))
    }
}
