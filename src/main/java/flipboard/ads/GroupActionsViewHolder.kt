/*
 * Shows the group actions row. Its single "see more" button opens the section link of whichever
 * item was bound last.
 */
package flipboard.ads

import android.view.LayoutInflater
import android.view.ViewGroup
import flipboard.ads.SectionPage.ItemActionListener as ActionHandler
import flipboard.app.R
import flipboard.gui.IconButton

class GroupActionsViewHolder(parent: ViewGroup, actionHandler: ActionHandler)
    : FeedCardViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.package_group_actions, parent, false)) {
    private lateinit var groupActionsItem: GroupActionsPackage

    /**
     * The listener is attached once per holder and reads groupActionsItem only when clicked. A
     * recycled holder therefore opens the newly bound link, but a click before the first bind
     * would hit the uninitialized lateinit field.
     */
    init {
        itemView.findViewById<IconButton>(R.id.package_group_actions_see_more).setOnClickListener {
            actionHandler.openSection(groupActionsItem.sectionLink)
        }
    }

    override fun bind(packageItem: PackageItemBase) {
        groupActionsItem = packageItem as GroupActionsPackage
    }
}
