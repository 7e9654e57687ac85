package app.webview

import android.webkit.ValueCallback

import ru.torravex.app.MainActivity

class UserIdCallback(private val activity: MainActivity) : ValueCallback<String> {
    override fun onReceiveValue(value: String?) {
        var userId = value
        userId = userId?.trim()
        // evaluateJavascript reports a script null as the literal text null, which is rejected
        // here.
        if (!userId.isNullOrEmpty() && "null" != userId) {
            activity.saveUserId(userId)
        }
    }
}
