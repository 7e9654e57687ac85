/*
 * Tracks whether an activity is in the foreground by setting a shared flag on resume and clearing
 * it on pause. The companion holds one shared instance for registration and the flag itself.
 */
package app.webview

import android.app.Activity
import android.app.Application
import android.os.Bundle

import java.util.concurrent.atomic.AtomicBoolean

class ActivityTracker : Application.ActivityLifecycleCallbacks {
    companion object {
        val instance = ActivityTracker()
        /**
         * AtomicBoolean, so reads on other threads see the latest resume or pause.
         */
        val isResumed = AtomicBoolean(false)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

    }

    override fun onActivityStarted(activity: Activity) {

    }

    override fun onActivityResumed(activity: Activity) {
        isResumed.set(true)
    }

    override fun onActivityPaused(activity: Activity) {
        isResumed.set(false)
    }

    override fun onActivityStopped(activity: Activity) {

    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

    }

    override fun onActivityDestroyed(activity: Activity) {

    }
}
