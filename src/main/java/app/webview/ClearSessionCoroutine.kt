/*
 * Suspending wrapper that runs MainActivity.logout for the given activity.
 */
package app.webview

import ru.torravex.app.MainActivity

class ClearSessionCoroutine(private val activity: MainActivity) {
    suspend fun run() {
        MainActivity.logout(activity)
    }
}
