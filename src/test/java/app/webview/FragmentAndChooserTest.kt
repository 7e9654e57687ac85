/*
 * Tests BackPressCallback, which cancels a back transition in progress on a FragmentManager
 * subclass that records its steps. Also tests FileChooserResultHandler, which parses a chooser
 * result only when the activity has a page callback waiting.
 */
package app.webview

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import androidx.activity.result.ActivityResult
import fragment.FragmentManager
import fragment.FragmentManagerRunnable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.torravex.app.start

@RunWith(RobolectricTestRunner::class)
class FragmentAndChooserTest {
    /** Notes the order of the fragment manager's steps, with its flag at each. */
    private class RecordingFragmentManager : FragmentManager() {
        val steps = mutableListOf<String>()
        /**
         * Returning true reports that pending actions ran; each record shows the value of
         * handlingTransition during that step.
         */
        override fun execPendingActions(allowStateLoss: Boolean): Boolean {
            steps += "run pending, flag $handlingTransition"
            return true
        }

        override fun forcePostponedTransactions() {
            steps += "run postponed, flag $handlingTransition"
        }
    }

    @Test
    fun cancelEndsTheFragmentManagersTransitionOnce() {
        val manager = RecordingFragmentManager()
        // A committed transition stands for one in progress, and the callback still starts
        // disabled.
        val transition = FragmentManager.Transition().apply { committed = true }
        manager.transition = transition
        val callback = BackPressCallback(manager)
        assertFalse(callback.isEnabled)

        // Cancelling does several things: it uncommits the transition and queues one
        // FragmentManagerRunnable of kind 14 that targets the manager. It then runs pending
        // actions and then postponed ones, both with handlingTransition set. Last, it clears the
        // flag and the transition.
        callback.cancelBackTransition()
        assertFalse(transition.committed)
        val runnable = transition.commitRunnables.single() as FragmentManagerRunnable
        assertEquals(14, runnable.kind)
        assertSame(manager, runnable.target)
        assertEquals(listOf("run pending, flag true", "run postponed, flag true"), manager.steps)
        assertFalse(manager.handlingTransition)
        assertNull(manager.transition)

        // None in progress: nothing to do.
        callback.cancelBackTransition()
        // With the transition now null, the second cancel records nothing, so the count stays at
        // the two earlier steps.
        assertEquals(2, manager.steps.size)
    }

    @Test
    fun chooserResultIsParsedOnlyForAPendingPage() {
        val activity = start()
        val handler = FileChooserResultHandler(activity)
        val result = ActivityResult(Activity.RESULT_OK, Intent().setData(Uri.parse("content://images/1")))
        // No fileChooserCallback is set, so this result is dropped before parsing and nothing
        // throws.
        handler.onActivityResult(result)

        activity.fileChooserCallback = ValueCallback { }
        // Parsing needs the WebView provider, which Robolectric lacks.
        assertThrows(UnsupportedOperationException::class.java) { handler.onActivityResult(result) }
    }
}
