/*
 * Robolectric tests of the coroutine helpers. They check withTimeout with a sub-millisecond
 * duration and with a zero duration, and CoroutineName as a context element. They check that
 * ContextPreservingContinuation swaps a ThreadLocal value in and out around resumeWith. They also
 * check that the reflective Handler marks its messages asynchronous.
 */
package app.coroutine

import android.os.Looper
import android.os.Message
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.asContextElement
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.time.Duration
import kotlin.time.Duration.Companion.microseconds

@RunWith(RobolectricTestRunner::class)
class CoroutineHelpersTest {
    @Test
    fun timeoutRoundsUpAndANonPositiveOneTimesOutAtOnce() = runBlocking {
        // 500 microseconds is under one millisecond, yet the block still runs to completion and
        // its value is returned.
        assertEquals("done", withTimeout(500.microseconds) { "done" })
        // The inner runBlocking lets the TimeoutCancellationException reach assertThrows instead
        // of cancelling the outer test coroutine.
        assertThrows(TimeoutCancellationException::class.java) { runBlocking { withTimeout(Duration.ZERO) { "late" } } }
        // Makes the outer runBlocking return Unit, because JUnit needs a void test method and the
        // last expression would otherwise be the assertion's result.
        Unit
    }

    @Test
    fun namesAreContextElements() {
        val context = EmptyCoroutineContext + RoomInvalidationTrackerCoroutineName
        assertEquals("Room Invalidation Tracker Refresh", context[CoroutineName]!!.name)
        assertEquals("CoroutineName(sync)", CoroutineName("sync").toString())
    }

    @Test
    fun resumeRestoresTheSavedThreadContext() {
        val local = ThreadLocal<String>().apply { set("outer") }
        val context = EmptyCoroutineContext + local.asContextElement("inner")
        var seen: String? = null
        val continuation = ContextPreservingContinuation(context, Continuation(context) { seen = local.get() })
        // Only creating the continuation leaves the thread's value alone, and it still has a
        // context to restore.
        assertEquals("outer", local.get())
        assertTrue(continuation.shouldRestoreContext())

        val again = ContextPreservingContinuation(context, Continuation(context) { seen = local.get() })
        // Changing the value before resuming shows what happens on resume: the block sees inner,
        // and afterwards the value saved at construction (outer) comes back, not changed.
        local.set("changed")
        again.resumeWith(Result.success(Unit))
        assertEquals("inner", seen)
        assertEquals("outer", local.get())
        // Restored already: it must not be restored again.
        assertFalse(again.shouldRestoreContext())
    }

    @Test
    fun handlerOnALooperIsAsynchronous() {
        val handler = HandlerDispatcherKt.createAsyncHandler(Looper.getMainLooper())
        assertSame(Looper.getMainLooper(), handler.looper)
        val message = Message.obtain(handler) {}
        handler.sendMessage(message)
        // An async handler marks each message it sends as asynchronous; a plain Handler would
        // leave the flag false.
        assertTrue(message.isAsynchronous)
    }
}
