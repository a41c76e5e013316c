/*
 * Shows the signed-in account's name, id and nickname in a full-screen activity, and routes its
 * buttons to clearing, logging out, switching account, changing or binding credentials, saving a
 * screenshot, and closing. onCreate fills the labels from the AppConfig state store and shows the
 * modify or bind button depending on the stored login type. The click handlers reach the activity
 * through the companion's instance, which onCreate sets and onDestroy clears. Logging out builds a
 * signed JSON request and posts it on a new thread. On a "200" reply it finishes every registered
 * activity and ends the process.
 */
package com.taldador.huaweibranch.view.info

import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.taldador.huaweibranch.R
import com.taldador.huaweibranch.view.forget.huaweiBranchForgetView
import com.taldador.huaweibranch.view.tips.huaweiBranchTipsView

import app.settings.AppConfig
import app.encoding.BranchUtils
import app.branch.BranchBaseActivity
import app.access.ActivityRegistry
import app.login.SharedState
import app.http.HttpClient

import org.json.JSONObject

import java.io.OutputStream
import java.util.Calendar

class huaweiBranchUserInfoView : BranchBaseActivity() {
    /**
     * Request code passed to requestPermissions in onScreenshotClick and matched again in
     * onRequestPermissionsResult.
     */
    private val REQUEST_PERMISSION_SCREENSHOT = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_huaweibranch_userinfo)
        // Registering here lets doLogout finish this activity together with the others after a
        // successful logout.
        ActivityRegistry.lazyInstance.addActivity(this)
        // Every click handler dereferences instance with !!, so it has to be set before any button
        // can be pressed.
        instance = this
        activityName = "huaweiBranchUserInfoView"
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        window.setGravity(Gravity.CENTER)

        val store = AppConfig.getStateStore()

        findViewById<TextView>(R.id.accountPromptText).setText(store.accountName)
        findViewById<TextView>(R.id.idPromptText).setText(store.userId)
        findViewById<TextView>(R.id.namePrompttText).setText(store.nickName)
        val clearBtn = findViewById<Button>(R.id.clearBtn)
        val exitBtn = findViewById<Button>(R.id.exitBtn)
        val switchBtn = findViewById<Button>(R.id.switchBtn)

        val modifyBtn = findViewById<Button>(R.id.modifyBtn)
        val bindBtn = findViewById<Button>(R.id.bindBtn)

        clearBtn.setOnClickListener  { v -> onClearClick(v) }
        exitBtn.setOnClickListener   { v -> onExitClick(v) }
        switchBtn.setOnClickListener { v -> onSwitchClick(v) }
        modifyBtn.setOnClickListener { v -> onModifyClick(v) }
        bindBtn.setOnClickListener   { v -> onBindClick(v) }
        findViewById<Button>(R.id.screenshotBtn).setOnClickListener { v -> onScreenshotClick(v) }
        findViewById<ImageView>(R.id.backBtn).setOnClickListener { v -> onBackClick(v) }

        Log.d(activityName, "getLoginType is " + store.loginType)

        clearBtn.visibility = View.VISIBLE
        exitBtn.visibility = View.VISIBLE
        switchBtn.visibility = View.VISIBLE

        // A loginType of "1" shows the bind button and "2" shows the modify button; any other
        // value leaves both as the layout defines them.
        if (store.loginType == "1") {
            bindBtn.visibility = View.VISIBLE
        } else if (store.loginType == "2") {
            modifyBtn.visibility = View.VISIBLE
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing the static reference stops it from pointing at a destroyed activity.
        instance = null
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == REQUEST_PERMISSION_SCREENSHOT) {
            // Only the first result is checked because one permission was requested; an empty
            // array, as from a cancelled request, falls through to the photoAlbum toast.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                saveScreenshot(instance!!)
                return
            }
            BranchUtils.showToast(BranchUtils.getString(instance!!, R.string.photoAlbum))
        }
    }

    private fun onClearClick(view: View?) {
        val bundle = Bundle()
        // The tips screen receives index "2" and an empty value; how it reads them is up to that
        // screen.
        bundle.putString("index", "2")
        bundle.putString("value", "")

        val intent = Intent(instance, huaweiBranchTipsView::class.java).putExtras(bundle)
        instance!!.startActivity(intent)
    }

    private fun onExitClick(view: View?) {
        // Logout needs both a network connection and a non-empty server URL; either failure shows
        // its own toast and leaves the screen open.
        if (!BranchUtils.isNetworkAvailable(instance!!)) {
            BranchUtils.showToast(BranchUtils.getString(instance!!, R.string.nonetwork))
            return
        }

        val url = AppConfig.getStateStore().serverUrl
        if (url.isEmpty()) {
            BranchUtils.showToast(BranchUtils.getString(
                instance!!,R.string.interfaceNameFailed))
            return
        }

        logout()
    }

    private fun onSwitchClick(view: View?) {
        if (!BranchUtils.isNetworkAvailable(instance!!)) {
            BranchUtils.showToast(BranchUtils.getString(instance!!, R.string.nonetwork))
            return
        }
        // Account switching is only attempted when the network check passes, and it is always
        // called with an empty string.
        BranchUtils.switchAccount("")
    }

    private fun onModifyClick(view: View?) {
        val intent = Intent(instance, huaweiBranchForgetView::class.java)
        val bundle = Bundle()
        // Modify and bind open the same screen, told apart only by index "2" here and "3" in
        // onBindClick, both with an empty email.
        bundle.putString("index", "2")
        bundle.putString("email", "")
        intent.putExtras(bundle)
        instance!!.startActivity(intent)
    }

    private fun onBindClick(view: View?) {
        val intent = Intent(this, huaweiBranchForgetView::class.java)
        val bundle = Bundle()
        bundle.putString("index", "3")
        bundle.putString("email", "")
        intent.putExtras(bundle)
        startActivity(intent)
    }

    private fun onScreenshotClick(view: View?) {
        val permission = ContextCompat.checkSelfPermission(instance!!, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)

        // Without the permission the save waits for onRequestPermissionsResult; with it the
        // screenshot is saved at once.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(instance!!, arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_PERMISSION_SCREENSHOT)
        } else {
            saveScreenshot(instance!!)
        }
    }

    private fun onBackClick(view: View?) {
        finish()
    }

    private fun saveScreenshot(activity: huaweiBranchUserInfoView) {
        val displayMetrics = activity.resources.displayMetrics
        val width = displayMetrics.widthPixels
        val height = displayMetrics.heightPixels
        // The bitmap matches the display size, so a 1080 by 2340 screen at 4 bytes per ARGB_8888
        // pixel needs 10,108,800 bytes.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        for (i in 0 until bitmap.height) {
            for (j in 0 until bitmap.width) {
                if (Color.alpha(bitmap.getPixel(j, i)) == 0) {
                    bitmap.setPixel(j, i, Color.TRANSPARENT)
                }
            }
        }

        val canvas = Canvas(bitmap)
        // Drawing the decor view captures the whole window, not just the content layout.
        activity.window.decorView.draw(canvas)

        // Each save inserts a new entry with the same display name "Screenshot".
        var filename = "Screenshot"
        val values = ContentValues()
        values.put(MediaStore.Images.Media.DISPLAY_NAME, filename)
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png")
        val calendar = Calendar.getInstance()
        // DATE_ADDED counts seconds since the epoch.
        values.put(MediaStore.Images.Media.DATE_ADDED, calendar.timeInMillis / 1000)
        // If insert returns null, nothing is written and no toast appears.
        val uri = activity.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        if (null != uri) {
            val outputStream: OutputStream? = activity.contentResolver.openOutputStream(uri)
             // The success toast is shown inside use, after compress returns, and use then closes
             // the stream; PNG is lossless, so the quality of 100 has no effect.
             outputStream?.use {
                 bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
                 BranchUtils.showToast(BranchUtils.getString(activity, R.string.saveToAlbumScuuess))
             }
        }
    }

    companion object {
        var instance: huaweiBranchUserInfoView? = null

        private fun logout() {
            val loginParam = JSONObject()
            // Four values come from BranchBaseActivity and three from the state store; the
            // nickname is Base64-encoded before sending.
            loginParam.put("CHANNEL_ID", BranchBaseActivity.mediaKey)
            loginParam.put("phone_md5_code", BranchBaseActivity.userId)
            loginParam.put("APPID", BranchBaseActivity.sourceKey)
            loginParam.put("PLATFORM_ID", BranchBaseActivity.channelKey)
            val store = AppConfig.getStateStore()
            loginParam.put("user_id", store.userId)
            loginParam.put("nickName", BranchUtils.base64Encode(store.nickName))
            loginParam.put("logintime", store.loginTime)

            // SIGN is added only after signing, so the signature covers exactly the seven fields
            // put above.
            val newSign = BranchUtils.signParams(loginParam)
            Log.d(BranchBaseActivity.activityName, "doLogout newSign is " + newSign)
            loginParam.put("SIGN", newSign)
            // The logout request runs off the main thread
            Thread { doLogout(loginParam) }.start()
        }

        private fun doLogout(loginParam: JSONObject) {
            val url = AppConfig.getStateStore().serverUrl
            Log.d(BranchBaseActivity.activityName, "doLogout url is " + url)
            // The post blocks this background thread until the server replies.
            val result = HttpClient.post(url, loginParam)
            Log.d(BranchBaseActivity.activityName, "doLogout result is " + result)

            // An empty or unreadable response counts as a failed logout; the screen stays open and
            // exitFailed is shown.
            val json = BranchUtils.readReply(result)
            if (json == null) {
                // If appContext is null, the method returns without showing any toast.
                BranchUtils.showToast(SharedState.appContext?.getString(R.string.exitFailed) ?: return)
                return
            }

            // The code is compared as the string "200"; org.json's getString throws if the key is
            // missing.
            if (json.getString("code") == "200") {
                // The shared app context is cleared before the activities are finished.
                SharedState.appContext = null

                val registry = ActivityRegistry.lazyInstance
                // The finally block makes System.exit(0) run even if finishing an activity throws.
                try {
                    for (activity in registry.activities)
                    {
                        activity.finish()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    System.exit(0)
                }

            } else {
                // Any other code leaves the app running and shows the server's msg text.
                BranchUtils.showToast(json.getString("msg"))
            }
        }
    }
}
