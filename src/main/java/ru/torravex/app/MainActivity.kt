/*
 * Hosts the web front end in a full-screen WebView and links it to Android features. onCreate sets
 * up edge-to-edge insets, WebView settings, clients and the JS bridge, then picks the start URL
 * from the stored user_id and any sender_id in the launching intent; onNewIntent repeats the
 * sender_id check for later intents. The "user_prefs" preferences hold user_id, with 0 meaning no
 * user, and fcm_token; saveUserId and logout change them. Pending WebView requests (file chooser
 * callback, microphone PermissionRequest, download URL) wait in fields until the activity or
 * permission result arrives, then are answered and cleared.
 */
package ru.torravex.app

import android.Manifest
import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.core.net.toUri
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import app.webview.AppChromeClient
import app.webview.AppWebViewClient
import app.webview.BackPressCallback
import app.webview.ImageLongClickListener
import app.webview.JsBridge
import app.webview.LogoutTask
import app.webview.SaveFcmTokenTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {
    val scope = MainScope()
    /**
     * Assigned in onCreate; reading them earlier, for example through logout, throws
     * UninitializedPropertyAccessException.
     */
    lateinit var webView: WebView
    lateinit var progressBar: ProgressBar
    lateinit var swipeRefreshLayout: TopAreaSwipeRefreshLayout

    companion object {
        /**
         * Sentinel for no user: getInt returns it when user_id is absent, so a stored id of 0
         * reads as signed out.
         */
        const val DEFAULT_VALUE = 0

        /**
         * Signs the user out locally: drops user_id and wipes the WebView cache, history and all
         * cookies; it uses activity.webView, so it needs onCreate done and the main thread.
         */
        fun logout(activity: MainActivity) {
            val sharedPreferences = activity.getSharedPreferences("user_prefs", MODE_PRIVATE)
            sharedPreferences.edit {
                remove("user_id")
            }
            activity.webView.clearCache(true)
            activity.webView.clearHistory()
            CookieManager.getInstance().removeAllCookies(null)
        }

        /**
         * A null intent, missing extras or a null or empty sender_id give null; sender_id "42"
         * gives the chat page URL with receiver_id=42.
         */
        fun extractChatUrl(intent: Intent?): String? {
            val senderId = intent?.extras?.getString("sender_id")
            return if (!senderId.isNullOrEmpty()) {
                "https://talkbox.example/chat?receiver_id=$senderId"
            } else {
                null
            }
        }
    }

    var pendingPermissionRequest: PermissionRequest? = null
    /**
     * Request codes matched in onRequestPermissionsResult; they differ from each other and from
     * the 1 used for notifications.
     */
    val audioPermissionRequestCode = 101
    val storagePermissionRequestCode = 102

    var fileChooserCallback: ValueCallback<Array<Uri>>? = null

    /**
     * Created as a field so registration happens before the activity starts, as the Activity
     * Result API requires. A single item in data wins over clipData; a cancelled or empty result
     * yields null.
     */
    val activityResultLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val data = result.data
        var uris: Array<Uri>? = null

        if (result.resultCode == RESULT_OK) {
            if (data?.data != null) {
                uris = arrayOf(data.data!!)
            } else if (data?.clipData != null) {
                uris = Array(data.clipData!!.itemCount) { i -> data.clipData!!.getItemAt(i).uri }
            }
        }

        // Always answered, null meaning cancelled, then cleared so the same callback is never
        // called twice.
        fileChooserCallback?.onReceiveValue(uris)
        fileChooserCallback = null
    }

    @SuppressLint("SetJavaScriptEnabled", "Recycle")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Пытаемся запросить разрешение на отправку уведомлений через диалог
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                // The result for request code 1 matches neither branch in
                // onRequestPermissionsResult, so it is not acted on.
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
            }
        }

        webView = findViewById(R.id.webView)
        progressBar = findViewById(R.id.progressBar)
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout)

        // Включаем режим edge-to-edge
        WindowCompat.setDecorFitsSystemWindows(window, false)

        // Делаем системные панели прозрачными
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        window.navigationBarColor = android.graphics.Color.TRANSPARENT

        // Определяем текущую тему (светлая или темная)
        val nightModeFlags = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK

        // Управляем цветом иконок системных панелей
        val windowInsetsController = WindowInsetsControllerCompat(
            window, window.decorView
        )

        // Если светлая тема - устанавливаем темные иконки (true), если темная - светлые (false)
        windowInsetsController.isAppearanceLightStatusBars =
            nightModeFlags != Configuration.UI_MODE_NIGHT_YES
        windowInsetsController.isAppearanceLightNavigationBars =
            nightModeFlags != Configuration.UI_MODE_NIGHT_YES

        // Отключаем принудительное контрастное заполнение (рамки/разделители)
        window.isStatusBarContrastEnforced = false
        window.isNavigationBarContrastEnforced = false

        // Глобально перехватываем системную кнопку "назад"
        onBackPressedDispatcher.addCallback(this, BackPressCallback(this))

        val webSettings: WebSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.databaseEnabled = true
        webSettings.useWideViewPort = true
        webSettings.loadWithOverviewMode = true

        // Разрешаем смешанный контент
        webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        webSettings.allowFileAccess = true
        webSettings.allowContentAccess = true

        // Меняем User-Agent, чтобы показать, что это приложение Android
        webSettings.userAgentString = webSettings.userAgentString + " TalkboxAndroidApp/1.0"

        // Добавляем прокладку для вызовов из JS в Kotlin
        webView.addJavascriptInterface(JsBridge(this), "Android")

        // Only the bottom system-bar inset becomes padding, so content draws under the status bar
        // but stays above the navigation bar; insets are returned unconsumed for child views.
        val contentContainer = findViewById<View>(R.id.content_container)

        // Слушатель системных отступов
        ViewCompat.setOnApplyWindowInsetsListener(contentContainer) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())

            // Получаем отступы (здесь мы берем только низ)
            val bottom = systemBars.bottom

            // Убираем верхний отступ
            v.setPadding(0, 0, 0, bottom)

            // Возвращаем insets дальше
            insets
        }

        // Настраиваем жест свайпа для перезапуска WebView
        swipeRefreshLayout.setOnRefreshListener {
            // Reloads whatever page is current, not the start URL.
            webView.reload()
        }

        // Заменяем стандартный WebViewClient на наш AppWebViewClient
        webView.webViewClient = AppWebViewClient(this)

        // Заменяем стандартный WebChromeClient на наш AppChromeClient
        webView.webChromeClient = AppChromeClient(this)

        // Устанавливаем слушателя долгого нажатия для скачивания изображений
        webView.setOnLongClickListener(ImageLongClickListener(this))

        // Загружаем сайт или экран входа в зависимости от user_id
        val prefs = getSharedPreferences("user_prefs", MODE_PRIVATE)
        // A user_id other than 0 opens the chat page, otherwise the home page; a sender_id in the
        // intent overrides both, e.g. user_id 0 with sender_id "7" opens the chat with
        // receiver_id=7.
        val userId = prefs.getInt("user_id", DEFAULT_VALUE)
        var urlToLoad = if (userId != DEFAULT_VALUE) "https://talkbox.example/chat" else "https://talkbox.example"
        val chatUrl = extractChatUrl(intent)
        if (chatUrl != null) {
            urlToLoad = chatUrl
        }
        webView.loadUrl(urlToLoad)

        // Сохраняем fcm если оно ранее получено

        val fcmToken = prefs.getString("fcm_token", null)
        // A stored token is handed to SaveFcmTokenTask on every launch while a user id is stored.
        if (userId != DEFAULT_VALUE && fcmToken != null) {
            scope.launch(Dispatchers.IO, block = SaveFcmTokenTask(userId, fcmToken))
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Cancels scope, so SaveFcmTokenTask or LogoutTask jobs still running on Dispatchers.IO
        // are cancelled with the activity.
        scope.cancel()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // setIntent makes later getIntent calls return this intent; without a sender_id the
        // current page stays.
        setIntent(intent)

        extractChatUrl(intent)?.let { webView.loadUrl(it) }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Only grantResults[0] decides; an empty array, as when the request is interrupted, counts
        // as denial.
        if (requestCode == audioPermissionRequestCode) {
            // A grant passes only audio capture to the page, whatever resources the request
            // listed.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Разрешение выдано! Передаем странице доступ к микрофону
                pendingPermissionRequest?.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
            } else {
                // Разрешение отклонено
                pendingPermissionRequest?.deny()
            }
            pendingPermissionRequest = null
        } else if (requestCode == storagePermissionRequestCode) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                val url = pendingDownloadUrl
                if (url != null) {
                    downloadImage(url)
                }
            } else {
                Toast.makeText(this, "Разрешение на сохранение отклонено", Toast.LENGTH_SHORT)
                    .show()
            }
            // Cleared whether or not permission was granted, so a later grant cannot start this
            // download.
            pendingDownloadUrl = null
        }
    }

    var pendingDownloadUrl: String? = null

    /**
     * Queues the file with the system DownloadManager, which fetches it in the background and
     * notifies on completion. The name uses the current millisecond time, e.g. 1700000000000 gives
     * a name ending _1700000000000.jpg, always .jpg whatever the content type. Failures, such as a
     * non-http(s) URI that DownloadManager.Request rejects, are logged and shown as a toast.
     */
    fun downloadImage(url: String) {
        try {
            val filename = "Talkbox_${System.currentTimeMillis()}.jpg"
            val request = DownloadManager.Request(url.toUri())
            request.setTitle("Talkbox Image")
            request.setDescription("Загрузка изображения...")
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)

            // Сохраняем в общую папку Pictures
            request.setDestinationInExternalPublicDir(
                Environment.DIRECTORY_PICTURES, "Talkbox/$filename"
            )

            request.setAllowedOverMetered(true)
            request.setAllowedOverRoaming(true)

            val downloadManager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
            downloadManager.enqueue(request)

            Toast.makeText(this, "Загрузка изображения началась", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Log.e("Download", "Error downloading image", e)
            Toast.makeText(this, "Ошибка при загрузке изображения", Toast.LENGTH_SHORT).show()
        }
    }

    fun clearUserData() {
        // Returns at once; LogoutTask runs on Dispatchers.IO under scope and is cancelled with it.
        scope.launch(Dispatchers.IO, block = LogoutTask(this))
    }

    fun saveUserId(userIdStr: String) {
        // Non-numeric input such as "abc" is ignored; "15" becomes 15.
        val userId = userIdStr.toIntOrNull() ?: return

        val sharedPreferences = getSharedPreferences("user_prefs", Context.MODE_PRIVATE)
        val oldUserId = sharedPreferences.getInt("user_id", DEFAULT_VALUE)

        // Same id again: nothing changes and SaveFcmTokenTask is not re-run.
        if (userId == oldUserId) {
            return
        }

        // Only a switch from one user to another launches clearUserData; coming from 0 skips it.
        if (oldUserId != DEFAULT_VALUE) clearUserData()


        // The core-ktx edit applies by default: memory updates at once, the disk write happens in
        // the background.
        sharedPreferences.edit {
            putInt("user_id", userId)
        }

        // Если FCM токен уже успел прийти, но не был привязан к userId - сохраняем его таким образом.
        val existingFcm = sharedPreferences.getString("fcm_token", null)
        if (existingFcm != null) {
            scope.launch(Dispatchers.IO, block = SaveFcmTokenTask(userId, existingFcm))
        }
    }
}
