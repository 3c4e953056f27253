package flipboard.flip

import android.content.Context
import android.database.DataSetObserver
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import flipboard.app.flipping.FlipUtil

/**
 * Shows one page of its [FlipPagerAdapter] at a time; a swipe (or [flipTo]) moves to the next or
 * previous page. Past the first and the last page it shows its edge views, if set.
 */
class FlipView(context: Context) : FrameLayout(context) {
    enum class Orientation { HORIZONTAL, VERTICAL }

    enum class State { IDLE, FLIPPING }

    /** Told when the user pulls past the first or the last page. */
    interface EdgeCallback {
        fun onEdgeReached()
    }

    var orientation = Orientation.VERTICAL
    private var adapter: FlipPagerAdapter? = null
    private val pages = mutableListOf<Any>()
    private val stateListeners = mutableListOf<(State) -> Unit>()
    private var startEdge: Pair<View, EdgeCallback?>? = null
    private var endEdge: Pair<View, EdgeCallback?>? = null

    var currentPageIndex = 0
        private set

    /** The view of the page shown. */
    val currentView: View?
        get() = (0 until childCount).map { getChildAt(it) }.firstOrNull { it.visibility == View.VISIBLE }

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            val (velocity, across) = if (orientation == Orientation.HORIZONTAL) velocityX to velocityY else velocityY to velocityX
            if (Math.abs(velocity) <= Math.abs(across)) return false // a fling mostly across the flips flips nothing
            val target = if (velocity < 0) currentPageIndex + 1 else currentPageIndex - 1
            when {
                target < 0 -> startEdge?.let(::showEdge)
                target >= pages.size -> endEdge?.let(::showEdge)
                else -> flipTo(target, true)
            }
            return true
        }
    })

    /** Shows the edge's view over the page for a moment, as a pull past the page springs back, and tells its callback. */
    private fun showEdge(edge: Pair<View, EdgeCallback?>) {
        val view = edge.first
        if (view.parent == null) addView(view)
        view.visibility = View.VISIBLE
        view.bringToFront()
        postDelayed({ view.visibility = View.GONE }, 300)
        edge.second?.onEdgeReached()
    }

    fun setStartEdgeView(view: View, callback: EdgeCallback?) {
        startEdge = view to callback
    }

    fun setEndEdgeView(view: View, callback: EdgeCallback?) {
        endEdge = view to callback
    }

    fun addFlipStateListener(listener: (State) -> Unit) {
        stateListeners.add(listener)
    }

    /** Builds the pages anew when the adapter's data changes, staying on the same page if it is still there. */
    private val dataObserver = object : DataSetObserver() {
        override fun onChanged() {
            val adapter = adapter ?: return
            val index = currentPageIndex
            setAdapter(adapter)
            flipTo(minOf(index, pages.size - 1), false)
        }
    }

    fun setAdapter(adapter: FlipPagerAdapter) {
        this.adapter?.let { old -> pages.forEachIndexed { i, page -> old.destroyItem(this, i, page) } }
        this.adapter?.unregisterDataSetObserver(dataObserver)
        adapter.registerDataSetObserver(dataObserver)
        pages.clear()
        this.adapter = adapter
        adapter.startUpdate(this)
        for (i in 0 until adapter.getCount()) {
            pages.add(adapter.instantiateItem(this, i))
        }
        adapter.finishUpdate(this)
        currentPageIndex = 0
        showCurrent()
    }

    fun flipTo(index: Int, animate: Boolean) {
        if (index < 0 || index >= pages.size || index == currentPageIndex) {
            return
        }
        stateListeners.forEach { it(State.FLIPPING) }
        FlipUtil.post(FlipUtil.Message.FLIP_STARTED)
        currentPageIndex = index
        showCurrent()
        stateListeners.forEach { it(State.IDLE) }
        FlipUtil.post(FlipUtil.Message.FLIP_FINISHED)
    }

    private fun showCurrent() {
        val adapter = adapter ?: return
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val shown = pages.getOrNull(currentPageIndex)?.let { adapter.isViewFromObject(child, it) } ?: false
            child.visibility = if (shown) View.VISIBLE else View.GONE
        }
        pages.getOrNull(currentPageIndex)?.let { adapter.setPrimaryItem(this, currentPageIndex, it) }
    }

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f

    /**
     * Takes a swipe past the touch slop from a page with nothing that can still scroll that way (a storyboard at its last
     * story): along the flips it flips, across them it does nothing, and neither is taken as a tap on the page.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        gestures.onTouchEvent(ev)
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) downX = ev.x.also { downY = ev.y }
        val (dx, dy) = downX - ev.x to downY - ev.y
        val sideways = Math.abs(dx) > Math.abs(dy)
        return ev.actionMasked == MotionEvent.ACTION_MOVE && maxOf(Math.abs(dx), Math.abs(dy)) > touchSlop && currentView?.let { canScroll(it, sideways, (if (sideways) dx else dy).toInt()) } == false
    }

    private fun canScroll(view: View, sideways: Boolean, direction: Int): Boolean = view is ViewGroup && view.visibility == View.VISIBLE &&
            ((if (sideways) view.canScrollHorizontally(direction) else view.canScrollVertically(direction)) ||
                    (0 until view.childCount).any { canScroll(view.getChildAt(it), sideways, direction) })

    /** Flipping vertically, it can scroll up while a page comes before the current one and down while one comes after it: a phone's pull to refresh belongs to the first page. */
    override fun canScrollVertically(direction: Int): Boolean =
            if (orientation == Orientation.VERTICAL) (if (direction < 0) currentPageIndex > 0 else currentPageIndex < pages.size - 1) else super.canScrollVertically(direction)

    /** A touch-down reached [onInterceptTouchEvent] first, which gave it to the gestures: given twice, it would read as a double tap and lose the fling. */
    override fun onTouchEvent(event: MotionEvent): Boolean = event.actionMasked == MotionEvent.ACTION_DOWN || gestures.onTouchEvent(event)
}
