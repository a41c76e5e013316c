// Stand-in for Facebook's sign-in SDK (the core types): a plain replacement that lets the kit's
// Facebook login run without the real service. See login/LoginManager.kt for the login itself.
package com.facebook

import android.content.Intent

interface FacebookCallback<T> {
    fun onSuccess(result: T)
    fun onCancel()
    fun onError(error: FacebookException)
}

class FacebookException(message: String) : RuntimeException(message)

class AccessToken(val token: String, val userId: String)

/**
 * The signed-in Facebook user: set by a successful login, cleared by a log-out.
 */
class Profile(val id: String) {
    companion object {
        private var current: Profile? = null

        fun getCurrentProfile(): Profile? = current

        fun setCurrentProfile(profile: Profile?) {
            current = profile
        }
    }
}

/**
 * Routes activity results to the callback registered for their request code.
 */
interface CallbackManager {
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean

    object Factory {
        fun create(): CallbackManager = Registry()
    }

    class Registry : CallbackManager {
        val callbacks = HashMap<Int, (Int, Intent?) -> Unit>()

        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
            val callback = callbacks[requestCode] ?: return false
            callback(resultCode, data)
            return true
        }
    }
}
