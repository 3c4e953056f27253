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
            // Only the child at index currentItem is reached, not other pages.
            if (view is ViewPager) {
                setActivatedRecursive((view as ViewPager).getChildAt(view.currentItem), activated)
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
