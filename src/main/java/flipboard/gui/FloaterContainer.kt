/*
 * Floats one view above a scrolling list and keeps it aligned with the list item whose view holder
 * is a PinnableViewHolder. Scroll and attach listeners on the RecyclerView record that item's
 * adapter position and top edge, and updateFloater turns them into the floater's translation,
 * collapse progress, elevation and visibility. A dismiss callback animates the floater toward its
 * target and then runs dismissAction. Touches from the host go through handleTouchEvent, which
 * passes each event to the content view and may also send it to the floater.
 */
package flipboard.gui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import flipboard.app.R
import flipboard.flip.ViewActivationUtil
import flipboard.toolbox.AndroidUtil
import flipboard.toolbox.ObservableHelper
import kotlin.math.abs
import kotlin.math.roundToInt

class FloaterContainer(containerFrameLayout: FrameLayout, recyclerView: RecyclerView) {

    private val container: FrameLayout
    private val contentView: View
    private val context: Context
    /**
     * Never changes from 0, so every offset below is measured from the container's top.
     */
    val baseY: Float = 0.toFloat()
    private var floater: Floater<out View>? = null
    private var floaterOffset: Float = 0.toFloat()
    private var pinnedView: View? = null
    /**
     * Last known top of the pinned item's view. It is refreshed only on vertical scrolls, so it
     * can be out of date right after an attach.
     */
    private var stickyOffset: Int = 0
    private var shown: Boolean = false
    private var floaterVisible: Boolean = false
    private var touchingFloater: Boolean = false
    private var downY: Int = 0

    // when set to false, prevent offscreen items from being animated into view upon attach or scroll
    private var animateTranslation: Boolean = false

    private val layoutManager: LinearLayoutManager by lazy { recyclerView.layoutManager as LinearLayoutManager }

    private val elevationShadowHeight: Float

    /**
     * Adapter position of the pinned item, or -1 when none. A detach clears pinnedView but keeps
     * this, so the floater can still be sent offscreen once its item scrolls away.
     */
    private var pinnedPosition: Int = 0

    /**
     * Target top for the floater: off the top edge when the pinned item is above the visible
     * range, off the bottom edge when below it, otherwise the item's last known top.
     */
    private val computeTargetY: Int
        get() {
            if (pinnedPosition < layoutManager.findFirstVisibleItemPosition()) {
                return -AndroidUtil.offscreenDistance()
            } else if (pinnedPosition > layoutManager.findLastVisibleItemPosition()) {
                return AndroidUtil.offscreenDistance()
            }
            return stickyOffset
        }

    private val touchSlop: Int

    private val hitRect = Rect()

    var dismissAction: () -> Unit = {}

