/*
 * Handles messages on the given looper by their what code. Login and account results are passed to
 * SharedState.receiver as the code plus a string. Two codes show the value as a toast, and two
 * more add or remove a full-screen loading overlay. Most branches need SharedState.appContext and
 * do nothing when it is null. That context is used as an Activity, since addContentView is called
 * on it. SharedState.loadingView links show and hide: show runs only while it is null, and hide
 * clears it.
 */
package app.login

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast
import app.access.ActivityRegistry
import com.taldador.huaweibranch.R

@SuppressLint("StaticFieldLeak")
class LoginMessageHandler(looper: Looper) : Handler(looper) {
    @SuppressLint("ResourceAsColor")
    override fun handleMessage(info: Message) {
        super.handleMessage(info)

        Log.d("always", "id ${info.what}")
        when (info.what) {
            // login callback
            20481 -> {
                val data = info.data
                // The template turns a missing value into the text "null", so the empty check
                // below only catches an empty string, not an absent key.
                val jsonStr = "${data.getString("value")}"
                // Returns before forwarding when there is no context, even though the receiver
                // call does not use it.
                if (SharedState.appContext == null) return
                if (jsonStr.isEmpty()) return
                Log.d("always","onLoginCallback value is $jsonStr")
                SharedState.receiver?.invoke(info.what, jsonStr)
            }
            // Same forwarding as 20481, written as one condition and without the log.
            20484 -> {
                val data = info.data
                val jsonStr = "${data.getString("value")}"
                if (SharedState.appContext != null && jsonStr.isNotEmpty()) {
                    SharedState.receiver?.invoke(info.what, jsonStr)
                }
            }
            // account switch succeeded
            20482 -> {
                val data = info.data
                // The raw nullable value is kept here, and only the template in the receiver call
                // turns null into "null". An empty string is forwarded too.
                val jsonStr = data.getString("value")
                // The toast and the forwarding both happen only when a context exists.
                SharedState.appContext?.let{
                    val switchSuccess =
                        it.resources.getString(R.string.switchSuccess)
                    Toast.makeText(it, switchSuccess, Toast.LENGTH_SHORT).show()
                    SharedState.receiver?.invoke(info.what, "$jsonStr")

                }

            }
            // Forwarded without a toast and without an empty check.
            20483 -> {
                val data = info.data
                val jsonStr = data.getString("value")
                if (SharedState.appContext != null) {
                    SharedState.receiver?.invoke(info.what, "$jsonStr")

                }
            }
            // show the value as a short toast
            20485 -> {
                val data = info.data
                val jsonStr = "${data.getString("value")}"
                SharedState.appContext?.let {
                    Toast.makeText(it, jsonStr, Toast.LENGTH_SHORT).show()
                }

            }
            // show the value as a long toast
            20486 -> {
                val data = info.data
                val jsonStr = "${data.getString("value")}"
                SharedState.appContext?.let {
                    Toast.makeText(it, jsonStr, Toast.LENGTH_LONG).show()
                }

            }
            // show loading
            20487 -> {
                // Guards against stacking overlays, since repeated show messages do nothing while
                // a view is stored.
                if (SharedState.loadingView == null) {
                    Log.e("always", "showLoading" )
                    SharedState.appContext?.let {

                        // Inflated without a root, so the MATCH_PARENT params below decide its
                        // size.
                        val inflate = View.inflate(
                            it,
                            R.layout.activity_huaweibranch_loading,
                            null
                        )
                        val lp = FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT
                        )
                        // Adding content is done under the registry's shared lock.
                        synchronized(ActivityRegistry.lazyInstance.lock) {
                            it.addContentView(inflate, lp)
                        }
                        // Hide later removes this stored view. If the lookup yields null, a later
                        // show message adds a second overlay.
                        SharedState.loadingView = inflate.findViewById(R.id.loadingView)
                        val set = AnimationSet(true)
                        // Turns from 0 to 359 degrees about the image's center, at half its width
                        // and height.
                        val animation = RotateAnimation(0.0f, 359.0f,
                            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f
                        )
                        animation.repeatCount = Animation.INFINITE
                        animation.startOffset = 0
                        // Each turn takes 500 ms and repeats forever, and the linear interpolator
                        // keeps the speed even.
                        animation.duration = 500
                        set.interpolator = LinearInterpolator()
                        set.addAnimation(animation)
                        val loadTexture = inflate.findViewById<ImageView>(R.id.loadTexture)
                        loadTexture?.startAnimation(set)
                    }

                }
            }
            // hide loading
            20488 -> {

                // Removes the stored view from the parent it was added under.
                if (SharedState.loadingView != null) {
                    Log.e("always", "hideLoading" )
                    (SharedState.loadingView!!.parent as ViewGroup).removeView(
                        SharedState.loadingView
                    )
                    // Cleared so that the next show message builds a fresh overlay.
                    SharedState.loadingView = null
                }
            }
            else -> {
            }
        }
    }
}
