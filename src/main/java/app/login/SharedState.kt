package app.login

import android.app.Activity
import android.view.View

/**
 * What the start hands on to the kit: the game's screen, the message handler, the game's receiver
 * of messages 20481 to 20484, and the loading spinner while it is shown.
 */
object SharedState {
    var appContext: Activity? = null
    var loadingView: View? = null
    var handler: LoginMessageHandler? = null
    var receiver: ((Int, String) -> Unit)? = null
}
