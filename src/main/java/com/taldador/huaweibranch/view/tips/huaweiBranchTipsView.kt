package com.taldador.huaweibranch.view.tips

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import app.access.ActivityRegistry
import app.branch.BranchBaseActivity
import app.encoding.BranchUtils
import encoding.ToastNotification
import settings.AppConfig
import app.tips.DeleteCountdownTimer
import com.taldador.huaweibranch.R

/**
 * Tip screen whose text and confirm action depend on the "index" extra ("1", "2" or "3"); any
 * other value shows no tip text, and the confirm button only reacts to a missing network.
 */
class huaweiBranchTipsView : BranchBaseActivity() {
    var tipType: String? = null
    var tipValue: String? = null
    var countdownSeconds: Long = 15
    var confirmButton: Button? = null
    var countDownTimer: DeleteCountdownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_huaweibranch_tips)
        ActivityRegistry.getInstance().addActivity(this)
        // The companion instance always points at the most recently created screen, and destroying
        // any copy clears it.
        instance = this
        activityName = "huaweiBranchTipsView"
        // Throws if the screen is started without extras.
        val extras = intent.extras!!
        tipType = extras.getString("index")
        tipValue = extras.getString("value")
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        window.setGravity(Gravity.CENTER)
        confirmButton = findViewById<View>(R.id.confirmBtn) as Button
        confirmButton!!.setOnClickListener { v: View? ->
            if (BranchUtils.isNetworkAvailable(instance!!)) {
                if (tipType == "1") {
                    // An empty interface name for this tip type shows a toast and ends the click.
                    if (AppConfig.getInstance().interfaceName1.isEmpty()) {
                        ToastNotification.showToast(instance!!, BranchUtils.getString2(instance!!,R.string.interfaceNameFailed),3)
                        return@setOnClickListener
                    }
                    throw NullPointerException()
                } else if (tipType == "2") {
                    if (AppConfig.getInstance().interfaceName2.isEmpty()) {
                        ToastNotification.showToast(instance!!, BranchUtils.getString2(instance!!,R.string.interfaceNameFailed),3)
                        return@setOnClickListener
                    }
                    throw NullPointerException()
                } else if (tipType == "3") {
                    if (AppConfig.getInstance().interfaceName3.isEmpty()) {
                        ToastNotification.showToast(instance!!, BranchUtils.getString2(instance!!,R.string.interfaceNameFailed),3)
                        return@setOnClickListener
                    }
                    throw NullPointerException()
                }
            } else {
                ToastNotification.showToast(instance!!, BranchUtils.getString2(instance!!,R.string.nonetwork),3)
            }
        }
        val showText = findViewById<View>(R.id.showText) as TextView
        if (tipType == "1") {
            showText.text = instance!!.resources.getString(R.string.tips1)
        } else if (tipType == "2") {
            showText.text = instance!!.resources.getString(R.string.tips2)
            confirmButton!!.isEnabled = false
            confirmButton!!.alpha = 0.5f
            // The label starts at 15 seconds, and the button stays disabled at half opacity.
            confirmButton!!.text = "Delete(${countdownSeconds}S)"
            countDownTimer = DeleteCountdownTimer(this)
            countDownTimer!!.start()
        } else if (tipType == "3") {
            // A missing "value" extra is appended as the text "null".
            showText.text = instance!!.resources.getString(R.string.tips3) + " " + tipValue
        }

        val backBtn = findViewById<View>(R.id.backBtn) as ImageView
        backBtn.setOnClickListener { v: View? -> finish() }
    }

    override fun onDestroy() {
        super.onDestroy()
        tipType = null
        confirmButton = null
        // Cancelling and dropping the timer, then clearing the static instance, leaves nothing
        // holding this destroyed screen.
        if (countDownTimer != null) {
            countDownTimer!!.cancel()
            countDownTimer = null
        }
        instance = null
    }

    companion object {
        var instance: huaweiBranchTipsView? = null
    }
}
