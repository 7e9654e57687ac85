package ru.torravex.app

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.IOException
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The hosts of the server calls that the app makes, seen where OkHttp asks for a proxy. No host
 * resolves in the tests (src/test/resources/hosts), so every call then fails on this machine.
 */
class ServerCalls : ExternalResource() {
    val hosts = CopyOnWriteArrayList<String>()
    private val previous = ProxySelector.getDefault()

    override fun before() = ProxySelector.setDefault(object : ProxySelector() {
        override fun select(uri: URI): List<Proxy> {
            hosts += uri.host
            return listOf(Proxy.NO_PROXY)
        }

        override fun connectFailed(uri: URI?, address: SocketAddress?, e: IOException?) {}
    })

    override fun after() = ProxySelector.setDefault(previous)
}

/** Runs the main looper until [condition] holds, for work that the app hands to other threads. */
fun waitFor(condition: () -> Boolean) {
    val end = System.nanoTime() + 10_000_000_000
    while (!condition()) {
        check(System.nanoTime() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** Lets work that the app handed to other threads run, for checks that nothing happened. */
fun settle() {
    Thread.sleep(200)
    shadowOf(Looper.getMainLooper()).idle()
}

fun prefs(): SharedPreferences =
    RuntimeEnvironment.getApplication().getSharedPreferences("user_prefs", Context.MODE_PRIVATE)

fun launchIntent(): Intent = RuntimeEnvironment.getApplication().let {
    it.packageManager.getLaunchIntentForPackage(it.packageName)!!
}

fun start(intent: Intent = launchIntent()): MainActivity =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

/** A link that the page follows. */
fun pageRequest(url: String) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
