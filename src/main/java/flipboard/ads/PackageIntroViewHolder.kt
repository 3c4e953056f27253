/*
 * Shows a package's intro text together with its author's title and description. A tap on the
 * author name opens the author's section. bind stores the PackageIntroItem that the click listener
 * reads, so bind must run before the first tap. The intro text is set directly, while the author
 * fields go through ObservableHelper.applyText.
 */
package flipboard.ads

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import flipboard.app.R
import flipboard.model.ValidSectionLink
import flipboard.toolbox.ObservableHelper

/**
 * A @ViewHolder for displaying the intro text of a package in the feed.
 */
internal class PackageIntroViewHolder(parent: ViewGroup, actionHandler: SectionPage.ItemActionListener) : FeedCardViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.package_item_intro, parent, false)) {
    private lateinit var introItem: PackageIntroItem
    private val introTextView: TextView = itemView.findViewById(R.id.package_item_intro_text)
    private val authorNameView: TextView = itemView.findViewById(R.id.package_item_intro_author_name)
    private val authorDescriptionView: TextView = itemView.findViewById(R.id.package_item_intro_author_description)

    init {
        // Taps do nothing when the intro item has no author section link.
        authorNameView.setOnClickListener {
            val link: ValidSectionLink? = introItem.authorSectionLink
            if (link != null) {
                actionHandler.openSection(link)
            }
        }
    }

    override fun bind(packageItem: PackageItemBase) {
        introItem = packageItem as PackageIntroItem
        introTextView.text = introItem.text
        ObservableHelper.applyText(authorNameView, introItem.authorTitle)
        ObservableHelper.applyText(authorDescriptionView, introItem.authorDescription)
    }
}
