@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.withContinuationContext

internal class ContextPreservingContinuation(
    context: CoroutineContext,
    private val delegate: Continuation<Any?>,
) : Continuation<Any?> {
    // Without kotlinx's UndispatchedMarker: that class is private to kotlinx.coroutines, so the JVM
    // and ART refuse access to it at run time, and only kotlinx's own UndispatchedCoroutine reads it.
    override val context: CoroutineContext = context

    @Volatile
    private var threadLocalIsSet = false
    public val threadLocal: ThreadLocal<Pair<CoroutineContext, Any?>> = ThreadLocal()

    init {
        if (delegate.context[ContinuationInterceptor] !is CoroutineDispatcher) {
            // Without a dispatcher the thread context is captured here so it can be restored on resume.
            val oldValue = updateThreadContext(context, null)
            restoreThreadContext(context, oldValue)
            saveThreadContext(context, oldValue)
        }
    }

    /**
     * Clears the saved thread context. Returns `false` when it was saved and has already
     * been restored by [resumeWith], so it must not be restored again.
     */
    internal fun shouldRestoreContext(): Boolean {
        val value = threadLocalIsSet && threadLocal.get() == null
        threadLocal.remove()
        return !value
    }

    fun saveThreadContext(context: CoroutineContext, oldValue: Any?) {
        threadLocalIsSet = true
        threadLocal.set(context to oldValue)
    }

    override fun resumeWith(result: Result<Any?>) {
        if (threadLocalIsSet) {
            threadLocal.get()?.let { restoreThreadContext(it.first, it.second) }
            threadLocal.remove()
        }

        withContinuationContext(delegate, null) {
            delegate.resumeWith(result)
        }
    }
}
