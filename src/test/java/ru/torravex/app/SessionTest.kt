/*
 * Tests how the session moves between the page, the stored prefs and the server. The user id comes
 * from the page's meta tag through evaluateJavascript, or from the JS bridge. The stored FCM token
 * is sent for a known user. Logout can come through the bridge, a logout link or the login page.
 * Server calls cannot succeed here, so a log under FCM or Logout, together with the hosts
 * ServerCalls saw, shows that a call was made.
 */
package ru.torravex.app

import android.webkit.CookieManager
import app.webview.JsBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    @get:Rule
    val server = ServerCalls()

    /** Whether the task that logs under [tag] saw its server call fail. */
    private fun failed(tag: String) = ShadowLog.getLogsForTag(tag).isNotEmpty()

    private fun bridge(activity: MainActivity) = shadowOf(activity.webView).getJavascriptInterface("Android") as JsBridge

    @Test
    fun pageTellsTheUserIdAndTheStoredTokenIsSent() {
        prefs().edit().putString("fcm_token", "token").commit()
        val activity = start()
        // onPageFinished runs script to read the user id, and its callback is then fed the result
        // by hand.
        activity.webView.webViewClient.onPageFinished(activity.webView, "https://talkbox.example/")
        // The meta tag's content, as evaluateJavascript reports it: a JSON string.
        shadowOf(activity.webView).lastEvaluatedJavascriptCallback.onReceiveValue("\"42\"")
        assertEquals(42, prefs().getInt("user_id", 0))
        // With a user id and a stored token, the token goes to the portal host, and the failing
        // call logs under FCM.
        waitFor { "portal.example" in server.hosts && failed("FCM") }

        // Another user: the first one's session is ended with the server.
        bridge(activity).setUserId("43")
        assertEquals(43, prefs().getInt("user_id", 0))
        waitFor { failed("Logout") }
    }

    @Test
    fun onlyAnotherNumberChangesTheUserId() {
        prefs().edit().putInt("user_id", 5).commit()
        val activity = start()
        activity.webView.webViewClient.onPageFinished(activity.webView, "https://talkbox.example/")
        val callback = shadowOf(activity.webView).lastEvaluatedJavascriptCallback
        // null, blank and non-numeric results, an empty id and the same number 5 all leave the
        // stored id unchanged.
        callback.onReceiveValue("null")
        callback.onReceiveValue(" ")
        callback.onReceiveValue("\"abc\"")
        bridge(activity).setUserId("")
        bridge(activity).setUserId("5")
        // settle gives any background work time to finish, so a late change would still show in
        // the next check.
        settle()
        assertEquals(5, prefs().getInt("user_id", 0))
    }

    @Test
    fun startSendsTheStoredTokenOnlyForAUser() {
        prefs().edit().putString("fcm_token", "token").commit()
        start()
        settle()
        // Without a user id, the stored token is not sent and no host is contacted.
        assertTrue(server.hosts.isEmpty())
        prefs().edit().putInt("user_id", 5).commit()
        start()
        // After 5 is stored, a fresh start sends the token.
        waitFor { "portal.example" in server.hosts && failed("FCM") }
    }

    @Test
    fun logoutFromThePageTellsTheServerThenClearsTheSession() {
        prefs().edit().putInt("user_id", 5).putString("fcm_token", "token").commit()
        val activity = start()
        // A cookie set before logout must be gone afterwards.
        CookieManager.getInstance().setCookie("https://talkbox.example", "session=1")
        bridge(activity).onLogout()
        // The session is cleared after the server call on another thread, so waitFor idles until
        // user_id is removed.
        waitFor { !prefs().contains("user_id") }
        // The call failed here; that is logged, and the local logout still ran.
        assertTrue("portal.example" in server.hosts && failed("Logout"))
        assertTrue(shadowOf(activity.webView).wasClearCacheCalled())
        assertTrue(shadowOf(activity.webView).wasClearHistoryCalled())
        assertNull(CookieManager.getInstance().getCookie("https://talkbox.example"))
    }

    @Test
    fun logoutLinksAndTheLoginPageEndTheSessionHere() {
        prefs().edit().putInt("user_id", 5).commit()
        val activity = start()
        val client = activity.webView.webViewClient
        // The link still loads; without a token the server is not called.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, pageRequest("https://talkbox.example/logout")))
        waitFor { !prefs().contains("user_id") }
        // With no token stored, ending the session through the link contacts no host.
        assertTrue(server.hosts.isEmpty())

        prefs().edit().putInt("user_id", 5).commit()
        client.onPageFinished(activity.webView, "https://talkbox.example/login")
        // Finishing the login page clears the user id at once, with no waiting.
        assertFalse(prefs().contains("user_id"))
    }
}
