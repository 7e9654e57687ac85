/*
 * Logs out in two steps. It posts the stored FCM token to the logout endpoint, then switches to
 * the main thread to run MainActivity.logout. Network errors are only logged, so the local logout
 * still happens when the request fails or when no token is stored.
 */
package app.webview

import android.content.Context
import android.util.Log

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

import ru.torravex.app.MainActivity

/**
 * Отправляет HTTP запрос и очищает данные
 */
class LogoutTask(private val activity: MainActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = run()

    suspend fun run() {
        val userPrefs = activity.getSharedPreferences("user_prefs", Context.MODE_PRIVATE)
        val token = userPrefs.getString("fcm_token", null)

        if (token != null) {
            try {
                val client = OkHttpClient()

                val formBody = FormBody.Builder()
                    .add("fcm_token", token)
                    .build()

                val request = Request.Builder()
                    .url("https://portal.example/logout.php")
                    .post(formBody)
                    .build()

                // execute() blocks the calling thread until the server answers, and the response
                // is closed without being read.
                client.newCall(request).execute().close()
            } catch (e: Exception) {
                Log.e("Logout", "Error", e)
            }
        }

        withContext(Dispatchers.Main) {
            ClearSessionCoroutine(activity).run()
        }
    }
}
