/*
 * Drives page-load UI and navigation rules for the WebView. Starting a load shows the progress
 * bar. Finishing a load hides the bar, stops the refresh spinner, logs out on login pages and runs
 * a script that passes the user-id meta tag to UserIdCallback. Logout links clear local user data
 * but still load in the WebView. Other web links off the portal host open in an external app.
 */
package app.webview

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import ru.torravex.app.MainActivity

class AppWebViewClient(private val activity: MainActivity) : WebViewClient() {
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        activity.progressBar.visibility = View.VISIBLE
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        if (url != null && url.contains("/login")) {
            MainActivity.logout(activity)
        }

        // Попытка извлечь USER_ID из <meta>
        view?.evaluateJavascript(
            """
                (function() {
                    var meta = document.querySelector('meta[name="auth-user-id"]');
                    if (meta) return meta.content;
                    return null;
                })()
                """.trimIndent(), UserIdCallback(activity)
        )
        activity.progressBar.visibility = View.GONE
        activity.swipeRefreshLayout.isRefreshing = false
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url.toString()
        if (url.contains("logout.php") || url.contains("/logout")) {
            // Очищаем локальные данные при переходе на страницу выхода
            activity.clearUserData()
            return false
        }
        // The "http" prefix also matches https. For example, a link to another site opens through
        // ACTION_VIEW, and returning true keeps the WebView from loading it.
        if (url.startsWith("http") && !isPortalHost(request.url.host)) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            return true
        }
        return false
    }

    private fun isPortalHost(host: String?): Boolean {
        // A missing or empty host counts as off-portal, so such web links open externally.
        if (host.isNullOrEmpty()) return false
        val normalized = host.lowercase()
        // The host is lowercased first, so the match ignores case and accepts the domain itself or
        // any subdomain.
        return normalized == "portal.example" || normalized.endsWith(".portal.example")
    }
}
