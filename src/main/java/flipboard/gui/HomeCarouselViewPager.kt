/*
 * Implements a ViewPager that can animate to a page over a fixed duration, block touch during that
 * scroll, and run a callback once scrolling settles. scrollToPage stores the duration in
 * pendingPage and locks touch. A CarouselScroller, installed by reflection, substitutes that
 * duration, and the page-change listener clears the state and runs the callback when the pager
 * goes idle. As an Activatable, it forwards its active flag to the current page. scrollEnabled
 * gates dragging only, while touchEnabled blocks every touch event.
 */
package flipboard.gui

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.Interpolator
import android.widget.Scroller
import flipboard.flip.ViewActivationUtil
import flipboard.gui.board.CarouselPagerAdapter
import flipboard.toolbox.activation.Activatable

class HomeCarouselViewPager(context: Context, attrs: AttributeSet? = null
    ) : ViewPager(context, attrs), Activatable {

    /**
     * Quintic ease-out: t=0 gives 0, t=0.5 gives (-0.5)^5+1 = 0.96875, and t=1 gives 1, so most of
     * the motion happens early.
     */
    private val interpolator = Interpolator { t ->
        val shifted = t - 1f
        shifted * shifted * shifted * shifted * shifted + 1f
    }
    /**
     * A fixed scroll duration in milliseconds while a programmatic scroll is pending; -1 leaves
     * ViewPager's own durations in place.
     */
    private var pendingPage = -1
    /**
     * False from scrollToPage until the next idle state.
     */
    private var touchEnabled = true
    var active = false
    private var pendingCallback: (() -> Unit)? = null
    private var scrollEnabled = true

    init {
        // Swap in a scroller that can apply a fixed scroll duration
        try {
            // If the private field is missing or cannot be set, the exceptions are swallowed and
            // the default scroller stays. Fixed durations are then not applied, but callbacks
            // still run at idle.
            val mScroller = ViewPager::class.java.getDeclaredField("mScroller")
            mScroller.isAccessible = true
            mScroller.set(this, CarouselScroller(context, interpolator))
        } catch (e: NoSuchFieldException) {
        } catch (e: IllegalArgumentException) {
        } catch (e: IllegalAccessException) {
        }

        addOnPageChangeListener(object : SimpleOnPageChangeListener() {
            override fun onPageScrollStateChanged(state: Int) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    pendingPage = -1
                    touchEnabled = true
                    // The field is cleared before the call, so a callback that itself calls
                    // scrollToPage can register a new callback without it being run or wiped here.
                    val pendingCallback = pendingCallback
                    this@HomeCarouselViewPager.pendingCallback = null
                    if (pendingCallback != null) {
                        pendingCallback()
                    }
                }
            }
        })
    }

    /**
     * If the adapter is not a CarouselPagerAdapter, nothing is forwarded. The given value is
     * returned either way.
     */
    override fun updateActive(active: Boolean): Boolean {
        this.active = active
        val pagerAdapter = adapter as? CarouselPagerAdapter
        if (pagerAdapter != null) {
            val position = pagerAdapter.currentPosition
            if (position == pagerAdapter.createPagePosition) {
                ViewActivationUtil.setActivatedRecursive(pagerAdapter.createPage?.view, active)
            } else {
                pagerAdapter.presenterAt(position)?.setActive(active, true)
            }
        }
        return active
    }

    /**
     * Both startScroll overloads replace the duration with pendingPage when it is set, so
     * scrollToPage(p, 800) animates for 800 ms whatever duration ViewPager computed.
     */
    private inner class CarouselScroller(context: Context, interpolator: Interpolator) : Scroller(context, interpolator) {
        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int) {
            if (pendingPage != -1) {
                super.startScroll(startX, startY, dx, dy, pendingPage)
            } else {
                super.startScroll(startX, startY, dx, dy)
            }
        }

        override fun startScroll(startX: Int, startY: Int, dx: Int,
                                 dy: Int, duration: Int) {
            super.startScroll(startX, startY, dx, dy, if (pendingPage != -1) pendingPage else duration)
        }
    }

    /** Child views are never asked whether they can scroll, so the pager always takes the drag. */
    override fun canScroll(v: View?, checkV: Boolean, dx: Int, x: Int, y: Int) = false

    fun setScrollEnabled(enabled: Boolean) {
        scrollEnabled = enabled
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // When false, events are dropped for the pager and all its children.
        return touchEnabled && super.dispatchTouchEvent(ev)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Turning scrolling off stops the pager from intercepting or dragging, but children still
        // receive touches.
        return scrollEnabled && super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return scrollEnabled && super.onTouchEvent(ev)
    }

    /**
     * If the pager is already on that page, the callback runs immediately and no state changes.
     * Otherwise any earlier pending callback runs before it is replaced, so overlapping calls each
     * get their callback once. Touch is locked at once, even when the page change is delayed.
     */
    fun scrollToPage(position: Int, fixedDuration: Int, delay: Long = 0, callback: (() -> Unit)? = null) {
        if (currentItem == position) {
            callback?.invoke()
        } else {
            pendingPage = fixedDuration
            touchEnabled = false
            pendingCallback?.invoke()
            pendingCallback = callback

            if (delay > 0) {
                postDelayed({ this.setCurrentItem(position) }, delay)
            } else {
                setCurrentItem(position)
            }
        }
    }
}
