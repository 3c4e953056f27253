/*
 * Keeps a list of group tiles that the grid's adapter reads directly: setGroups replaces that list
 * from a list of magazines and tells the adapter to redraw, and refresh feeds it with what the
 * server returns. A tap looks up the tile's current position in the list and opens the section
 * that MagazineGridItem.sectionOf builds for its magazine, which for a community feed also marks
 * the user as a member.
 */
package flipboard.gui.section.actions

import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.GridSpacingItemDecoration
import flipboard.gui.MagazineTileView
import flipboard.gui.section.SectionNavigator
import flipboard.model.Magazine
import flipboard.service.FlipboardManager
import flipboard.toolbox.events.EmptySubscriber
import flipboard.toolbox.observeOnMain

/**
 * The groups tab of the profile page: a two-column grid of the community groups the user belongs
 * to. A tap opens the group's section.
 */
class CommunitySection(private val activity: FlipboardActivity) {
    private val groups = mutableListOf<GroupItem>()
    private val recyclerView = RecyclerView(activity)
    val view: RecyclerView get() = recyclerView

    init {
        recyclerView.layoutManager = GridLayoutManager(activity, 2, RecyclerView.VERTICAL, false)
        recyclerView.addItemDecoration(GridSpacingItemDecoration(activity, 2))
        recyclerView.adapter = GroupAdapter()
    }

    fun setGroups(communities: List<Magazine>) {
        groups.clear()
        communities.forEach { groups.add(GroupItem(it)) }
        // The adapter is set in init, so this always redraws, and every tile is rebound against
        // the new list.
        recyclerView.adapter?.notifyDataSetChanged()
    }

    /** Loads the user's groups again from the server; a failure keeps the grid as it is. */
    fun refresh() {
        // Results arrive on the main thread, where setGroups may touch the list and the adapter.
        FlipboardManager.instance.flapClient.fetchUserCommunities().observeOnMain().doOnNext { setGroups(it) }.subscribe(EmptySubscriber())
    }

    private inner class GroupAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val tile = MagazineTileView(parent.context)
            val holder = object : RecyclerView.ViewHolder(tile) {}
            tile.setOnClickListener {
                // The position is read at tap time because a holder is reused for other rows. It
                // is NO_POSITION while the list has changed but not yet been laid out again, and
                // such a tap is ignored.
                val position = holder.adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    SectionNavigator.forSection(MagazineGridItem.sectionOf(groups[position].magazine)).open(activity, "profile")
                }
            }
            return holder
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Colours cycle by position: the sixth tile, position 5, gets 5 % 4 = 1, the second
            // colour.
            val placeholders = PLACEHOLDERS
            (holder.itemView as MagazineTileView).bindGroupItem(groups[position], false, placeholders[position % placeholders.size])
        }

        override fun getItemCount() = groups.size
    }

    companion object {
        private val PLACEHOLDERS = intArrayOf(R.color.toc_tile_placeholder_1, R.color.toc_tile_placeholder_2, R.color.toc_tile_placeholder_3, R.color.toc_tile_placeholder_4)
    }
}
