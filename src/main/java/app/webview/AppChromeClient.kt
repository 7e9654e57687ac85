/*
 * Connects WebView chrome events to MainActivity. Page progress drives its progress bar.
 * Microphone requests from web content are either granted at once or parked on the activity while
 * the system permission dialog runs. File-chooser requests open an image picker through the
 * activity's result launcher. The pending request and fileChooserCallback are stored on the
 * activity, so its result handlers must complete and clear them.
 */
package app.webview

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import ru.torravex.app.MainActivity

class AppChromeClient(private val activity: MainActivity) : WebChromeClient() {
    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        activity.progressBar.progress = newProgress
        // The bar stays visible up to 99 and hides at 100.
        activity.progressBar.visibility = if (newProgress < 100) View.VISIBLE else View.GONE
    }

    override fun onPermissionRequest(request: PermissionRequest) {
        val resources = request.resources
        for (resource in resources) {
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE == resource) {
                val hasPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
                if (hasPermission == PackageManager.PERMISSION_GRANTED) {
                    request.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
                } else {
                    activity.pendingPermissionRequest = request
                    ActivityCompat.requestPermissions(
                        activity,
                        arrayOf(Manifest.permission.RECORD_AUDIO),
                        activity.audioPermissionRequestCode
                    )
                }
                // Returns after the first audio-capture resource and grants only audio, even if
                // other resources were listed. Requests without audio go to the superclass
                // handler.
                return
            }
        }

        super.onPermissionRequest(request)
    }

    override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams): Boolean {
        // An earlier chooser callback gets null, so that page is not left waiting, before the new
        // callback replaces it.
        if (activity.fileChooserCallback != null) {
            activity.fileChooserCallback?.onReceiveValue(null)
            activity.fileChooserCallback = null
        }

        activity.fileChooserCallback = filePathCallback
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "image/*"

        try {
            activity.activityResultLauncher.launch(Intent.createChooser(intent, "Выберите изображение"))
        } catch (e: Exception) {
            // If the launch throws, the stored callback is dropped and false reports that no
            // chooser was shown.
            activity.fileChooserCallback = null
            return false
        }

        return true
    }
}
