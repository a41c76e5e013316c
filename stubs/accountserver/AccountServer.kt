// Stand-in for the kit's account server: a small HTTP server on 127.0.0.1 (a port chosen when it
// starts) that keeps accounts, tokens, guests, Facebook and HUAWEI users, verification codes and
// nicknames in memory. Each path is one of AppConfig's URL settings; fill() points them here.
// Replies are {"code":"200","msg":..} plus the user's fields, or another code with a msg.
package accountserver

import app.settings.AppConfig
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID

class AccountServer {
    private class User(val userId: String, var account: String, var accountName: String) {
        var password = ""
        var nickName = accountName
        var token = ""
        var loginTime = ""
    }

    private val users = ArrayList<User>()
    private val guests = HashMap<String, User>()
    private val facebookUsers = HashMap<String, User>()
    private val huaweiUsers = HashMap<String, User>()

    /** The verification code last sent to each account. */
    val codes = HashMap<String, String>()
    private val random = SecureRandom()
    private var nextId = 10001

    private val routes: Map<String, (JSONObject) -> JSONObject> = mapOf(
        "register" to ::register,
        "idLogin" to ::idLogin,
        "autoLogin" to ::autoLogin,
        "huaweiLogin" to ::huaweiLogin,
        "facebookLogin" to ::facebookLogin,
        "guestLogin" to ::guestLogin,
        "logout" to ::logout,
        "forgetCode" to { request -> sendCode(request, true) },
        "changePasswordCode" to { request -> sendCode(request, true) },
        "bindCode" to { request -> sendCode(request, false) },
        "forgetPassword" to ::setPassword,
        "changePassword" to ::setPassword,
        "bindAccount" to ::bindAccount,
        "deleteAccount" to ::deleteAccount,
        "nickName" to ::changeNickName,
    )

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    init {
        server.createContext("/") { exchange ->
            val route = routes[exchange.requestURI.path.trim('/')]
            val reply = try {
                val request = JSONObject(exchange.requestBody.bufferedReader().readText())
                synchronized(this) { route?.invoke(request) ?: refuse("404", "no such path") }
            } catch (e: Exception) {
                refuse("400", "bad request: ${e.message}")
            }
            val body = reply.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}/$path"

    /** Points every URL setting of config at this server. */
    fun fill(config: AppConfig) {
        config.registerUrl = url("register")
        config.idLoginUrl = url("idLogin")
        config.autoLoginUrl = url("autoLogin")
        config.huaweiLoginUrl = url("huaweiLogin")
        config.facebookLoginUrl = url("facebookLogin")
        config.interfaceName1 = url("guestLogin")
        config.serverUrl = url("logout")
        config.forgetCodeUrl = url("forgetCode")
        config.changePasswordCodeUrl = url("changePasswordCode")
        config.bindCodeUrl = url("bindCode")
        config.forgetPasswordUrl = url("forgetPassword")
        config.changePasswordUrl = url("changePassword")
        config.bindAccountUrl = url("bindAccount")
        config.interfaceName2 = url("deleteAccount")
        config.interfaceName3 = url("nickName")
    }

    fun stop() = server.stop(0)

    private fun refuse(code: String, msg: String) = JSONObject().put("code", code).put("msg", msg)

    private fun ok(msg: String) = JSONObject().put("code", "200").put("msg", msg)

    private fun newUser(account: String, accountName: String): User {
        val user = User((nextId++).toString(), account, accountName)
        users.add(user)
        return user
    }

    private fun byAccount(account: String) = users.find { it.account == account }

    private fun decode(text: String) = String(Base64.getDecoder().decode(text))

    /** A sign-in: a fresh token and login time, and the user's fields. */
    private fun signIn(user: User): JSONObject {
        user.token = UUID.randomUUID().toString()
        user.loginTime = (System.currentTimeMillis() / 1000).toString()
        return ok("signed in").put("user_id", user.userId).put("account", user.account)
            .put("accountName", user.accountName).put("nickName", user.nickName)
            .put("access_token", user.token).put("logintime", user.loginTime)
    }

    private fun register(request: JSONObject): JSONObject {
        val account = request.getString("account")
        if (byAccount(account) != null) return refuse("1001", "account already registered")
        val user = newUser(account, account)
        user.password = request.getString("password")
        return signIn(user)
    }

    private fun idLogin(request: JSONObject): JSONObject {
        val user = byAccount(request.getString("account")) ?: return refuse("1002", "unknown account")
        if (user.password != request.getString("password")) return refuse("1003", "wrong password")
        return signIn(user)
    }

    private fun autoLogin(request: JSONObject): JSONObject {
        val token = request.getString("access_token")
        val user = users.find { token.isNotEmpty() && it.token == token }
        if (user == null || user.account != request.getString("account")) {
            return refuse("1004", "sign-in expired, please sign in again")
        }
        return signIn(user)
    }

    private fun guestLogin(request: JSONObject): JSONObject {
        val device = request.getString("phone_md5_code")
        val user = guests.getOrPut(device) {
            val id = nextId.toString()
            newUser("guest$id", "Guest $id")
        }
        return signIn(user)
    }

    private fun huaweiLogin(request: JSONObject): JSONObject {
        val code = request.optString("authorizationCode")
        if (code.isEmpty()) return refuse("1005", "no HUAWEI authorization code")
        val name = decode(request.getString("displayName"))
        val user = huaweiUsers.getOrPut(code) { newUser("huawei$nextId", name) }
        return signIn(user)
    }

    private fun facebookLogin(request: JSONObject): JSONObject {
        val facebookId = request.optString("facebook_id")
        if (facebookId.isEmpty() || request.optString("access_token").isEmpty()) {
            return refuse("1006", "bad Facebook token")
        }
        val user = facebookUsers.getOrPut(facebookId) { newUser("facebook$facebookId", "Facebook $facebookId") }
        return signIn(user)
    }

    private fun logout(request: JSONObject): JSONObject {
        val user = users.find { it.userId == request.getString("user_id") } ?: return refuse("1007", "unknown user")
        user.token = ""
        return ok("signed out")
    }

    /** A code for an existing account (forgot, change) or for a new email to bind a guest to. */
    private fun sendCode(request: JSONObject, existing: Boolean): JSONObject {
        val account = request.getString("account")
        if (existing && byAccount(account) == null) return refuse("1002", "unknown account")
        if (!existing && byAccount(account) != null) return refuse("1001", "account already registered")
        val code = (100000 + random.nextInt(900000)).toString()
        codes[account] = code
        println("account server: verification code for $account is $code")
        return ok("verification code sent")
    }

    private fun checkCode(request: JSONObject): Boolean {
        val account = request.getString("account")
        if (codes[account] != request.getString("code")) return false
        codes.remove(account)
        return true
    }

    private fun setPassword(request: JSONObject): JSONObject {
        val user = byAccount(request.getString("account")) ?: return refuse("1002", "unknown account")
        if (!checkCode(request)) return refuse("1008", "wrong verification code")
        user.password = request.getString("password")
        user.token = ""
        return ok("password changed")
    }

    private fun bindAccount(request: JSONObject): JSONObject {
        val guest = guests[request.getString("phone_md5_code")] ?: return refuse("1009", "no guest on this device")
        if (!checkCode(request)) return refuse("1008", "wrong verification code")
        guests.values.remove(guest)
        guest.account = request.getString("account")
        guest.accountName = guest.account
        guest.password = request.getString("password")
        return ok("account bound").put("account", guest.account)
    }

    private fun deleteAccount(request: JSONObject): JSONObject {
        val user = users.find { it.userId == request.getString("user_id") && it.account == request.getString("account") }
            ?: return refuse("1007", "unknown user")
        users.remove(user)
        guests.values.remove(user)
        facebookUsers.values.remove(user)
        huaweiUsers.values.remove(user)
        return ok("account deleted")
    }

    private fun changeNickName(request: JSONObject): JSONObject {
        val user = users.find { it.userId == request.getString("user_id") } ?: return refuse("1007", "unknown user")
        user.nickName = decode(request.getString("nickName"))
        return ok("nickname changed")
    }
}
