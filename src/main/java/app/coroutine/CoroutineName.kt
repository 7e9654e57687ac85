package app.coroutine

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

public data class CoroutineName(
    /**
         * User-defined coroutine name.
         */
    public val name: String
) :
    AbstractCoroutineContextElement(CoroutineName) {

    /**
         * Key for [CoroutineName] instance in the coroutine context.
         */
    public companion object Key : CoroutineContext.Key<CoroutineName>

    /**
         * Returns a string representation of the object.
         */
    override fun toString(): String = "CoroutineName($name)"
}

public val RoomInvalidationTrackerCoroutineName: CoroutineName = CoroutineName(RoomName)

private const val RoomName = "Room Invalidation Tracker Refresh"
