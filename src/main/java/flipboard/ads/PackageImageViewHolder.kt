/*
 * Shows one image item of a package: the image, the title, and a subtitle with the author name or
 * source domain. The listeners are set once in init and read the lateinit imageItem. bind replaces
 * that item on every rebind, so a click acts on whichever item is currently bound.
 */
package flipboard.ads

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.toolbox.ObservableHelper
import flipboard.util.ImageManager

/**
 * A @ViewHolder for displaying images within the feed.
 */
internal class PackageImageViewHolder(parent: ViewGroup, private val actionHandler: SectionPage.ItemActionListener) : FeedCardViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.package_item_image, parent, false)) {
    private val imageView: FLMediaView = itemView.findViewById(R.id.package_item_image_image)
    private val titleView: TextView = itemView.findViewById(R.id.package_item_image_title)
    private val subtitleView: TextView = itemView.findViewById(R.id.package_item_image_subtitle)
    private val overflowButton: View = itemView.findViewById(R.id.package_item_image_overflow)
    /**
     * bind must set this before any listener fires, otherwise the lateinit access throws.
     */
    private lateinit var imageItem: PackageImageItem

    init {
        // The whole card opens the item. The overflow button opens a menu for the legacy item,
        // passing the button as an argument.
        itemView.setOnClickListener { actionHandler.openItem(imageItem.item, itemView) }
        overflowButton.setOnClickListener { actionHandler.showItemOverflow(imageItem.item.legacyItem, it, itemView) }
        // Taps do nothing when the item has no author section link, even if the subtitle shows a
        // name.
        subtitleView.setOnClickListener {
            val link = imageItem.authorSectionLink
            if (link != null) {
                actionHandler.openSection(link)
            }
        }
    }

    override fun bind(packageItem: PackageItemBase) {
        imageItem = packageItem as PackageImageItem
        // Clears the old picture of a recycled holder before the new image load starts.
        imageView.clear()
        val context = itemView.context
        ImageManager.with(context).load(imageItem.image).into(imageView)
        ObservableHelper.applyText(titleView, imageItem.title)
        val authorName = imageItem.authorDisplayName
        // Falls back to the source domain when there is no usable author name
        val subtitle = if (authorName == null) imageItem.sourceDomain else ObservableHelper.nullIfEmpty(authorName) ?: imageItem.sourceDomain
        ObservableHelper.applyText(subtitleView, subtitle)
    }
}
