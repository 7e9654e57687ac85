package app.webview

import android.webkit.WebChromeClient

import ru.torravex.app.MainActivity

class FileChooserResultHandler(private val activity: MainActivity) : d.b_2, v1.k_2 {
    override fun a(result: Any?) {
        val activityResult = result as d.a_2
        // With no pending chooser callback there is nothing to deliver the result to.
        if (activity.fileChooserCallback == null) return

        val resultUris = WebChromeClient.FileChooserParams.parseResult(activityResult.c, activityResult.h)

        activity.fileChooserCallback?.onReceiveValue(resultUris)
        // Cleared after delivery so the same WebView callback is not invoked twice.
        activity.fileChooserCallback = null
    }
}
