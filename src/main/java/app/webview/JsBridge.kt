/*
 * Methods that page scripts can call. One stores a non-empty user id on the activity, the other
 * clears user data.
 */
package app.webview

import android.webkit.JavascriptInterface

import ru.torravex.app.MainActivity

class JsBridge(private val activity: MainActivity) {
    @JavascriptInterface
    fun setUserId(userId: String?) {
        if (!userId.isNullOrEmpty()) {
            activity.saveUserId(userId)
        }
    }

    @JavascriptInterface
    fun onLogout() {
        activity.clearUserData()
    }
}
