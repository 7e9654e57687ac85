package app.webview

import android.util.Log

import androidx.activity.OnBackPressedCallback

import java.util.concurrent.CopyOnWriteArrayList

import kotlin.jvm.internal.FunctionReferenceImpl

import a2.q_2

import ru.torravex.app.MainActivity

import w0.k0_2

/**
 * Behaviour depends on type: 0 targets an activity and starts enabled, 1 targets a fragment
 * manager and starts disabled.
 */
class BackPressCallback(enabled: Boolean) : OnBackPressedCallback(enabled) {
    /**
     * Copy-on-write, so it can be iterated while entries are added or removed.
     */
    val callbacks = CopyOnWriteArrayList<Any>()
    var onBackCallback: FunctionReferenceImpl? = null

    // type
    var type: Int = 0

    // target
    var target: Any? = null

    constructor(activity: MainActivity) : this(true) {
        this.type = 0
        this.target = activity
    }

    constructor(fragmentManager: k0_2) : this(false) {
        this.type = 1
        this.target = fragmentManager
    }

    /**
     * Only type 1 does work; type 0 ignores cancellation.
     */
    fun cancelBackTransition() {
        when (type) {
            // Cancels the back stack transition that the fragment manager has in progress
            1 -> {
                val fragmentManager = target as k0_2
                if (k0_2.J(Log.DEBUG)) Log.d(
                    "FragmentManager",
                    "handleOnBackCancelled. PREDICTIVE_BACK = true fragment manager $fragmentManager"
                )

                if (k0_2.J(Log.DEBUG)) Log.d(
                    "FragmentManager",
                    "cancelBackStackTransition for transition ${fragmentManager.h}"
                )

                val transition = fragmentManager.h
                // With no transition in progress there is nothing to cancel.
                if (transition != null) {
                    transition.r = false
                    transition.d()
                    val record = fragmentManager.h
                    val runnable = q_2(14, fragmentManager)
                    // Created lazily before the runnable is appended.
                    if (record.p == null) {
                        record.p = ArrayList()
                    }
                    record.p.add(runnable)
                    fragmentManager.h.e(false, true)
                    // Flag is set only around the z and D calls and reset afterwards; h is cleared
                    // last so a later cancel becomes a no-op.
                    fragmentManager.i = true
                    fragmentManager.z(true)
                    fragmentManager.D()
                    fragmentManager.i = false
                    fragmentManager.h = null
                }
            }
        }
    }

    /**
     * The WebView goes back in its history when it can, else the activity closes.
     */
    override fun handleOnBackPressed() {
        if (type == 0) {
            val activity = target as MainActivity
            if (activity.webView.canGoBack()) activity.webView.goBack() else activity.finish()
        }
    }

    fun onBackStarted() {}
}
