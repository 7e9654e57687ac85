package ru.torravex.app

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class TopAreaSwipeRefreshLayout(context: Context, attrs: AttributeSet) : SwipeRefreshLayout(context, attrs) {

    /**
     * At density 3 this is 300 px.
     */
    private val topAreaThreshold = 100 * resources.displayMetrics.density // 100dp -> px
    private var downY = 0f

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                downY = ev.y
                // Если canChildScrollUp() истинно или касание ниже верхней области - не перехватываем
                if (canChildScrollUp() || downY > topAreaThreshold) {
                    return false
                }
            }
            // downY is still the value saved at ACTION_DOWN, so the whole gesture follows where it
            // started.
            MotionEvent.ACTION_MOVE -> {
                // Если жест начался ниже верхней области - не перехватываем
                if (downY > topAreaThreshold) {
                    return false
                }
            }
        }
        return super.onInterceptTouchEvent(ev)
    }
}
