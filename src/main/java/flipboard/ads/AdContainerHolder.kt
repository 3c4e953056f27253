/*
 * Shows an MRAID ad view inside a plain FrameLayout row of the package feed. The Factory builds a
 * full-width, wrap-height frame with the theme background. bind then moves the ad's existing view
 * into that frame, first passing the adManager to it when it is a HomescreenMraidAdView.
 */
package flipboard.ads

import android.view.ViewGroup
import android.widget.FrameLayout
import flipboard.app.R
import flipboard.gui.HomescreenMraidAdView
import flipboard.service.AdManager
import flipboard.toolbox.ObservableHelper

/**
 * A holder that displays an MRAID ad view in the feed.
 */
internal class AdContainerHolder(containerView: ViewGroup, private val adManager: AdManager) : FeedCardViewHolder(containerView) {
    private val container: ViewGroup = containerView

    override fun bind(packageItem: PackageItemBase) {
        val item = packageItem as AdMraidItem
        val adItemView = item.adHolder.view!!
        if (adItemView is HomescreenMraidAdView) {
            adItemView.adManager = adManager
        }
        // An Android view can have only one parent, so addView would throw if the ad view were
        // still attached elsewhere. Detaching it first lets the same ad view move into a recycled
        // holder.
        val parent = adItemView.parent
        if (parent is ViewGroup) {
            parent.removeView(adItemView)
        }
        // Drops any ad view this frame showed before, so the frame ends up holding just this one
        // child.
        container.removeAllViews()
        container.addView(adItemView)
    }

    companion object Factory {
        fun create(parent: ViewGroup, adManager: AdManager): AdContainerHolder {
            val context = parent.context
            val layout = FrameLayout(context)
            layout.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            layout.setBackgroundColor(ObservableHelper.getThemeColor(context, R.attr.backgroundDefault))
            return AdContainerHolder(layout, adManager)
        }
    }
}
