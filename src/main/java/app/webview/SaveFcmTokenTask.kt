/*
 * Sends the user's id and FCM token as a JSON POST. For example, user 42 gives a body with
 * "user_id":42 and the token under "fcm_token". Failures are only logged, and there is no retry
 * beyond OkHttp's connection-failure retry.
 */
package app.webview

import android.util.Log

import kotlinx.coroutines.CoroutineScope

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * @property userId - user id пользователя
 * @property fcmToken - токен пользователя для FCM
 */
class SaveFcmTokenTask(private val userId: Int, private val fcmToken: String) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = run()

    suspend fun run() {
        val client = OkHttpClient.Builder()
            .retryOnConnectionFailure(true)
            .build()

        val requestJson = JSONObject().apply {
            put("user_id", userId)
            put("fcm_token", fcmToken)
        }

        val body = requestJson.toString().toRequestBody("application/json".toMediaType())

        val request = Request.Builder()
            .url("https://portal.example/save_fcm_token.php")
            .post(body)
            .addHeader("User-Agent", "Portal-Android-App/1.0")
            .build()

        try {
            // A blocking call that waits for the response, then closes it unread. The server's
            // answer and status are ignored.
            client.newCall(request).execute().close()
        } catch (e: Exception) {
            Log.e("FCM", "Network error", e)
        }
    }
}
