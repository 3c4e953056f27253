/*
 * Shows a section link card in one of three layouts chosen by view type. create inflates the
 * layout that matches the type. The constructor wires the click listeners once. Each bind stores
 * the current SectionItem, so those listeners act on whichever item is bound at click time.
 * Binding loads the main image, the title, an optional circular author avatar and the author name.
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

class SectionItemViewHolder private constructor(
    itemView: View,
    actionHandler: SectionPage.ItemActionListener
) : FeedCardViewHolder(itemView) {

    /**
     * Replaced on every bind and read by the click listeners; a click before the first bind would
     * throw because the property is still uninitialized.
     */
    private lateinit var sectionItem: SectionItem
    private val imageView: FLMediaView = itemView.findViewById(R.id.package_item_section_image)
    private val overflowView: View = itemView.findViewById(R.id.package_item_section_overflow)
    private val titleView: TextView = itemView.findViewById(R.id.package_item_section_title)
    private val avatarView: FLMediaView = itemView.findViewById(R.id.package_item_section_avatar)
    private val authorView: TextView = itemView.findViewById(R.id.package_item_section_author)

    init {
        itemView.setOnClickListener { actionHandler.openItem(sectionItem.item, itemView) }
        // The overflow action receives the legacy item, the tapped overflow view and the whole
        // card view.
        overflowView.setOnClickListener { it -> actionHandler.showItemOverflow(sectionItem.item.legacyItem, it, itemView) }
    }

    override fun bind(packageItem: PackageItemBase) {
        sectionItem = packageItem as SectionItem

        val context = itemView.context
        ImageManager.with(context).load(sectionItem.image).into(imageView)

        titleView.text = sectionItem.title

        val authorImage = sectionItem.authorImage
        // Without an author image the avatar is hidden. Visibility is set in both branches because
        // a recycled holder keeps the state from its previous bind.
        if (authorImage == null) {
            avatarView.visibility = View.GONE
        } else {
            avatarView.visibility = View.VISIBLE
            ImageManager.with(context).asCircle()
                    .placeholder(R.drawable.avatar_default)
                    .load(authorImage)
                    .into(avatarView)
        }

        ObservableHelper.setText(authorView, sectionItem.authorName)
    }

    companion object {

        fun create(
            viewType: PackageFeedAdapter.Companion.ViewType,
            parent: ViewGroup,
            actionHandler: SectionPage.ItemActionListener
        ): SectionItemViewHolder {
            val layoutRes = when (viewType) {
                PackageFeedAdapter.Companion.ViewType.ITEM_SECTION_SMALL ->
                    R.layout.package_item_section_small
                PackageFeedAdapter.Companion.ViewType.ITEM_SECTION_MEDIUM ->
                    R.layout.package_item_section_medium
                PackageFeedAdapter.Companion.ViewType.ITEM_SECTION_LARGE ->
                    R.layout.package_item_section_large
                else -> throw IllegalArgumentException("View type ($viewType) is not supported by ${SectionItemViewHolder::class.java.simpleName}!")
            }

            val view = LayoutInflater.from(parent.context).inflate(layoutRes, parent, false)
            return SectionItemViewHolder(view, actionHandler)
        }
    }
}
