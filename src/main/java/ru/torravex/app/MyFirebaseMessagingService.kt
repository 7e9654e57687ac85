/*
 * Receives push messages from Firebase Cloud Messaging, builds a title and a cleaned body from the
 * message, and posts a high-priority system notification that opens MainActivity, unless
 * ActivityTracker reports an activity as resumed. New registration tokens are saved in the
 * "user_prefs" shared preferences and then posted as JSON, with the stored user_id, to SERVER_URL
 * on a background thread. The upload reads both values back from preferences, so onNewToken saves
 * the token before sending it, and nothing is sent while user_id is still 0.
 */
package ru.torravex.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.edit
import app.webview.ActivityTracker
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class MyFirebaseMessagingService : FirebaseMessagingService() {

    companion object {
        private const val CHANNEL_ID = "TorravexChannel"
        private const val CHANNEL_NAME = "Torravex уведомления"
        private const val TAG = "FCM_Service"
        private const val SERVER_URL = "https://messenger.example/save_fcm_token.php"

    }

    /**
     * Replaces [img], [voice] and [quote...] markup with text placeholders, then trims. The lazy
     * .*? closes each tag at its nearest end tag, so "a [img]x[/img] [IMG]y[/img]" gives "a
     * (Изображение) (Изображение)". Because . does not match a newline, a tag pair that spans
     * lines is left as it is.
     */
    private fun sanitizeMessageBody(raw: String): String {
        var text = raw
        text = text.replace(Regex("\\[img\\].*?\\[/img\\]", RegexOption.IGNORE_CASE), "(Изображение)")
        text = text.replace(Regex("\\[voice\\].*?\\[/voice\\]", RegexOption.IGNORE_CASE), "(Голосовое)")
        // The quote pattern allows extra text in the opening tag, such as [quote=5]. Images and
        // voice inside a quote were already replaced above, and the whole quote then collapses to
        // one placeholder.
        text = text.replace(Regex("\\[quote.*?\\].*?\\[/quote\\]", RegexOption.IGNORE_CASE), "(Цитата)")
        return text.trim()
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        if (remoteMessage.data.isNotEmpty()) {
            try {
                val data = remoteMessage.data
                val notification = remoteMessage.notification
                // Title comes from data, then the notification, then a fixed default. Body comes
                // from data "body", then the notification body, then data "message", then a
                // default.
                val title = data["title"] ?: notification?.title ?: "Torravex"
                val rawBody = data["body"] ?: notification?.body ?: (data["message"] ?: "Новое сообщение")
                val body = sanitizeMessageBody(rawBody)
                val senderId = data["sender_id"]
                showNotification(title, body, senderId)
            } catch (e: Exception) {
                Log.e(TAG, "Error handling data message", e)
            }
        } else if (remoteMessage.notification != null) {
            try {
                val notification = remoteMessage.notification
                val data = remoteMessage.data
                val title = data["title"] ?: notification?.title ?: "Torravex"
                val rawBody = data["body"] ?: notification?.body ?: (data["message"] ?: "Новое сообщение")
                val body = sanitizeMessageBody(rawBody)
                val senderId = data["sender_id"]
                showNotification(title, body, senderId)
            } catch (e: Exception) {
                Log.e(TAG, "Error handling notification message", e)
            }
        }
    }

    override fun onNewToken(token: String) {
        // Same file and key that sendTokenToServerWithRetry reads back.
        val prefs = getSharedPreferences("user_prefs", Context.MODE_PRIVATE)
        prefs.edit {
            putString("fcm_token", token)
            apply()
        }
        sendTokenToServerWithRetry(token)
    }

    private fun sendTokenToServerWithRetry(token: String?) {
        val prefs = getSharedPreferences("user_prefs", Context.MODE_PRIVATE)
        val userId = prefs.getInt("user_id", 0)
        val fcmToken = prefs.getString("fcm_token", null)

        // Without a logged-in user id or a stored token, the upload is skipped.
        if (userId == 0 || fcmToken == null) {
            Log.d(TAG, "Cannot send token - userId: $userId, token: ${fcmToken?.take(10)}...")
            return
        }

        val client = OkHttpClient.Builder().retryOnConnectionFailure(true).build()
        val json = JSONObject().apply {
            put("user_id", userId)
            put("fcm_token", fcmToken)
        }

        val body = json.toString().toRequestBody("application/json".toMediaType())
        val request = Request.Builder()
            .url(SERVER_URL)
            .post(body)
            .addHeader("User-Agent", "Torravex-Android-App")
            .build()

        // Runs off the main thread for up to three attempts and stops at the first successful
        // response. After an exception it waits 2000*(i+1) ms, which is 2 s, then 4 s, then 6 s. A
        // non-successful response goes straight to the next attempt without waiting. After the
        // third attempt the thread ends without reporting anything.
        object : Thread() {
            override fun run() {
                for (i in 0..2) {
                    try {
                        val response = client.newCall(request).execute()
                        response.close()
                        if (response.isSuccessful) return
                    } catch (e: Exception) {
                        sleep((2000 * (i + 1)).toLong())
                    }
                }
            }
        }.start()
    }

    private fun showNotification(title: String, body: String, senderId: String?) {
        // While an activity is in the foreground the message is dropped and no notification is
        // shown.
        if (ActivityTracker.isResumed.get()) {
            return
        }

        try {
            val intent = Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("from_notification", true)
                senderId?.let { putExtra("sender_id", it) }
                putExtra("notification_body", body)
            }

            // The request code is the current time cut to an Int, so each notification gets its
            // own PendingIntent. FLAG_ONE_SHOT lets that intent be used only once.
            val pendingIntent = PendingIntent.getActivity(
                this,
                System.currentTimeMillis().toInt(),
                intent,
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
            )

            // Поля построителя уведомления заполняются его методами; DEFAULT_ALL включает и
            // FLAG_SHOW_LIGHTS
            val builder = NotificationCompat.Builder(this, CHANNEL_ID).apply {
                setSmallIcon(R.drawable.ic_notification)
                setContentTitle(title)
                setContentText(body)
                setAutoCancel(true)
                setContentIntent(pendingIntent)
                priority = NotificationCompat.PRIORITY_HIGH
                setDefaults(Notification.DEFAULT_ALL)
            }

            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            val channel = NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Уведомления о новых сообщениях в диалогах"
                enableLights(true)
                enableVibration(true)
                setShowBadge(true)
            }

            // Creating a channel whose ID already exists does not reset settings the user has
            // changed, so this runs on every notification.
            notificationManager.createNotificationChannel(channel)
            // The time-based ID makes each message a separate notification instead of replacing
            // the last one.
            notificationManager.notify(System.currentTimeMillis().toInt(), builder.build())
            
        } catch (e: Exception) {
            Log.e(TAG, "Error sending notification", e)
        }
    }
}
