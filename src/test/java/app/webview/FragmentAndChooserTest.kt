package app.webview

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import androidx.activity.result.ActivityResult
import a2.q_2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.torravex.app.start
import w0.k0_2

@RunWith(RobolectricTestRunner::class)
class FragmentAndChooserTest {
    /** Notes the order of the fragment manager's steps, with its flag at each. */
    private class FragmentManager : k0_2() {
        val steps = mutableListOf<String>()
        override fun z(allowStateLoss: Boolean): Boolean {
            steps += "run pending, flag $i"
            return true
        }

        override fun D() {
            steps += "run postponed, flag $i"
        }
    }

    @Test
    fun cancelEndsTheFragmentManagersTransitionOnce() {
        val manager = FragmentManager()
        val transition = k0_2.Transition().apply { r = true }
        manager.h = transition
        val callback = BackPressCallback(manager)
        assertFalse(callback.isEnabled)

        callback.cancelBackTransition()
        assertFalse(transition.r)
        val runnable = transition.p.single() as q_2
        assertEquals(14, runnable.kind)
        assertSame(manager, runnable.target)
        assertEquals(listOf("run pending, flag true", "run postponed, flag true"), manager.steps)
        assertFalse(manager.i)
        assertNull(manager.h)

        // None in progress: nothing to do.
        callback.cancelBackTransition()
        assertEquals(2, manager.steps.size)
    }

    @Test
    fun chooserResultIsParsedOnlyForAPendingPage() {
        val activity = start()
        val handler = FileChooserResultHandler(activity)
        val result = ActivityResult(Activity.RESULT_OK, Intent().setData(Uri.parse("content://images/1")))
        handler.onActivityResult(result)

        activity.fileChooserCallback = ValueCallback { }
        // Parsing needs the WebView provider, which Robolectric lacks.
        assertThrows(UnsupportedOperationException::class.java) { handler.onActivityResult(result) }
    }
}