    private val dismissListener = object : FloaterDismissListener {
        override fun onDismiss() {
            // Turns off clamping so that later updates track the target directly instead of
            // holding the floater at its collapsed position.
            animateTranslation = false
            val floater = floater ?: return
            val floaterView = floater.view
            val currentFloaterOffset = floaterOffset
            floaterView.animate()
                    .setDuration(300L)
                    .translationY((computeTargetY - floaterView.top).toFloat())
                    .setUpdateListener {
                        // Fades the collapse progress linearly to zero over the animation. For
                        // example, a start value of 0.6 at half progress gives 0.3.
                        floaterOffset = currentFloaterOffset * (1 - it.animatedFraction)
                        floater.setCollapseProgress(floaterOffset)
                    }
                    .setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            if (Build.VERSION.SDK_INT >= 21) {
                                floaterView.elevation = 0f
                            }
                            // The floater is hidden only once it has moved up by at least its own
                            // height. For example, a height of 120 needs translationY ≤ -120.
                            if (floaterView.translationY <= -floaterView.height + baseY) {
                                ViewActivationUtil.setActivatedRecursive(floaterView, false)
                                floaterView.visibility = View.INVISIBLE
                            }
                            dismissAction()
                        }
                    })
                    .start()

        }
    }

    init {

        this.container = containerFrameLayout
        this.context = containerFrameLayout.context
        // The container must already hold the content view as its first child when this is
        // constructed.
        this.contentView = containerFrameLayout.getChildAt(0)
        elevationShadowHeight = context.resources.getDimension(R.dimen.elevation_shadow_height)
        animateTranslation = true
        // No pinned item yet. updateFloater hides the floater while this stays -1.
        pinnedPosition = -1
        touchSlop = ViewConfiguration.get(context).scaledTouchSlop
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Vertical scroll
                if (dy != 0) {
                    val pinnedView = pinnedView
                    if (pinnedView != null) {
                        stickyOffset = pinnedView.top
                    }
                    updateFloater()
                }
            }
        })
        recyclerView.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(view: View) {
                val vh = recyclerView.findContainingViewHolder(view)
                if (vh is PinnableViewHolder) {
                    pinnedView = vh.itemView
                    pinnedPosition = vh.adapterPosition
                }
            }

            override fun onChildViewDetachedFromWindow(view: View) {
                val vh = recyclerView.findContainingViewHolder(view)
                if (vh is PinnableViewHolder) {
                    pinnedView = null
                }
            }
        })
    }

    fun setShown(shown: Boolean) {
        val floaterView = floater?.view
        if (floaterView != null) {
            ViewActivationUtil.setActivatedRecursive(floaterView, shown && floaterVisible)
        }
        this.shown = shown
    }

    private fun updateFloater() {
        val floater = floater ?: return
        val floaterView = floater.view

        // Because && binds tighter than ||, an item above the visible range hides the floater only
        // when animateTranslation is off. An item below the visible range or a missing item always
        // hides it.
        if (pinnedPosition == -1 || pinnedPosition > layoutManager.findLastVisibleItemPosition() ||
                pinnedPosition < layoutManager.findFirstVisibleItemPosition() && !animateTranslation) {
            ViewActivationUtil.setActivatedRecursive(floaterView, false)
            floaterVisible = false
            floaterView.visibility = View.INVISIBLE
            return
        }

        val base = baseY
        val bottom = baseY - floater.collapseDistance
        // Translation that puts the floater's laid-out top at the target y.
        val desiredTop = computeTargetY - floaterView.top

        // While animating, the floater may not rise above bottom. For example, with
        // collapseDistance 100 and desiredTop -250, translationY becomes -100.
        floaterView.translationY =
                if (animateTranslation) Math.max(desiredTop.toFloat(), bottom)
                else desiredTop.toFloat()

        if (animateTranslation) {
            // Passes a translation held between base and bottom through mapToRange to get the
            // collapse progress given to the floater.
            floaterOffset = ObservableHelper.mapToRange(Math.min(floaterView.translationY, base), base, bottom)
            floater.setCollapseProgress(floaterOffset)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The shadow appears only when the floater sits fully collapsed at bottom.
            floaterView.elevation = if (animateTranslation && floaterView.translationY == bottom) elevationShadowHeight else 0f
        }
        ViewActivationUtil.setActivatedRecursive(floaterView, shown)
        floaterVisible = true
        floaterView.visibility = View.VISIBLE
    }

    fun attachFloater(floater: Floater<out View>) {
        // Unhooks and removes the previous floater so that its dismiss callback can no longer move
        // state that now belongs to the new one.
        this.floater?.onFloaterDismissListener = null
        this.floater?.view?.run {
            ViewActivationUtil.setActivatedRecursive(this, false)
            container.removeView(this)
        }
        container.addView(floater.view)
        floater.onFloaterDismissListener = dismissListener
        animateTranslation = true
        this.floater = floater
        updateFloater()
    }

    /**
     * Resets all pinning state, so a new floater starts hidden until a PinnableViewHolder attaches
     * again.
     */
    fun clearFloater() {
        floater?.onFloaterDismissListener = null
        floater?.view?.run {
            ViewActivationUtil.setActivatedRecursive(this, false)
            container.removeView(this)
        }
        floater = null
        floaterOffset = 0f
        pinnedView = null
        pinnedPosition = -1
        stickyOffset = 0
        floaterVisible = false
    }

    fun hasFloater(): Boolean = floater != null

    fun handleTouchEvent(ev: MotionEvent): Boolean {
        val x = ev.x.roundToInt()
        val y = ev.y.roundToInt()
        val floaterView = floater?.view

        // The content view receives every event. The floater also gets the gesture while it counts
        // as a tap on the floater.
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                touchingFloater = hitTest(floaterView, x, y)
                if (touchingFloater) {
                    downY = y
                    floaterView?.let { dispatchToView(it, ev) }
                }
                return dispatchToView(contentView, ev)
            }

            MotionEvent.ACTION_MOVE -> {
                // A vertical drag past the touch slop hands the gesture to the content view. For
                // example, with slop 8 and downY 100, a move to y 109 cancels the floater's touch.
                if (touchingFloater && abs(y - downY) >= touchSlop) {
                    touchingFloater = false
                    floaterView?.let { sendCancelEvent(it, ev) }
                }
                return dispatchToView(contentView, ev)
            }

            MotionEvent.ACTION_UP -> {
                // A release inside the floater completes its tap, cancels the content view's copy
                // of the gesture and reports the event as consumed.
                return if (touchingFloater && hitTest(floaterView, x, y)) {
                        floaterView?.let { dispatchToView(it, ev) }
                        sendCancelEvent(contentView, ev)
                        true
                    } else {
                        if (touchingFloater) floaterView?.let { sendCancelEvent(it, ev) }
                        dispatchToView(contentView, ev)
                    }
            }

            MotionEvent.ACTION_CANCEL -> {
                if (touchingFloater) floaterView?.let { sendCancelEvent(it, ev) }
                touchingFloater = false
                return dispatchToView(contentView, ev)
            }

            else -> return dispatchToView(contentView, ev)
        }
    }

    private fun hitTest(view: View?, x: Int, y: Int): Boolean {
        return if (view == null || view.visibility != View.VISIBLE) {
            false
        } else {
            // getHitRect gives bounds in parent coordinates that include the current translation,
            // so the test follows the floater as it moves.
            view.getHitRect(hitRect)
            hitRect.contains(x, y)
        }
    }

    private fun dispatchToView(view: View, event: MotionEvent): Boolean {
        // Moves the event into the view's local coordinates and then restores it, so the same
        // event can be sent to the other view afterwards.
        event.offsetLocation(-view.x, -view.y)
        val dispatchTouchEvent = view.dispatchTouchEvent(event)
        event.offsetLocation(view.x, view.y)
        return dispatchTouchEvent
    }

    private fun sendCancelEvent(view: View, event: MotionEvent) {
        // Uses a copy so that the caller's event keeps its action. The copy is recycled after
        // dispatch.
        val cancelEvent = MotionEvent.obtain(event)
        cancelEvent.action = MotionEvent.ACTION_CANCEL
        view.dispatchTouchEvent(cancelEvent)
        cancelEvent.recycle()
    }

}
