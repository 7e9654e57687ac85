package app.webview

import android.webkit.ValueCallback

import ru.torravex.app.MainActivity

class UserIdCallback(private val activity: MainActivity) : ValueCallback<String> {
    override fun onReceiveValue(value: String?) {
        // evaluateJavascript reports its result as JSON: the meta tag's text comes in quotes, and a
        // script null as the literal text null, which is rejected here.
        val userId = value?.trim()?.removeSurrounding("\"")
        if (!userId.isNullOrEmpty() && "null" != userId) {
            activity.saveUserId(userId)
        }
    }
}
