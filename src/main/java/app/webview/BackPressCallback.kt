/*
 * One back-press callback class that serves two targets, chosen by constructor. Type 0 wraps
 * MainActivity and is enabled at once. Type 1 wraps a FragmentManager and starts disabled.
 * handleOnBackPressed acts only for type 0, stepping the WebView back through its history.
 * cancelBackTransition acts only for type 1, undoing the fragment manager's in-progress transition
 * and then running its pending actions.
 */
package app.webview

import android.util.Log

import androidx.activity.OnBackPressedCallback

import java.util.concurrent.CopyOnWriteArrayList

import kotlin.jvm.internal.FunctionReferenceImpl

import fragment.FragmentManager
import fragment.FragmentManagerRunnable

import ru.torravex.app.MainActivity

class BackPressCallback(enabled: Boolean) : OnBackPressedCallback(enabled) {
    val callbacks = CopyOnWriteArrayList<Any>()
    var onBackCallback: FunctionReferenceImpl? = null

    /**
     * 0 means target is a MainActivity and 1 means a FragmentManager. Both handlers cast target
     * according to this value, so the two must stay in step.
     */
    var type: Int = 0

    var target: Any? = null

    constructor(activity: MainActivity) : this(true) {
        this.type = 0
        this.target = activity
    }

    constructor(fragmentManager: FragmentManager) : this(false) {
        this.type = 1
        this.target = fragmentManager
    }

    fun cancelBackTransition() {
        when (type) {
            // Cancels the back stack transition that the fragment manager has in progress
            1 -> {
                val fragmentManager = target as FragmentManager
                if (FragmentManager.isLoggingEnabled(Log.DEBUG)) Log.d(
                    "FragmentManager",
                    "handleOnBackCancelled. PREDICTIVE_BACK = true fragment manager $fragmentManager"
                )

                if (FragmentManager.isLoggingEnabled(Log.DEBUG)) Log.d(
                    "FragmentManager",
                    "cancelBackStackTransition for transition ${fragmentManager.transition}"
                )

                val transition = fragmentManager.transition
                // With no transition in progress, a cancel only writes the debug logs.
                if (transition != null) {
                    transition.committed = false
                    transition.stepBackNesting()
                    val runnable = FragmentManagerRunnable(14, fragmentManager)
                    // A transition may start with no commit-runnable list, so the list is created
                    // before the runnable is added.
                    if (transition.commitRunnables == null) {
                        transition.commitRunnables = ArrayList()
                    }
                    transition.commitRunnables.add(runnable)
                    transition.commit(false, true)
                    // Flag is set only around the two runs and reset afterwards; the transition is
                    // cleared last so a later cancel becomes a no-op.
                    fragmentManager.handlingTransition = true
                    fragmentManager.execPendingActions(true)
                    fragmentManager.forcePostponedTransactions()
                    fragmentManager.handlingTransition = false
                    fragmentManager.transition = null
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
