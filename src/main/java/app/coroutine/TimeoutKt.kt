package app.coroutine

import kotlinx.coroutines.CoroutineScope
import kotlin.time.Duration
import kotlin.time.Duration.Companion.nanoseconds

public suspend fun <T> withTimeout(timeout: Duration, block: suspend CoroutineScope.() -> T): T {
  // Round up to whole milliseconds; non-positive durations become 0
  val timeoutMillis = if (timeout.isPositive()) (timeout + 999_999L.nanoseconds).inWholeMilliseconds else 0L
  // A non-positive value makes the delegate throw TimeoutCancellationException("Timed out immediately")
  return kotlinx.coroutines.withTimeout(timeoutMillis, block)
}
