/*
 * Binds an empty View whose layout size is set to the floating ad view's used width and height, so
 * the row reserves matching space in the list.
 */
package flipboard.ads

import android.view.View
import android.view.ViewGroup
import flipboard.gui.AdContainerView
import flipboard.gui.PinnableViewHolder

class FloatingAdViewHolder(parent: ViewGroup) : FeedCardViewHolder(View(parent.context)),
        PinnableViewHolder {

    override fun bind(packageItem: PackageItemBase) {
        val floatingView = (packageItem as FloatingAdItem).floatingView
        itemView.layoutParams = ViewGroup.LayoutParams(
                with(AdContainerView) { floatingView.usedWidth },
                with(AdContainerView) { floatingView.usedHeight })
    }
}
