/*
 * Delivers the picker's result to the WebView callback stored by AppChromeClient, then clears it
 * so each callback is answered once. If no callback is waiting, the result is dropped.
 */
package app.webview

import android.webkit.WebChromeClient
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback

import ru.torravex.app.MainActivity

class FileChooserResultHandler(private val activity: MainActivity) : ActivityResultCallback<ActivityResult> {
    override fun onActivityResult(result: ActivityResult) {
        if (activity.fileChooserCallback == null) return

        val resultUris = WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)

        activity.fileChooserCallback?.onReceiveValue(resultUris)
        activity.fileChooserCallback = null
    }
}
