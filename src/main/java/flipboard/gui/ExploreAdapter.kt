/*
 * Fills a list with the rows of one explore tab from a flat list of items given through setItems.
 * getItemViewType sorts each item into one of five row kinds by its class, whether a section
 * carries a brick, and its item type. getView inflates the matching layout only when no recycled
 * view is passed, then binds it. Section rows and tiles send taps through open, which prefers the
 * caller's callback over launching the section link. Each carousel bind replaces the AutoScroller
 * and carries over whether scrolling was running.
 */
package flipboard.gui

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.app.LocaleHelper
import flipboard.app.R
import flipboard.model.Brick
import flipboard.model.CarouselCard
import flipboard.model.ConfigSection
import flipboard.model.ContentDrawerListItem
import flipboard.model.ContentDrawerListItemHeader
import flipboard.model.DualBrick
import flipboard.model.TripleBrick
import flipboard.util.ImageManager
import java.util.Locale

/**
 * The rows of one explore tab (see [ExploreViewPagerAdapter]): headers, the edition row, the
 * spotlight carousel, tiles (one, two or three to a row) and plain section rows. A tap on a section
 * goes to [onSectionClicked], or opens the section when there is none.
 */
class ExploreAdapter(
        private val activity: FlipboardActivity,
        private val onSectionClicked: ((ConfigSection) -> Unit)?
) : BaseAdapter() {

    /**
     * Replaced whole by setItems and never changed in place; every position the other methods
     * receive indexes into it.
     */
    private var items: List<ContentDrawerListItem> = emptyList()

    /** Turns the spotlight carousel's pages; null until a carousel row is shown. */
    var autoScroller: AutoScroller? = null
        /**
         * Only bindCarousel replaces it, so an outside caller can start or stop the scroller but
         * cannot swap it.
         */
        private set

    fun setItems(items: List<ContentDrawerListItem>) {
        this.items = items
        notifyDataSetChanged()
    }

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): ContentDrawerListItem = items[position]

    override fun getItemId(position: Int): Long = position.toLong()

    /**
     * Matches the five VIEW_TYPE constants, which run 0 to 4; the list recycles views by type, so
     * these two must agree.
     */
    override fun getViewTypeCount(): Int = 5

    /**
     * A section with a brick becomes a tile row, for example a ConfigSection whose brick is a
     * DualBrick. Any item that is neither a section nor a carousel becomes a header, and it is the
     * edition row when its itemType asks for the guide switcher.
     */
    override fun getItemViewType(position: Int): Int = when (val item = items[position]) {
        is ConfigSection -> if (item.brick != null) VIEW_TYPE_BRICKS else VIEW_TYPE_SECTION
        is CarouselCard -> VIEW_TYPE_CAROUSEL
        else -> if (item.itemType == ContentDrawerListItem.TYPE_HEADER_WITH_GUIDE_SWITCHER) VIEW_TYPE_EDITION else VIEW_TYPE_HEADER
    }

    /**
     * Only plain section rows report enabled. Tiles get their own click listeners in bindTile, and
     * headers and the carousel take no row taps.
     */
    override fun isEnabled(position: Int): Boolean = getItemViewType(position) == VIEW_TYPE_SECTION

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = items[position]
        // A recycled convertView is reused as it is, because the list only passes back a view of
        // the same type, so each layout's view ids are found.
        return when (getItemViewType(position)) {
            VIEW_TYPE_SECTION -> bindSection(item as ConfigSection, convertView ?: inflate(R.layout.explore_section_row, parent))
            VIEW_TYPE_BRICKS -> bindBricks(item as ConfigSection, convertView ?: inflate(R.layout.explore_brick_row, parent))
            VIEW_TYPE_CAROUSEL -> bindCarousel(item as CarouselCard, convertView ?: inflate(R.layout.explore_carousel_row, parent))
            VIEW_TYPE_EDITION -> bindHeader(editionTitle(), convertView ?: inflate(R.layout.explore_header_row, parent))
            else -> bindHeader(headerTitle(item), convertView ?: inflate(R.layout.explore_header_row, parent))
        }
    }

    /**
     * attachToRoot false lets the list attach the row itself, while the parent still supplies the
     * layout params.
     */
    private fun inflate(layout: Int, parent: ViewGroup): View = LayoutInflater.from(activity).inflate(layout, parent, false)

    private fun headerTitle(item: ContentDrawerListItem): String? = when (item) {
        is ContentDrawerListItemHeader -> item.title
        is flipboard.model.ConfigFolder -> item.title
        else -> null
    }

    /** The edition row names the content guide's edition: the chosen one, else the device's. */
    private fun editionTitle(): String {
        // A value such as en_US becomes en-US, the form forLanguageTag reads.
        // getDisplayName(locale) names the locale in its own language, which here gives English
        // (United States).
        val locale = LocaleHelper.contentGuideLocale?.let { Locale.forLanguageTag(it.replace('_', '-')) } ?: Locale.getDefault()
        return activity.getString(R.string.explore_edition_format, locale.getDisplayName(locale))
    }

    private fun bindHeader(title: String?, view: View): View {
        view.findViewById<TextView>(R.id.explore_header_title).text = title
        return view
    }

    private fun bindSection(section: ConfigSection, view: View): View {
        val subhead = view.findViewById<TextView>(R.id.explore_section_subhead)
        subhead.text = section.subhead
        // Empty or null fields are hidden with GONE, so a recycled row does not keep the previous
        // section's text or spacing.
        subhead.visibility = if (section.subhead.isNullOrEmpty()) View.GONE else View.VISIBLE
        view.findViewById<TextView>(R.id.explore_section_title).text = section.title
        val description = view.findViewById<TextView>(R.id.explore_section_description)
        description.text = section.description
        description.visibility = if (section.description.isNullOrEmpty()) View.GONE else View.VISIBLE
        val image = view.findViewById<ImageView>(R.id.explore_section_image)
        // imageURL wins, and the image object's smallest URL is the fallback.
        val url = section.imageURL ?: section.image?.getSmallestAvailableUrl()
        if (url != null) {
            ImageManager.with(activity).placeholder(R.drawable.light_gray_box).load(url).into(image)
        } else {
            // With no URL there is no load, so the placeholder is set directly; without this, a
            // recycled row would keep the previous section's picture.
            image.setImageResource(R.drawable.light_gray_box)
        }
        // The listener is replaced on every bind, so it always opens the section that is bound
        // now.
        view.setOnClickListener { open(section) }
        return view
    }

    /** A tile row: the brick and, for two- and three-column bricks, the tiles merged into it. */
    private fun bindBricks(section: ConfigSection, view: View): View {
        val row = view as LinearLayout
        val brick = section.brick
        // The first entry is the section's own brick; the others are bricks merged into the row
        // and may be null.
        val bricks: List<Brick?> = when (brick) {
            is DualBrick -> listOf(brick, brick.childBrick)
            is TripleBrick -> listOf(brick, brick.secondColumn, brick.thirdColumn)
            else -> listOf(brick)
        }
        // Sections line up with bricks by index: column 0 is this section, and each later column
        // is the section its merged brick points to, or null when the brick or its section is
        // missing.
        val sections = listOf(section) + bricks.drop(1).map { it?.section }
        // Tiles are rebuilt on every bind, since a recycled row may have had a different column
        // count.
        row.removeAllViews()
        // perRow sets the least number of columns. For example, a DualBrick with perRow 3 gives
        // three tiles, and the third finds no brick and stays blank.
        for (column in 0 until brick.perRow.coerceAtLeast(bricks.size)) {
            val tile = LayoutInflater.from(activity).inflate(R.layout.explore_brick_tile, row, false)
            // Each tile gets width 0 and weight 1, so all columns share the row width equally,
            // blank ones included.
            row.addView(tile, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            val tileBrick = bricks.getOrNull(column)
            val tileSection = sections.getOrNull(column)
            if (tileBrick == null || tileSection == null) {
                // INVISIBLE rather than GONE, so an empty column still keeps its share of the
                // width.
                tile.visibility = View.INVISIBLE
                continue
            }
            bindTile(tile, tileBrick, tileSection)
        }
        return view
    }

    private fun bindTile(tile: View, brick: Brick, section: ConfigSection) {
        val image = tile.findViewById<ImageView>(R.id.explore_brick_image)
        // The brick's own image wins, and the section's image is the fallback.
        ImageManager.with(activity).placeholder(R.drawable.light_gray_box).load(brick.imageURL ?: section.imageURL).into(image)
        val title = tile.findViewById<TextView>(R.id.explore_brick_title)
        title.text = section.title
        // The title shows when the brick asks for it, or when the brick has no image of its own to
        // carry the section's name.
        title.visibility = if (brick.showTitle || brick.imageURL == null) View.VISIBLE else View.GONE
        tile.setOnClickListener { open(section) }
    }

    private fun bindCarousel(card: CarouselCard, view: View): View {
        val pager = view.findViewById<ViewPager>(R.id.explore_carousel_pager)
        // A card without sections gives an empty pager.
        val sections = card.sections ?: emptyList()
        // A new PagerAdapter is set on every bind, so a recycled carousel row shows this card's
        // sections.
        pager.adapter = object : PagerAdapter() {
            override fun getCount(): Int = sections.size

            // instantiateItem returns the tile view itself as the page key, so a page matches its
            // key by identity.
            override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

            // Each page uses the same tile layout and binding as the tile rows, so a tap on a page
            // opens its section too.
            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val tile = LayoutInflater.from(activity).inflate(R.layout.explore_brick_tile, container, false)
                bindTile(tile, sections[position].brick, sections[position])
                container.addView(tile)
                return tile
            }

            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                container.removeView(obj as View)
            }
        }
        // Read before stopping, because stopAutoScroll clears isRunning; the new scroller on this
        // pager starts only if the old one was running.
        val running = autoScroller?.isRunning == true
        autoScroller?.stopAutoScroll()
        autoScroller = AutoScroller(pager).also { if (running) it.startAutoScroll(it.interval) }
        return view
    }

    private fun open(section: ConfigSection) {
        // The callback is read once into a local, so the null check and the call use the same
        // value.
        val callback = onSectionClicked
        if (callback != null) {
            callback(section)
        } else {
            openSection(section)
        }
    }

    /** Opens the section's own screen through the app's section link, which names its kind and title. */
    private fun openSection(section: ConfigSection) {
        // remoteid is encoded as one path segment, so a slash or a space in it stays inside that
        // segment; feedType and title travel as query parameters.
        val uri = Uri.parse("flipboard://showSection/" + Uri.encode(section.remoteid)).buildUpon()
                .appendQueryParameter("feedType", section.feedType).appendQueryParameter("title", section.title).build()
        // setPackage keeps the link within this app, and the extra records explore as the place
        // the user came from.
        activity.startActivity(Intent(Intent.ACTION_VIEW, uri).setPackage(activity.packageName).putExtra("flipboard_nav_from", "explore"))
    }

    /**
     * Moves the carousel one page on every [interval] ms, from the last page back to the first,
     * until stopped.
     */
    class AutoScroller(private val pager: ViewPager) {
        /**
         * Posting to the main looper keeps page changes on the UI thread, whichever thread starts
         * the scroller.
         */
        private val handler = Handler(Looper.getMainLooper())
        /**
         * Delay between pages, in ms; only startAutoScroll sets it.
         */
        var interval = 0L
            private set
        var isRunning = false
            private set

        /**
         * Reposts itself after every step, so one start keeps it going until its post is removed.
         * With 3 pages it goes 0, 1, 2, 0; with 0 or 1 page it only waits.
         */
        private val step = object : Runnable {
            override fun run() {
                val count = pager.adapter?.count ?: 0
                if (count > 1) {
                    pager.setCurrentItem((pager.currentItem + 1) % count, true)
                }
                handler.postDelayed(this, interval)
            }
        }

        fun startAutoScroll(intervalMs: Long) {
            // Removing any pending post first keeps only one chain of posts alive when start is
            // called twice, so the pages never turn twice per interval.
            handler.removeCallbacks(step)
            interval = intervalMs
            isRunning = true
            handler.postDelayed(step, intervalMs)
        }

        fun stopAutoScroll() {
            isRunning = false
            // Removing the pending post ends the chain, because each step reposts itself only when
            // it runs.
            handler.removeCallbacks(step)
        }
    }

    companion object {
        /**
         * Values 0 to 4 are the view types, bounded by getViewTypeCount.
         */
        private const val VIEW_TYPE_HEADER = 0
        private const val VIEW_TYPE_EDITION = 1
        private const val VIEW_TYPE_CAROUSEL = 2
        private const val VIEW_TYPE_SECTION = 3
        private const val VIEW_TYPE_BRICKS = 4
    }
}
