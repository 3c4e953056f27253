/*
 * Pager adapter for the explore screen. setFolders turns config folders into one list of drawer
 * items per tab plus a title, and each page shows its list in a ListView backed by a fresh
 * ExploreAdapter. Page views are pooled and reused between instantiateItem and destroyItem, and a
 * holder in the view tag records which list the page shows. Matching that list by identity against
 * the current sections lets getItemPosition tell the pager which pages survive a reload. The
 * adapter for page 0 is kept so auto-scroll can be started and stopped on it.
 */
package flipboard.gui

import android.support.v4.view.PagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.model.CarouselCard
import flipboard.model.ConfigFolder
import flipboard.model.ConfigSection
import flipboard.model.ContentDrawerListItem
import flipboard.model.ContentDrawerListItemHeader
import flipboard.model.ContentDrawerListItemHeaderWithGuideSwitcher
import flipboard.model.DualBrick
import flipboard.model.GuideSwitch
import flipboard.model.TripleBrick
import flipboard.toolbox.ObjectPool
import flipboard.toolbox.ObservableHelper

class ExploreViewPagerAdapter(private val activity: FlipboardActivity) : PagerAdapter() {
    private val viewPool = ObjectPool<Any>(1, 3)
    /**
     * Holds page 0's adapter only. It is set when that page is instantiated and cleared when it is
     * destroyed.
     */
    private var firstAdapter: ExploreAdapter? = null
    // Init with empty lists
    private var sections: List<List<ContentDrawerListItem>> = emptyList()
    private var titles: List<String> =  emptyList()

    override fun getPageTitle(position: Int): CharSequence {
        return getTitle(position)
    }

    override fun getCount(): Int {
        return sections.size
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // A recycled view comes back with its holder in the tag. When the pool hands back nothing,
        // a new view is inflated and its holder attached.
        var tag = viewPool.obtain(ExploreTabViewHolder::class, View::class.java)
        val view: View
        val holder: ExploreTabViewHolder
        if (tag == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.fragment_discovery_explore_tab_list_view, container, false)
            holder = ExploreTabViewHolder(view)
            view.tag = holder
        } else {
            view = tag
            holder = tag.tag as ExploreTabViewHolder
        }
        // create a new adapter for every page
        val exploreAdapter = ExploreAdapter(activity,null)
        holder.listView.adapter = exploreAdapter

        if (position == 0) {
            firstAdapter = exploreAdapter
        }

        // The holder keeps a reference to this exact list so getItemPosition can match it by
        // identity later.
        val items = sections[position]
        holder.items = items
        exploreAdapter.setItems(items)

