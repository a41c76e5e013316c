/*
 * Holds the kit's request URLs, keys and display switches alongside the signed-in session fields.
 * The companion hands out a single instance under getInstance, getConfig and getStateStore, so a
 * write through any of them is seen by all. SettingsFactory.instance builds that instance once, on
 * the first call, through Kotlin's default synchronized lazy.
 */
package app.settings

/**
 * The kit's settings, which the game fills before the start, and the signed-in session. The
 * companion hands out one instance under all three names.
 */
class AppConfig {
    var userPwd: String = ""
    var appSecret: String = ""
    var interfaceName1: String = ""
    var interfaceName2: String = ""
    var interfaceName3: String = ""
    var registerUrl: String = ""
    var idLoginUrl: String = ""
    var autoLoginUrl: String = ""
    var huaweiLoginUrl: String = ""
    var facebookLoginUrl: String = ""
    var serverUrl: String = ""
    var forgetCodeUrl: String = ""
    var changePasswordCodeUrl: String = ""
    var bindCodeUrl: String = ""
    var forgetPasswordUrl: String = ""
    var changePasswordUrl: String = ""
    var bindAccountUrl: String = ""
    var isShowFacebook: Boolean = false
    var isShowHuawei: Boolean = false
    var isShowTour: Boolean = false

    /**
     * Outside code can change account and loginType only through setAccount and setLoginType.
     */
    var account: String = ""
        private set
    var accountName: String = ""
    var userId: String = ""
    var nickName: String = ""
    var loginType: String = ""
        private set
    var loginTime: String = ""

    /**
     * getUrl returns registerUrl, not serverUrl.
     */
    fun getUrl(): String = registerUrl

    fun setAccount(value: String) {
        account = value
    }

    fun setLoginType(value: String) {
        loginType = value
    }

    companion object {
        private val shared: AppConfig by lazy(SettingsFactory.instance)

        fun getInstance(): AppConfig = shared

        fun getConfig(): AppConfig = shared

        fun getStateStore(): AppConfig = shared
    }
}
