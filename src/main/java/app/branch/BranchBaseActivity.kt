package app.branch

import android.app.Activity

/**
 * Base of every kit screen. The companion holds the name of the screen shown last and the four
 * keys that every request to the account server carries, which the game sets before the start.
 */
open class BranchBaseActivity : Activity() {

    companion object {
        var activityName: String = ""
        var mediaKey: String = ""
        var userId: String = ""
        var sourceKey: String = ""
        var channelKey: String = ""
    }
}
