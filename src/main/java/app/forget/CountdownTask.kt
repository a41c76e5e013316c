package app.forget

import android.os.Looper
import com.taldador.huaweibranch.R
import com.taldador.huaweibranch.view.forget.huaweiBranchForgetView

/**
 * Counts the forget screen's get-code button down, once a second on the screen's handler: while
 * counting the button is disabled and shows the seconds left, e.g. "30S". At 0, or once counting
 * is cleared, the button is enabled with its label and the count goes back to 30.
 */
class CountdownTask : Runnable {
    override fun run() {
        val handler = huaweiBranchForgetView.handler ?: return
        if (Looper.myLooper() != handler.looper) {
            handler.post(this)
            return
        }
        val button = huaweiBranchForgetView.getButton
        if (huaweiBranchForgetView.counting && huaweiBranchForgetView.countdown > 0) {
            button?.isEnabled = false
            button?.text = "${huaweiBranchForgetView.countdown}S"
            huaweiBranchForgetView.countdown--
            handler.postDelayed(this, 1000)
        } else {
            huaweiBranchForgetView.counting = false
            huaweiBranchForgetView.countdown = 30
            button?.isEnabled = true
            button?.setText(R.string.getCode)
        }
    }
}
