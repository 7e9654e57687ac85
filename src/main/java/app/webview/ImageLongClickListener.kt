/*
 * On a long press over an image in the WebView, asks whether to save it. The image URL is passed
 * to SaveImageClickListener for the confirm button.
 */
package app.webview

import android.app.AlertDialog
import android.view.View
import android.webkit.WebView

import ru.torravex.app.MainActivity

class ImageLongClickListener(private val activity: MainActivity) : View.OnLongClickListener {
    override fun onLongClick(view: View): Boolean {
        val result = activity.webView.hitTestResult
        if (result.type == WebView.HitTestResult.IMAGE_TYPE || result.type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            val imageUrl = result.extra
            if (!imageUrl.isNullOrEmpty()) {
                val dialog = AlertDialog.Builder(activity)
                dialog.setTitle("Изображение")
                dialog.setMessage("Сохранить изображение на устройство?")
                dialog.setPositiveButton("Сохранить", SaveImageClickListener(activity, imageUrl))
                dialog.setNegativeButton("Отмена", null)
                dialog.show()
            }
            // An image hit consumes the long press even without a URL. Other hit types return
            // false so normal handling continues.
            return true
        }
        return false
    }
}
