/*
 * Base RecyclerView holder for package feed cards; subclasses fill their views in bind.
 */
package flipboard.ads

import android.support.v7.widget.RecyclerView
import android.view.View

abstract class FeedCardViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {

    abstract fun bind(packageItem: PackageItemBase)

}
