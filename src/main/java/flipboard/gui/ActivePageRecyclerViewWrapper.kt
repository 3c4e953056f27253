package flipboard.gui

import android.content.Context
import android.graphics.Rect
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import flipboard.app.R
import flipboard.flip.ViewActivationUtil
import flipboard.toolbox.activation.Activatable
import flipboard.toolbox.AndroidUtil

/**
 * A wrapper for a RecyclerView that coordinates it with a swipe-refresh container and floating views.
 *
 * @param context The Context the wrapper is running in.
 */
class ActivePageRecyclerViewWrapper(context: Context) : FrameLayout(context), Activatable {

    val swipeRefreshLayout: RefreshableContainer
    val recyclerView: RecyclerView
    /**
     * Lazy because the layout manager is set after construction. init() ensures it exists before
     * first use, and the cast throws if it is not a LinearLayoutManager.
     */
    private val layoutManager: LinearLayoutManager by lazy { recyclerView.layoutManager as LinearLayoutManager }

    /**
     * A reference to all the views currently classified as visible.
     */
    private val visibleViews = mutableSetOf<RecyclerView.ViewHolder>()

    /**
     * Whether the wrapper, and therefore the RecyclerView, is active or not.
     */
    private var isActive = false

    /**
     * Coordinates floating views with the RecyclerView and handles this wrapper's touch events.
     */
    val floatingViewCoordinator: FloaterContainer

    init {
        // Add the swipe-refresh container with the RecyclerView inside it.
        swipeRefreshLayout = RefreshableContainer(context)
        addView(swipeRefreshLayout)
        recyclerView = RecyclerView(context)
        recyclerView.setId(R.id.activepage_wrapper_recyclerview_id)
        swipeRefreshLayout.addView(recyclerView)
        // Created after the RecyclerView is placed inside the refresh container, since it is given
        // both this wrapper and the RecyclerView.
        floatingViewCoordinator = FloaterContainer(this, recyclerView)
    }

    /**
     * Configure with a defined LayoutManager and Adapter. Both must be set on the RecyclerView before calling this.
     */
    fun init() {
        if (recyclerView.layoutManager == null || recyclerView.adapter == null) {
            throw IllegalStateException("Calling init() before setting RecyclerView's Layout Manager and Adapter")
        }

        val adapter = recyclerView.adapter
        adapter?.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {

            /*
             * Changes before the last visible position may move the visible views, so their
             * visibility is reset. Changes after it don't affect which views are visible.
             */

            override fun onChanged() {
                updateVisibleViews(false)
            }

            override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
                // Example: if the second element of visibleViewsRange is 7, a change at position
                // 10 is ignored and one at position 3 resets the range.
                if (positionStart < visibleViewsRange.second) {
                    updateVisibleViews(false)
                }
            }

            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                if (positionStart < visibleViewsRange.second) {
                    updateVisibleViews(false)
                }
            }

            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                if (positionStart < visibleViewsRange.second) {
                    updateVisibleViews(false)
                }
            }
        })

        recyclerView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                updateVisibleViews(true)
            }
        })

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Only vertical movement re-evaluates visibility; a scroll with dy == 0 is
                // ignored.
                if (dy != 0) {
                    updateVisibleViews(true)
                }
            }
        })

        recyclerView.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(view: View) {

            }

            // Marks the holder of the given view inactive and removes it from visibleViews; the
            // other callback does nothing.
            override fun onChildViewDetachedFromWindow(view: View) {
                val viewHolder = recyclerView.getChildViewHolder(view)
                notifyViewInvisible(viewHolder)
            }
        })
    }

    /**
     * Computes the current visible range and returns the current
     * index of the first and last visible view, and returns them
     * as a pair.
     */
    private val visibleViewsRange: Pair<Int, Int>
        get() {
            val first = layoutManager.findFirstVisibleItemPosition()
            val last = layoutManager.findLastVisibleItemPosition()
            return Pair(first, last)
        }

    /**
     * Notifies a ViewHolder that it has become active (ie: it entered the visible area)
     */
    private fun notifyViewVisible(v: RecyclerView.ViewHolder) {
        AndroidUtil.trace("ActivePageRecyclerViewWrapper:notifyViewVisible")

        // The set check makes this idempotent, so repeated layout and scroll passes do not
        // reactivate views that are already active.
        if (!visibleViews.contains(v)) {
            ViewActivationUtil.setActivatedRecursive(v.itemView, true)
            visibleViews.add(v)
        }
    }

    /**
     * Notifies a ViewHolder that it has become inactive (ie: it left the visible area)
     */
    private fun notifyViewInvisible(v: RecyclerView.ViewHolder) {
        AndroidUtil.trace("ActivePageRecyclerViewWrapper:notifyViewInvisible")

        if (visibleViews.contains(v)) {
            ViewActivationUtil.setActivatedRecursive(v.itemView, false)
            visibleViews.remove(v)
        }
    }

    /**
     * Updates the visibility of the views in the visible range.
     *
     * - If [strict] is false, every view in the range is marked invisible.
     * - Otherwise, while the wrapper is active, a view with any visible part is marked visible
     * and any other view is marked invisible.
     */
    private fun updateVisibleViews(strict: Boolean) {
        val (first, last) = visibleViewsRange

        // If either end is NO_POSITION, no view changes state.
        if (first == RecyclerView.NO_POSITION || last == RecyclerView.NO_POSITION) {
            return
        } else {
            for (i in first..last) {
                // Positions with no view are skipped.
                val currentView = layoutManager.findViewByPosition(i) ?: continue
                val currentHolder = recyclerView.getChildViewHolder(currentView)

                if (!strict) {
                    notifyViewInvisible(currentHolder)
                    continue
                }

                /*
                 * Use the view's visible rect to measure how much of it is on screen.
                 */
                if (isActive) {
                    // Example with height 200: a rect from 50 to 200 gives 75; a rect from 0 to
                    // 120 gives 60; a rect from 0 to 200 gives 100. Any value above 0 counts as
                    // visible. In strict mode while inactive, nothing changes.
                    val rect = Rect()
                    currentView.getLocalVisibleRect(rect)
                    val topPart = rect.top > 0 && rect.top < currentView.height
                    val bottomPart = rect.bottom in 1..currentView.height - 1
                    val earlyBreakDueFullyVisibleRect = rect.top == 0 && rect.bottom == currentView.height
                    val percentVisibility = if (topPart || bottomPart) rect.height() * 100 / currentView.height else if (earlyBreakDueFullyVisibleRect) 100 else 0
                    if (percentVisibility > 0) {
                        notifyViewVisible(currentHolder)
                    } else {
                        notifyViewInvisible(currentHolder)
                    }
                }
            }
        }
    }

    override fun updateActive(isActivated: Boolean): Boolean {
        // Set before the update so the strict pass sees the new state. On deactivation, the
        // non-strict pass marks every view in the range inactive.
        isActive = isActivated
        updateVisibleViews(isActivated)
        floatingViewCoordinator.setShown(isActivated)
        return isActivated
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // Every touch goes to the coordinator; FrameLayout's own dispatch is never called from
        // here.
        return floatingViewCoordinator.handleTouchEvent(event)
    }
}
