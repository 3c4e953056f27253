/*
 * Inflates the group header layout and fills its title and subtitle from a GroupHeaderPackage.
 */
package flipboard.ads

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import flipboard.app.R
import flipboard.toolbox.ObservableHelper.setTextOrHide as setTextOrGone

class GroupHeaderViewHolder(parent: ViewGroup)
    : FeedCardViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.package_group_header, parent, false)) {
    private val titleView = itemView.findViewById<TextView>(R.id.package_group_header_title)
    private val descriptionView = itemView.findViewById<TextView>(R.id.package_group_header_subtitle)

    override fun bind(packageItem: PackageItemBase) {
        // The cast throws for any other row type and smart-casts packageItem for the lines below.
        packageItem as GroupHeaderPackage
        titleView.text = packageItem.title
        // The title is always assigned, while the description goes through the setTextOrHide
        // helper.
        setTextOrGone(descriptionView, packageItem.description)
    }
}
