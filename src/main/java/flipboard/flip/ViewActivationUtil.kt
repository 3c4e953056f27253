package flipboard.flip

import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.widget.ViewFlipper
import flipboard.toolbox.activation.ActiveStateListener
import flipboard.toolbox.activation.Activatable

/**
 * Activation stops at the first Activatable, which handles its own subtree. Pagers, flippers and
 * FlipViews pass it only to their current child. A null view matches no branch and is ignored.
 */
object ViewActivationUtil {
    @JvmStatic
    fun setActivatedRecursive(view: View?, activated: Boolean) {
        if (view is Activatable) {
            (view as Activatable).updateActive(activated)
        } else {
            (view as? ActiveStateListener)?.onActiveStateChanged(activated)
            // Only the current page is reached, not other pages: the pager keeps a few pages as
            // children, in no fixed order, and the current one is the page its scroll rests on.
            if (view is ViewPager) {
                setActivatedRecursive((0 until view.childCount).map { view.getChildAt(it) }.firstOrNull { !(it.layoutParams as ViewPager.LayoutParams).isDecor && it.left - view.paddingLeft == view.scrollX }, activated)
            } else if (view is ViewFlipper) {
                setActivatedRecursive((view as ViewFlipper).currentView, activated)
            } else if (view is FlipView) {
                setActivatedRecursive((view as FlipView).currentView, activated)
            } else if (view is ViewGroup) {
                for (i in 0 until (view as ViewGroup).childCount) {
                    setActivatedRecursive((view as ViewGroup).getChildAt(i), activated)
                }
            }
        }
    }
}
