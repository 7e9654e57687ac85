/*
 * Makes an asynchronous Handler on the main looper by calling Handler.createAsync through
 * reflection, and wraps it as a coroutine dispatcher.
 */
package app.coroutine

import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import kotlinx.coroutines.android.asCoroutineDispatcher

object HandlerDispatcherKt {

    /**
     * Any failure here leaves dispatcher null instead of failing object initialisation.
     */
    private val dispatcher = try {
        createAsyncHandler(Looper.getMainLooper()).asCoroutineDispatcher()
    } catch (t: Throwable) {
        null
    }

    /**
     * Finds the static createAsync(Looper) method and invokes it with a null receiver; a missing
     * method or a failed call throws instead of returning a Handler.
     */
    @JvmStatic
    fun createAsyncHandler(looper: Looper): Handler =
        Handler::class.java
            .getDeclaredMethod("createAsync", Looper::class.java)
            .invoke(null, looper) as Handler

    @Volatile
    private var choreographer: Choreographer? = null

}
