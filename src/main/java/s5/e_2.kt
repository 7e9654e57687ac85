package s5

import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import kotlinx.coroutines.android.asCoroutineDispatcher

object e_2 {

    /**
     * Any failure here leaves dispatcher null instead of failing object initialisation.
     */
    private val dispatcher = try {
        a(Looper.getMainLooper()).asCoroutineDispatcher()
    } catch (t: Throwable) {
        null
    }

    @JvmStatic
    fun a(looper: Looper): Handler =
        Handler::class.java
            .getDeclaredMethod("createAsync", Looper::class.java)
            .invoke(null, looper) as Handler

    @Volatile
    private var choreographer: Choreographer? = null

}
