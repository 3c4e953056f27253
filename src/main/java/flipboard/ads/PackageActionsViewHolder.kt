/*
 * Shows a package's fixed share and flip buttons. Both clicks are wired once in init to the action
 * handler. bind has nothing to update because this row carries no data.
 */
package flipboard.ads

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.app.R

/**
 * A [android.support.v7.widget.RecyclerView.ViewHolder] for displaying fixed actions in the feed.
 */
internal class PackageActionsViewHolder(parent: ViewGroup, private val actionHandler: SectionPage.ItemActionListener) : FeedCardViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.package_actions, parent, false)) {
    init {
        itemView.findViewById<View>(R.id.package_actions_share).setOnClickListener { actionHandler.openItemDetail() }
        itemView.findViewById<View>(R.id.package_actions_flip).setOnClickListener { actionHandler.openItemInPage() }
    }

    override fun bind(packageItem: PackageItemBase) {
        // nothing to bind here!
    }
}
