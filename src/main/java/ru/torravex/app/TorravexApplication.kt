/*
 * Registers ActivityTracker.instance for lifecycle callbacks of every activity, once per process
 * start.
 */
package ru.torravex.app

import android.app.Application
import app.webview.ActivityTracker

class TorravexApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        registerActivityLifecycleCallbacks(ActivityTracker.instance)
    }
}
