/*
 * Robolectric tests of the page behaviour that MainActivity wires into its WebView. They cover
 * link routing, the progress bar, pull-to-refresh, microphone permission requests and the file
 * chooser. They also cover saving a long-pressed image through DownloadManager, including the
 * storage permission answer. Small fakes play the page's PermissionRequest and FileChooserParams.
 * Helpers build touches and open the chooser, and the tests read the outcome from Robolectric
 * shadows.
 */
package ru.torravex.app

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ClipData
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class PageTest {
    private val image = "https://talkbox.example/files/cat.jpg"

    @Test
    fun linksOffThePortalOpenInAnotherApp() {
        val activity = start()
        val client = activity.webView.webViewClient
        // A host off the portal is handled by the app: shouldOverrideUrlLoading returns true and
        // starts an ACTION_VIEW intent for the same URL.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, pageRequest("https://news.example/a")))
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://news.example/a", opened.dataString)

        // The portal itself, a subdomain in any letter case, and a non-http scheme all stay in the
        // WebView (false).
        for (url in listOf("https://portal.example/a", "https://m.PORTAL.example/", "tel:123")) {
            assertFalse(url, client.shouldOverrideUrlLoading(activity.webView, pageRequest(url)))
        }
        // xportal.example only ends with the portal's name and has no dot before it, so it counts
        // as off the portal and opens outside.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, pageRequest("http://xportal.example/")))
    }

    @Test
    fun progressBarShowsWhileAPageLoads() {
        val activity = start()
        val bar = activity.progressBar
        // Progress under 100 shows the bar at that value; 100 hides it.
        activity.webView.webChromeClient!!.onProgressChanged(activity.webView, 40)
        assertEquals(View.VISIBLE, bar.visibility)
        assertEquals(40, bar.progress)
        activity.webView.webChromeClient!!.onProgressChanged(activity.webView, 100)
        assertEquals(View.GONE, bar.visibility)

        // onPageStarted shows the bar again, and onPageFinished hides it and also stops the swipe
        // spinner.
        activity.webView.webViewClient.onPageStarted(activity.webView, "https://talkbox.example/", null)
        assertEquals(View.VISIBLE, bar.visibility)
        activity.swipeRefreshLayout.isRefreshing = true
        activity.webView.webViewClient.onPageFinished(activity.webView, "https://talkbox.example/")
        assertEquals(View.GONE, bar.visibility)
        assertFalse(activity.swipeRefreshLayout.isRefreshing)
    }

    /**
     * Builds a touch at x 100 with its down time and event time both set to now and no meta state.
     */
    private fun touch(action: Int, y: Float) = SystemClock.uptimeMillis().let { MotionEvent.obtain(it, it, action, 100f, y, 0) }

    @Test
    fun onlyAPullThatStartsAtTheTopReloads() {
        val activity = start()
        val layout = activity.swipeRefreshLayout
        // 100 dp in pixels: a pull that starts lower on the screen than this is left to the page.
        val threshold = 100 * activity.resources.displayMetrics.density
        // Whether the layout takes a pull over from the page.
        fun takesOver(fromY: Float) =
            layout.onInterceptTouchEvent(touch(MotionEvent.ACTION_DOWN, fromY)) ||
                layout.onInterceptTouchEvent(touch(MotionEvent.ACTION_MOVE, fromY + 200))
        // Starting one pixel below the line is not taken over, while starting one pixel above it
        // is.
        assertFalse(takesOver(threshold + 1))
        assertTrue(takesOver(threshold - 1))

        // The whole pull (the shadow WebView has no size, so the layout gets every touch).
        var y = threshold - 1
        layout.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, y))
        // Twenty moves of 20 pixels each carry the pull 400 pixels down before the release.
        repeat(20) { layout.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, (y + 20).also { y = it })) }
        layout.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, y))
        assertTrue(layout.isRefreshing)
        // Robolectric runs the spinner's view animation without drawing; drawing would report its
        // end to the spinner, which then tells the app to refresh.
        val spinner = (0 until layout.childCount).map(layout::getChildAt).first { it !== activity.webView }
        // Calls onAnimationEnd by reflection, made accessible first, to end the spinner's
        // animation by hand.
        spinner.javaClass.getMethod("onAnimationEnd").apply { isAccessible = true }.invoke(spinner)
        // The refresh reaches the WebView as exactly one reload.
        assertEquals(1, shadowOf(activity.webView).reloadInvocations)
    }

    /** What the page asks for; records the answer. */
    private class PageAsks(private vararg val wanted: String) : PermissionRequest() {
        /**
         * Both stay unset (null and false) until the app answers the request.
         */
        var granted: List<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse("https://talkbox.example")
        override fun getResources() = arrayOf(*wanted)
        override fun grant(resources: Array<String>) { granted = resources.toList() }
        override fun deny() { denied = true }
    }

    @Test
    fun microphoneIsGrantedWhenHeldElseAsked() {
        // Android answers a second prompt at once while the first is open: the notification one is not asked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val activity = start()
        val chrome = activity.webView.webChromeClient!!
        val audio = PermissionRequest.RESOURCE_AUDIO_CAPTURE
        val first = PageAsks(audio)
        chrome.onPermissionRequest(first)
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toList())
        // Granting the Android permission grants the page only the microphone resource.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(listOf(audio), first.granted)

        val second = PageAsks(audio)
        chrome.onPermissionRequest(second)
        // The second request is answered with the same request code, and a denial there denies the
        // page.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(second.denied)

        shadowOf(activity).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val held = PageAsks(PermissionRequest.RESOURCE_VIDEO_CAPTURE, audio)
        chrome.onPermissionRequest(held)
        // With RECORD_AUDIO held, the app grants at once without asking, and of video plus audio
        // it grants only audio.
        assertEquals(listOf(audio), held.granted)
        // Anything but the microphone is left to WebView's default, which refuses.
        val camera = PageAsks(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        chrome.onPermissionRequest(camera)
        assertTrue(camera.denied)
    }

    /**
     * Fake parameters for choosing several images with capture off; createIntent gives the
     * GET_CONTENT intent that the app wraps in a chooser.
     */
    private val chooserParams = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN_MULTIPLE
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
    }

    /** Opens the chooser for the page; returns what the page's callback received (a list, so null tells). */
    private fun choose(activity: MainActivity, answers: MutableList<Array<Uri>?>): Boolean =
        activity.webView.webChromeClient!!.onShowFileChooser(activity.webView, ValueCallback { answers += it }, chooserParams)

    @Test
    fun pickedImagesReachThePage() {
        val activity = start()
        val answers = mutableListOf<Array<Uri>?>()
        // onShowFileChooser returns true once the chooser activity has started.
        assertTrue(choose(activity, answers))
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("image/*", chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.type)
        val picked = Uri.parse("content://images/1")
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(picked))
        assertArrayEquals(arrayOf(picked), answers.single())
    }

    @Test
    fun chooserAnswersSeveralPicksCancelsAndFailures() {
        val activity = start()
        val answers = mutableListOf<Array<Uri>?>()
        choose(activity, answers)
        // A chooser still pending is answered with null before the next one opens.
        choose(activity, answers)
        // Opening the second chooser answered the first callback with null, so answers holds
        // exactly one null.
        assertEquals(listOf<Array<Uri>?>(null), answers)
        // ClipData with two URIs stands for a multi-pick, and both reach the page in order.
        val two = ClipData.newRawUri("", Uri.parse("content://images/1")).apply { addItem(ClipData.Item(Uri.parse("content://images/2"))) }
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().apply { clipData = two })
        assertEquals(listOf("content://images/1", "content://images/2"), answers[1]!!.map { it.toString() })

        choose(activity, answers)
        // A cancelled result with no data gives the page null.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(answers[2])

        // The chooser cannot start where no app answers it.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        // checkActivities makes the start fail when nothing resolves the intent, so
        // onShowFileChooser returns false and clears the pending callback.
        assertFalse(choose(activity, answers))
        assertNull(activity.fileChooserCallback)
    }

    @Test
    fun longPressOnAnImageSavesItIntoPictures() {
        val activity = start()
        val page = shadowOf(activity.webView)
        // The shadow WebView does not pass a long press on; its listener is asked here.
        val longPress = { page.onLongClickListener.onLongClick(activity.webView) }
        page.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null))
        // A long press on anything but an image is not consumed and shows no dialog.
        assertFalse(longPress())
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        page.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, image))
        assertTrue(longPress())
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Сохранить изображение на устройство?", shadowOf(dialog).message)
        // Clicking the positive button and idling the main looper lets the download be enqueued.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))
        assertEquals(1, downloads.requestCount)
        val request = shadowOf(downloads.getRequest(0))
        assertEquals(image, request.uri.toString())
        // The file is saved under Pictures/Talkbox with a Talkbox_ name prefix.
        assertTrue(request.destination.path!!.contains("/Pictures/Talkbox/Talkbox_"))
    }

    @Test
    fun storagePermissionAnswerFinishesOrDropsThePendingSave() {
        val activity = start()
        val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))
        val storage = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        activity.pendingDownloadUrl = image
        // A denial drops the pending URL and shows a toast without downloading.
        activity.onRequestPermissionsResult(activity.storagePermissionRequestCode, storage, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(0, downloads.requestCount)
        assertEquals("Разрешение на сохранение отклонено", ShadowToast.getTextOfLatestToast())
        assertNull(activity.pendingDownloadUrl)

        activity.pendingDownloadUrl = image
        // A grant enqueues one download for the pending URL and then clears it.
        activity.onRequestPermissionsResult(activity.storagePermissionRequestCode, storage, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(1, downloads.requestCount)
        assertNull(activity.pendingDownloadUrl)
    }
}
