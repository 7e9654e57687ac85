/*
 * Tests MyFirebaseMessagingService. A push is built from a Bundle and delivered, and the test
 * reads back the single notification it posted. The title and text come from data keys first, then
 * the notification fields, then defaults, with bracket tags replaced by labels. Nothing is posted
 * while MainActivity is resumed. A new token is always stored but sent only once a user id exists.
 * ServerCalls records the hosts contacted.
 */
package ru.torravex.app

import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import app.webview.ActivityTracker
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MessagingServiceTest {
    @get:Rule
    val server = ServerCalls()

    private val notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)

    /**
     * isResumed lives on an object, so a resumed activity from an earlier test could otherwise
     * suppress the notifications here.
     */
    @Before
    fun noActivityOfAnEarlierTestIsResumed() = ActivityTracker.isResumed.set(false)

    /** Delivers a push with these data keys and notification fields; returns what it posted. */
    private fun push(data: Map<String, String>, title: String? = null, body: String? = null): Notification? {
        // Cancelling first means singleOrNull returns only this push's notification, or null when
        // nothing was posted.
        notifications.cancelAll()
        val bundle = Bundle()
        data.forEach { (key, value) -> bundle.putString(key, value) }
        if (title != null || body != null) {
            // gcm.n.e set to 1 marks the bundle as carrying a notification payload, so
            // RemoteMessage exposes the gcm.n title and body fields.
            bundle.putString("gcm.n.e", "1")
            title?.let { bundle.putString("gcm.n.title", it) }
            body?.let { bundle.putString("gcm.n.body", it) }
        }
        Robolectric.setupService(MyFirebaseMessagingService::class.java).onMessageReceived(RemoteMessage(bundle))
        return shadowOf(notifications).allNotifications.singleOrNull()
    }

    /**
     * Both extras are turned into strings, so a missing one reads as the text null.
     */
    private val Notification.texts get() = extras.getCharSequence(Notification.EXTRA_TITLE).toString() to
        extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun pushPostsANotificationThatOpensTheChat() {
        val posted = push(mapOf("title" to "Anna", "body" to "[img]a.jpg[/img] look [IMG]b.jpg[/img] [quote=7]old[/quote]", "sender_id" to "42"))!!
        // The img and IMG tags both become (Изображение) and the quote becomes (Цитата), while the
        // plain text between them is kept.
        assertEquals("Anna" to "(Изображение) look (Изображение) (Цитата)", posted.texts)
        val opens = shadowOf(posted.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, opens.component!!.className)
        val activity = start(opens)
        assertEquals("https://talkbox.example/chat?receiver_id=42", shadowOf(activity.webView).lastLoadedUrl)
    }

    @Test
    fun textComesFromTheDataThenTheNotificationThenDefaults() {
        // The data title wins over the notification's title. With no data body, the notification
        // body is used, with its voice tag turned into (Голосовое).
        assertEquals("Data" to "(Голосовое)", push(mapOf("title" to "Data", "type" to "x"), "Notice", "[voice]v.ogg[/voice]")!!.texts)
        assertEquals("Notice" to "hello", push(emptyMap(), "Notice", "hello")!!.texts)
        // Without any title, Torravex is used. message stands in for a missing body, and with
        // neither the text is Новое сообщение.
        assertEquals("Torravex" to "hi", push(mapOf("message" to "hi"))!!.texts)
        assertEquals("Torravex" to "Новое сообщение", push(mapOf("sender_id" to "1"))!!.texts)
    }

    @Test
    fun nothingIsPostedWhileTheAppIsOpen() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // While the activity is resumed the push is dropped; after pause the same push is posted.
        assertNull(push(mapOf("body" to "hi")))
        controller.pause()
        assertTrue(push(mapOf("body" to "hi")) != null)
    }

    @Test
    fun newTokenIsStoredAndSentOnceAUserIsKnown() {
        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        service.onNewToken("first")
        assertEquals("first", prefs().getString("fcm_token", null))
        // With no user id stored, the token is kept but not sent, and a log under FCM_Service says
        // so.
        assertTrue(ShadowLog.getLogsForTag("FCM_Service").any { it.msg.startsWith("Cannot send token") })

        prefs().edit().putInt("user_id", 5).commit()
        service.onNewToken("second")
        assertEquals("second", prefs().getString("fcm_token", null))
        // Once user 5 is stored, the token is sent from another thread, so waitFor idles until the
        // proxy selector sees the messenger host.
        waitFor { "messenger.example" in server.hosts }
    }
}
