package app.encoding

import android.content.Context
import android.widget.Toast

object ToastNotification {
    /**
     * Shows text as a toast: a long one for more than two seconds, else a short one.
     */
    fun showToast(context: Context, text: String, seconds: Int) {
        Toast.makeText(context, text, if (seconds > 2) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
    }
}
