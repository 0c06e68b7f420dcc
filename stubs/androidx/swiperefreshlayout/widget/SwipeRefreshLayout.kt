// Stand-in for androidx.swiperefreshlayout's SwipeRefreshLayout, which Google serves only as an
// AAR that needs the Android Gradle build: a layout around its child that starts a refresh when
// the user pulls down far enough.
package androidx.swiperefreshlayout.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout

class SwipeRefreshLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    fun interface OnRefreshListener {
        fun onRefresh()
    }

    var isRefreshing: Boolean = false

    private var listener: OnRefreshListener? = null
    private var colorSchemeResIds = IntArray(0)
    private var pullStartY = 0f
    private val pullThreshold = 64 * resources.displayMetrics.density

    fun setOnRefreshListener(listener: OnRefreshListener?) {
        this.listener = listener
    }

    fun setColorSchemeResources(vararg colorResIds: Int) {
        colorSchemeResIds = colorResIds
    }

    // Watches the gesture on its way to the child, so the child still scrolls as usual.
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> pullStartY = ev.y
            MotionEvent.ACTION_UP -> if (isEnabled && !isRefreshing && ev.y - pullStartY > pullThreshold) {
                isRefreshing = true
                listener?.onRefresh()
            }
        }
        return super.dispatchTouchEvent(ev)
    }
}
