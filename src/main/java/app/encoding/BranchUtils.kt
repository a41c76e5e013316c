/*
 * Gathers the kit's shared helpers: network and input checks, private preference storage, request
 * signing with SHA-256, a hand-written Base64 encoder, and the steps that follow a server reply.
 * Screens sign a JSONObject with signParams, post it, then pass the raw reply to onReply, which
 * sends a "200" reply to a success callback such as onLoginSuccess. That path writes the session
 * into AppConfig's state store, saves the login through saveLogin and permanentSave, notifies
 * SharedState.handler through postMessage and finishes every registered screen. Messages and
 * screen closing depend on SharedState.handler and SharedState.appContext having been set
 * beforehand.
 */
package app.encoding

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Message
import android.util.Log
import app.access.ActivityRegistry
import app.branch.BranchBaseActivity
import app.login.LoginEntry
import app.login.SharedState
import app.settings.AppConfig
import com.taldador.huaweibranch.R
import org.json.JSONException
import org.json.JSONObject
import java.util.TreeMap
import java.util.regex.Pattern

object BranchUtils {
    /**
     * Resolves resId through the context's resources, so an unknown id throws from the platform
     * lookup.
     */
    fun getString(context: Context,resId: Int): String {
        return context.resources.getString(resId)
    }

    /**
     * Counts only Wi-Fi or cellular transport as online. With no active network the capabilities
     * are null and the answer is false, and a network carrying neither transport, such as ethernet
     * alone, also yields false.
     */
    fun isNetworkAvailable(context: Context): Boolean {
        val connMgr = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connMgr.activeNetwork
        val capabilities = connMgr.getNetworkCapabilities(network)
        if (capabilities != null) {
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return true
            } else {
                return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
            }
        } else {
            return false
        }
    }
    /**
    /根据key保存到本地

     *@paramkey
     *@paramvalue
     */
    fun permanentSave(
        context: Context,
        key: String, value: String
    ) {
        // An empty key is refused with a log line instead of being written.
        if (key.isEmpty()) {
            Log.e("huaweiBranchUtils", "permanentSave key is null")
            return
        }
        // All values share the private preferences file named "file". apply() writes to disk in
        // the background, but a read made right after already sees the new value in memory.
        val sp = context.getSharedPreferences("file", Context.MODE_PRIVATE)
        val edit = sp.edit()
        edit.putString(key, value)
        edit.apply()
    }

    //verificatAccount
    fun isValidAccount(context:BranchBaseActivity,account: String): Boolean {
        if (account.isEmpty()) {
            Log.e("huaweiBranchUtils", "verificatAccount account is null")
            return false
        }
        //最多30个字符
        if (account.length > 30) {
            ToastNotification.showToast(context, getString(context,R.string.longaccount),3)
            return false
        }
        //至少6个字符
        if (account.length < 6) {
            ToastNotification.showToast(context, getString(context,R.string.shortaccount),3)
            return false
        }
        //验证是否为邮箱
        if (!isEmail(account)) {
            ToastNotification.showToast(context, getString(context,R.string.mustemail),3)
            return false
        }
        return true
    }


    private fun isEmail(email: String): Boolean {
        var isEmail = false
        if (email.isNotEmpty()) {
            val pattern =
                Pattern.compile("^\\s*\\w+(?:\\.{0,1}[\\w-]+)*@[a-zA-Z0-9]+(?:[-.][a-zA-Z0-9]+)*\\.[a-zA-Z]+\\s*$")
            val matcher = pattern.matcher(email)
            if (matcher.matches()) {
                isEmail = true
            }
        } else {
            Log.e("huaweiBranchUtils", "isEmail str is null")

        }
        return isEmail
    }

    //verificatPassword
    fun isValidPassword(context:BranchBaseActivity,password: String): Boolean {
        // Accepted lengths are 6 to 20 characters inclusive; an empty password only logs, and each
        // length failure shows its own toast.
        if (password.isEmpty()) {
            Log.e("huaweiBranchUtils", "verificatPassword password is null")
            return false
        }
        //最多20个字符
        if (password.length > 20) {
            ToastNotification.showToast(context, getString(context,R.string.longpassword),3)
            return false
        }
        //至少6个字符
        if (password.length < 6) {
            ToastNotification.showToast(context, getString(context,R.string.shortpassword),3)
            return false
        }
        return true
    }

    //验证参数加密
    fun signParams(params: JSONObject): String {
    // 1.空判断
        if (params.length() == 0) {
            Log.e("huaweiBranchUtils", "sortAndSHA256 json is null")
            return ""
        }

        // 2.SHA256
        val sb = StringBuilder("")
        //2.1 获取用户密码
        sb.append(AppConfig.getInstance().userPwd)

        //2.2 获取key升序排序后拼接计算SHA256
        val map: MutableMap<String, String> = TreeMap<String, String>()
        // Copying into the TreeMap sorts keys in ascending string order, and optString turns every
        // value, numbers and nested objects included, into text.
        val check: Iterator<*> = params.keys()
        while (check.hasNext()) {
            val key = check.next().toString()
            val value: String = params.optString(key)
            map[key] = value
        }
        // The joined string follows params2's key order, so this step relies on the new JSONObject
        // keeping the TreeMap's order. For params {b:2, a:1} the hashed input is user password +
        // "a=1&b=2" + app secret.
        val params2 = JSONObject(map)
        val sbParams = StringBuilder()
        val iterator: Iterator<*> = params2.keys()
        while (iterator.hasNext()) {
            val key = iterator.next() as String
            sbParams.append("&").append(key)
            sbParams.append("=").append(params2.getString(key))
        }
        // Each pair was written with a leading "&", so dropping the first character leaves
        // "a=1&b=2" rather than "&a=1&b=2".
        val substring = sbParams.substring(1)
        sb.append(substring)
        sb.append(AppConfig.getInstance().appSecret)
        return getSHA256(sb.toString())
    }

    /**
     * Rejects an empty input with IllegalArgumentException. From signParams the input always holds
     * at least one "key=" pair, so it is never empty there.
     */
    private fun getSHA256(str: String): String {
        if (str.isNotEmpty()) {
            return Sha256Utils.sha256Hex(str)
        } else {
            throw IllegalArgumentException("getSHA256 str cannot be empty")
        }
    }

    //base64编码
    fun base64Encode(str: String): String {
        // Encodes the UTF-8 bytes of str three at a time into four 6-bit indexes of
        // Base64.ALPHABET. A final one-byte group is padded with "==" and a two-byte group with
        // "=". An empty string throws instead of returning "".
        if (str.isNotEmpty()) {
            val data = str.toByteArray()
            val len = data.size
            var i = 0
            var b1: Int
            var b2: Int
            var b3: Int
            val sb = StringBuffer()
            while (i < len) {
                // Masking with 0xff turns a signed byte such as -1 into 255, so ushr 2 gives an
                // index from 0 to 63.
                b1 = data[i++].toInt() and 0xff
                if (i == len) {
                    sb.append(Base64.ALPHABET[b1 ushr 2])
                    sb.append(Base64.ALPHABET[(b1 and 0x3) shl 4])
                    sb.append("==")
                    break
                }
                b2 = data[i++].toInt()
                if (i == len) {
                    sb.append(Base64.ALPHABET[b1 ushr 2])
                    // The second index takes b1's low two bits and b2's high four bits: for bytes
                    // 77 and 97 it is (1 shl 4) or 6 = 22.
                    sb.append(Base64.ALPHABET[(b1 and 0x03) shl 4 or (b2 and 0xf0 shr 4)])
                    sb.append(Base64.ALPHABET[(b2 and 0x0f) shl 2])
                    sb.append("=")
                    break
                }
                b3 = data[i++].toInt()
                // A full group makes four indexes; for "Man" (77, 97, 110) they are 19, 22, 5 and
                // 46.
                sb.append(Base64.ALPHABET[b1 ushr 2])
                sb.append(Base64.ALPHABET[(b1 and 0x03) shl 4 or (b2 and 0xf0 shr 4)])
                sb.append(Base64.ALPHABET[(b2 and 0x0f) shl 2 or (b3 and 0xc0 shr 6)])
                sb.append(Base64.ALPHABET[b3 and 0x3f])
            }
            return sb.toString()
        } else {
            throw IllegalArgumentException("base64Encode str cannot be empty")
        }
    }

    /**
     * Posts a message with "value" to the kit's handler; safe to call from any thread.
     */
    fun postMessage(what: Int, value: String) {
        // The text travels in the Bundle under "value". When SharedState.handler is null the
        // message is still obtained but never sent, so the call has no visible effect.
        val bundle = Bundle()
        bundle.putString("value", value)
        val message = Message.obtain(SharedState.handler, what)
        message.data = bundle
        SharedState.handler?.sendMessage(message)
    }

    fun showToast(text: String) {
        // What appears on screen depends on how SharedState.handler treats code 20485; nothing is
        // displayed here directly.
        postMessage(20485, text)
    }

    /**
     * The server's reply as JSON, or null when it is empty or not JSON with a "code" and a "msg".
     */
    fun readReply(result: String): JSONObject? = try {
        // Any JSONException, including the one an empty string raises, becomes null. So does a
        // valid object lacking either key, such as {"code":200}.
        JSONObject(result).takeIf { it.has("code") && it.has("msg") }
    } catch (e: JSONException) {
        null
    }

    /**
     * Hands a "200" reply to onSuccess; any other code shows the reply's msg, and an empty or
     * unreadable reply is ignored.
     */
    fun onReply(result: String, onSuccess: (JSONObject) -> Unit) {
        // Runs on whatever thread calls it, so when called from sendTip's worker thread, onSuccess
        // also runs off the UI thread. A numeric code 200 matches too, since getString returns the
        // number as text.
        val reply = readReply(result) ?: return
        if (reply.getString("code") == "200") {
            onSuccess(reply)
        } else {
            showToast(reply.getString("msg"))
        }
    }

    /**
     * Every way in ends here: the session goes into the state store, the login is saved for the
     * next auto-login, the game is told with 20481 and the kit's screens close.
     */
    fun onLoginSuccess(reply: JSONObject, loginType: String) {
        // optString yields "" for any missing field, so an incomplete reply stores empty strings
        // rather than failing.
        val store = AppConfig.getStateStore()
        store.userId = reply.optString("user_id")
        store.setAccount(reply.optString("account"))
        store.accountName = reply.optString("accountName")
        store.nickName = reply.optString("nickName")
        store.loginTime = reply.optString("logintime")
        store.setLoginType(loginType)
        // store.account is read back after setAccount above, so that call must come first for the
        // new account to be the one saved.
        saveLogin(reply.optString("access_token"), store.account, loginType, store.nickName)
        // The whole reply goes to the handler as text, only after the login has been stored and
        // saved.
        postMessage(20481, reply.toString())
        closeScreens()
    }

    fun onRegisterSuccess(result: String) {
        // Unlike readReply, a malformed result throws JSONException here; the login type recorded
        // is "2".
        onLoginSuccess(JSONObject(result), "2")
    }

    fun saveLogin(token: String, account: String, loginType: String, nickName: String) {
        // Throws NullPointerException when SharedState.appContext has not been set. Passing four
        // empty strings overwrites every saved value with "", which is how the tips screen clears
        // a stored login.
        val context = SharedState.appContext!!
        permanentSave(context, "huaweibranch_access_token", token)
        permanentSave(context, "huaweibranch_access_account", account)
        permanentSave(context, "huaweibranch_access_logintype", loginType)
        permanentSave(context, "huaweibranch_access_nickName", nickName)
    }

    /**
     * Finishes every kit screen on the UI thread.
     */
    fun closeScreens() {
        // With no appContext nothing is closed. The loop runs on the UI thread, so it finishes
        // whatever screens the registry holds at that moment.
        SharedState.appContext?.runOnUiThread {
            for (activity in ActivityRegistry.lazyInstance.activities) {
                activity.finish()
            }
        }
    }

    /**
     * Closes the kit's screens, opens the login form and tells the handler with 20482.
     */
    fun switchAccount(value: String) {
        // Screens close first, then the login form opens with 1, and only then does the handler
        // get 20482 with value.
        closeScreens()
        LoginEntry.openLogin(1)
        postMessage(20482, value)
    }
}
