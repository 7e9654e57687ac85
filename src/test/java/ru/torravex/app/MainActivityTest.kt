/*
 * Robolectric tests of how MainActivity starts. It requests the notification permission, sets up
 * the WebView and the Android JS bridge, and applies window insets as padding. The start URL is
 * chosen from a stored user id or a sender_id extra, including one that arrives by newIntent. Back
 * presses either go back in the page history or finish the activity.
 */
package ru.torravex.app

import android.Manifest
import android.view.View
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import app.webview.JsBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startSetsUpThePageAndLoadsTheSite() {
        assertTrue(RuntimeEnvironment.getApplication() is TorravexApplication)
        val activity = start()
        // The notification permission is not granted, so start asks for exactly
        // POST_NOTIFICATIONS.
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())

        val settings = activity.webView.settings
        assertTrue(settings.javaScriptEnabled)
        assertTrue(settings.domStorageEnabled)
        // The app's tag is appended to WebView's own user agent, so only the suffix is checked.
        assertTrue(settings.userAgentString.endsWith(" TalkboxAndroidApp/1.0"))
        assertTrue(shadowOf(activity.webView).getJavascriptInterface("Android") is JsBridge)
        assertEquals("https://talkbox.example", shadowOf(activity.webView).lastLoadedUrl)

        val container = activity.findViewById<View>(R.id.content_container)
        val bars = Insets.of(0, 40, 0, 30)
        ViewCompat.dispatchApplyWindowInsets(
            container,
            WindowInsetsCompat.Builder().setInsets(WindowInsetsCompat.Type.systemBars(), bars).build()
        )
        // Of the top bar of 40 and the bottom bar of 30, only the bottom becomes padding: the
        // result is (0, 0, 0, 30).
        assertEquals(listOf(0, 0, 0, 30), with(container) { listOf(paddingLeft, paddingTop, paddingRight, paddingBottom) })
    }

    @Test
    fun storedUserOpensTheChatAndAHeldPermissionIsNotAsked() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        prefs().edit().putInt("user_id", 5).commit()
        // The stored user id 5 makes the chat page the start URL instead of the site root, and the
        // granted permission means nothing is asked.
        val activity = start()
        assertNull(shadowOf(activity).lastRequestedPermission)
        assertEquals("https://talkbox.example/chat", shadowOf(activity.webView).lastLoadedUrl)
    }

    @Test
    fun notificationOpensTheChatWithItsSender() {
        val controller = Robolectric.buildActivity(MainActivity::class.java, launchIntent().putExtra("sender_id", "42")).setup()
        val page = shadowOf(controller.get().webView)
        assertEquals("https://talkbox.example/chat?receiver_id=42", page.lastLoadedUrl)
        // newIntent with another sender reloads the chat for that sender.
        controller.newIntent(launchIntent().putExtra("sender_id", "7"))
        assertEquals("https://talkbox.example/chat?receiver_id=7", page.lastLoadedUrl)
        // An empty sender_id is ignored, so the page stays at receiver_id=7.
        controller.newIntent(launchIntent().putExtra("sender_id", ""))
        assertEquals("https://talkbox.example/chat?receiver_id=7", page.lastLoadedUrl)
    }

    @Test
    fun backGoesBackInThePageElseCloses() {
        val activity = start()
        val page = shadowOf(activity.webView)
        // While the page can go back, a back press calls goBack once and keeps the activity open;
        // once it cannot, the same press finishes the activity.
        page.setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, page.goBackInvocations)
        assertFalse(activity.isFinishing)
        page.setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
