/*
 * Inflates the sponsor header layout and shows the sponsor name with an optional circular icon.
 */
package flipboard.ads

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.util.ImageManager

class SponsorHeaderViewHolder(parent: ViewGroup) : FeedCardViewHolder(
        LayoutInflater.from(parent.context).inflate(
                R.layout.package_sponsor_header, parent, false)) {

    private val iconView: FLMediaView = itemView.findViewById(R.id.package_sponsor_header_icon)
    private val nameView: TextView = itemView.findViewById(R.id.package_sponsor_header_name)

    override fun bind(packageItem: PackageItemBase) {
        val item = packageItem as SponsorHeaderItem

        // Clearing first drops any image left from a previous bind, so a recycled row without an
        // icon shows nothing stale. A null image then hides the view entirely.
        iconView.clear()
        val icon = item.image
        if (icon != null) {
            iconView.visibility = View.VISIBLE
            ImageManager.with(itemView.context).asCircle().load(icon).into(iconView)
        } else {
            iconView.visibility = View.GONE
        }

        nameView.text = item.name
    }
}
