package app.tips

import android.os.CountDownTimer
import com.taldador.huaweibranch.view.tips.huaweiBranchTipsView

/**
 * Keeps the delete confirm button disabled for the tips screen's countdownSeconds, showing the
 * seconds left, e.g. "Delete(15S)", then enables it.
 */
class DeleteCountdownTimer(private val tipsView: huaweiBranchTipsView) :
    CountDownTimer(tipsView.countdownSeconds * 1000, 1000) {

    override fun onTick(millisUntilFinished: Long) {
        tipsView.confirmButton?.text = "Delete(${(millisUntilFinished + 999) / 1000}S)"
    }

    override fun onFinish() {
        tipsView.confirmButton?.isEnabled = true
        tipsView.confirmButton?.alpha = 1f
        tipsView.confirmButton?.text = "Delete"
    }
}