        container.addView(view)
        return view
    }

    fun setFolders(configContentGuideSections: List<ConfigFolder>) {
        val sections = mutableListOf<MutableList<ContentDrawerListItem>>()
        val titles = mutableListOf<String>()
        // One list serves the top tab. The spotlight carousel is inserted at index 0 and the "new"
        // group appends its header and items, so the carousel stays first whichever group comes
        // first in the config.
        var exploreTopTapics = mutableListOf<ContentDrawerListItem>()
        for (section in configContentGuideSections) {
            if (section.isGroup("exploreSpotlight")) {
                section.sections?.let {
                    // Only sections with a brick go into the carousel. If none have one, no card
                    // is added.
                    val validSections = it.filter { it.brick != null }
                    if (validSections.isNotEmpty()) {
                        val carouselCard = CarouselCard()
                        carouselCard.sections = validSections
                        exploreTopTapics.add(0, carouselCard)
                    }
                }
            } else if (section.isGroup("new")) {
                titles.add(section.title)
                sections.add(exploreTopTapics)
                exploreTopTapics.add(ContentDrawerListItemHeaderWithGuideSwitcher(GuideSwitch()))
                exploreTopTapics.addAll(buildItems(section.sections))
            } else if (!section.isGroup("simplifiedui") && ObservableHelper.hasElements(section.sections)) {
                // A null or empty title shows as "...".
                val title = section.title.let { if (it.isNullOrEmpty()) "..." else section.title }
                titles.add(title)
                sections.add(buildItems(section.sections))
            }
        }
        this.titles = titles
        // Fresh list objects are assigned, so after notifyDataSetChanged every existing page
        // misses in getItemPosition and is rebuilt.
        this.sections = sections
        notifyDataSetChanged()
    }

    /**
     * Orders the items for one tab by grouping sections by subhead. The empty-subhead group comes
     * first as merged bricks, then Sections and Publishers under uppercase headers, then the rest
     * in first-seen order, because mutableMapOf keeps insertion order. Example: subheads ["News",
     * "", "Sections"] give the bricks, then SECTIONS, then NEWS.
     */
    private fun buildItems(list: MutableList<ConfigSection>): MutableList<ContentDrawerListItem> {
        val allItems = mutableListOf<ContentDrawerListItem>()
        val sectionBySubhead = mutableMapOf<String?, MutableList<ConfigSection>>()

        // Group sections by their subhead.
        for (section: ConfigSection in list) {
            sectionBySubhead.getOrPut(section.subhead) { mutableListOf() }.add(section)
        }

        // Empty string at top.
        sectionBySubhead.remove("")?.let { allSections ->
            val visibleSections = allSections.filter { it.brick != null }
            if (visibleSections.isNotEmpty()) {
                allItems.addAll(mergeBricks(visibleSections.toMutableList()))
            }
        }

        // Sections and Publishers.
        val sectionsAndPublishers = arrayOf("Sections", "Publishers")
        for (subhead in sectionsAndPublishers) {
            sectionBySubhead.remove(subhead)?.let { allSections ->
                val visibleSections = allSections.filter { it.remoteid != null }
                if (visibleSections.isNotEmpty()) {
                    allItems.add(ContentDrawerListItemHeader(subhead.toUpperCase(), null))
                    allItems.addAll(visibleSections)
                }
            }
        }

        // Everything else.
        for ((subhead, allSections) in sectionBySubhead) {
            val visibleSections = allSections.filter { it.remoteid != null }
            if (visibleSections.isNotEmpty()) {
                // A null or empty subhead adds its sections with no header above them.
                if (subhead != null && subhead.isNotEmpty()) {
                    allItems.add(ContentDrawerListItemHeader(subhead.toUpperCase(), null))
                }
                allItems.addAll(visibleSections)
            }
        }

        return allItems
    }

    fun getTitle(position: Int): String {
        return titles[position].toUpperCase()
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        val view = obj as View
        container.removeView(view)
        val holder = view.tag as ExploreTabViewHolder
        holder.items = null // don't hold on to the list
        // The view goes back to the pool keyed by holder class, so a later instantiateItem may
        // reuse it for any position.
        viewPool.release(ExploreTabViewHolder::class, obj)
        // The reference is cleared only when page 0 is destroyed. Auto-scroll calls then do nothing
        // until page 0 is instantiated again.
        if (position == 0) {
            firstAdapter = null
        }
    }

    override fun getItemPosition(obj: Any): Int {
        val holder = (obj as View).tag as ExploreTabViewHolder
        val held = holder.items
        for(i in sections.indices) {
            // Matching is by identity, not equality. A page survives a reload only if its list
            // object is still in sections; otherwise POSITION_NONE makes the pager destroy and
            // recreate it.
            if (sections[i] === held) {
                return i
            }
        }

        return POSITION_NONE
    }

    /**
     * Only page 0's adapter auto-scrolls. These calls return null instead of acting when that
     * adapter or its autoScroller is absent.
     */
    fun startAutoScroll() = firstAdapter?.autoScroller?.startAutoScroll(2000)

    fun stopAutoScroll() = firstAdapter?.autoScroller?.stopAutoScroll()

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        // Pages are the views themselves, so identity decides the match.
        return view === obj
    }

    private class ExploreTabViewHolder(itemView: View) {
        val listView: ListView = itemView.findViewById(R.id.explore_tab_list_view)
        var items: List<ContentDrawerListItem>? = null
    }

    companion object BrickRowMerger {
        // Looks for displayable two- and three-column bricks and merges them into a single row
        // by attaching them as optional fields on a single model. Mutates |items| in place and
        // also returns it as a convenience.
        private fun <T : ContentDrawerListItem> mergeBricks(items: List<T>): List<T> {
            var prevSubhead: String? = null
            var i = 0
            var remove = mutableListOf<T>()
            while (i < items.size) {
                val item = items[i]
                val nextItem = items.getOrNull(i + 1)
                // Type 4 items are treated as ConfigSection. Other types skip both the merging and
                // the subhead check.
                if (item.itemType == 4) {
                    val section = item as ConfigSection
                    if (section.brick != null) {
                        // check for two-column brick:
                        if (section.brick.perRow == 2) {
                            val dualBrick = DualBrick()
                            dualBrick.setBrick(section.brick)
                            if (nextItem?.itemType == 4) {
                                val nextSection = nextItem as ConfigSection
                                if (nextSection.brick != null && nextSection.brick.perRow == 2) {
                                    dualBrick.childBrick = nextSection.brick
                                    dualBrick.childBrick.section = nextSection
                                    remove.add(nextItem)
                                    // Advancing i here makes the loop skip the absorbed neighbour.
                                    i++
                                }
                            }
                            section.brick = dualBrick
                        } else if (section.brick.perRow == 3) {
                            val triple = TripleBrick()
                            triple.setBrick(section.brick)
                            if (nextItem?.itemType == 4) {
                                val nextSection = nextItem as ConfigSection
                                if (nextSection.brick != null && nextSection.brick.perRow == 3) {
                                    triple.secondColumn = nextSection.brick
                                    triple.secondColumn.section = nextSection
                                    remove.add(nextItem)
                                    i++
                                }
                            }
                            // If a second column was taken, i+1 now points two ahead, so the third
                            // column comes from the item after that. With no second column, this
                            // rechecks the same neighbour and fails. Example: [3, 3, 1] gives a
                            // TripleBrick with two columns.
                            items.getOrNull(i + 1)?.let { nextNextItem ->
                                if (nextNextItem.itemType == 4) {
                                    val nextNextSection = nextNextItem as ConfigSection
                                    if (nextNextSection.brick != null && nextNextSection.brick.perRow == 3) {
                                        triple.thirdColumn = nextNextSection.brick
                                        triple.thirdColumn.section = nextNextSection
                                        remove.add(nextNextItem)
                                        i++
                                    }
                                }
                            }
                            section.brick = triple
                        }
                    }
                    // Hide the header row on duplicate sections
                    if (prevSubhead != null && prevSubhead == section.subhead) {
                        section.subhead = null
                    } else {
                        prevSubhead = section.subhead
                    }
                }
                if (item.itemType == 3 && item.children != null) {
                    // Children of type 3 items are merged recursively in their own list, with
                    // their own subhead tracking.
                    mergeBricks(item.children)
                }
                i++
            }
            (items as MutableCollection<T>).removeAll(remove)
            return items
        }
    }
}
