package ru.torravex.app

import android.os.Looper
import android.view.View
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlin.system.exitProcess

/**
 * The start (README): the app in its host, Robolectric. MainActivity opens from the launcher
 * intent, with the stored user id and the notification's sender_id that the system properties
 * user_id and sender_id give, and the screen is printed. No test: it asserts nothing, and its
 * name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        System.getProperty("user_id")?.toIntOrNull()?.let { prefs().edit().putInt("user_id", it).commit() }
        val intent = launchIntent()
        System.getProperty("sender_id")?.takeIf { it.isNotEmpty() }?.let { intent.putExtra("sender_id", it) }
        val activity = start(intent)
        shadowOf(Looper.getMainLooper()).idle()
        println("Application: ${app.javaClass.name}")
        println("WebView loaded: ${shadowOf(activity.webView).lastLoadedUrl}")
        println("Progress bar: ${if (activity.progressBar.visibility == View.VISIBLE) "shown" else "hidden"}")
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(Launcher::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
